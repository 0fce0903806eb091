/*
 * Re-encodes a main video together with an effect video, both decoded by a TwoVideoLayer, plus
 * optional overlay layers. Frames are drawn through EGL into the input Surface of a
 * SurfaceVideoEncoder on a dedicated thread. startDrawPad probes the main video with BoxMediaInfo,
 * takes its frame rate, spawns run() and waits in awaitSignal; its return value is surfaceReady.
 * run builds the encoder, EGL surface and video layer, then loops until the first decoder finishes
 * or running is cleared. Each iteration waits for the decoders, reads the main video pts, checks
 * layer readiness, renders and drains the encoder. Layers added or removed from outside are always
 * queued and applied at the end of each iteration.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class DrawPadTwoVideoExecute extends DrawPad implements Runnable {
    private static final String TAG = LanSoEditorBox.LOG_TAG;
    /**
     * Codec dimensions, swapped for 90 or 270 degree rotation on Lollipop and later.
     */
    private int videoWidth;
    private int videoHeight;
    private final String videoPath;
    private WindowSurface windowSurface;
    private final String secondVideoPath;
    /**
     * Set in run and returned by startDrawPad; it stays false when probing or surface setup fails.
     */
    private boolean surfaceReady;

    private Object layerLock= new Object();
    private final Object signalLock= new Object();

    /**
     * Decides per pts whether a frame should be drawn; consulted only when useMainVideoPts is
     * true.
     */
    private FrameClock frameClock= new FrameClock(TAG);
    
    private volatile boolean signaled= false;
    private BoxMediaInfo videoInfo;
    private TwoVideoLayer twoVideoLayer;
    private EglCore eglCore;
    private int videoBitrate = 0;
    /**
     * Overwritten with the probed video frame rate in startDrawPad; used only to synthesize
     * timestamps when useMainVideoPts is false.
     */
    private float frameRate = 25;
    private boolean useMainVideoPts = false;

    /**
     * Latest main-video pts; hasPts marks that a new value was read and is cleared after the frame
     * is rendered.
     */
    private long currentPts = -1;
    private boolean hasPts = false;

    /**
     * Read in run when the layer is created, so it must be set before startDrawPad.
     */
    private boolean effectVideoLoop = false;


    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    /**
     * Stored, but only compared with frameRate to log a warning.
     */
    private int updateFps = 0;

    private ArrayList<Layer> pendingRemovals ;
    private ArrayList<Layer> pendingAdditions ;

    private boolean removeAllPending;

    private Layer pendingToBack = null;
    private Layer pendingToFront = null;
    /**
     * 编码器.
     */
    private SurfaceVideoEncoder encoder = null;
    private volatile boolean running = false;

    /**
     * Counts rendered frames; drives synthetic timestamps.
     */
    private long frameCount = 0;
    /**
     * Number of consecutive not-ready checks on the video layer.
     */
    private int stallCount = 0;

    private final String outputPath;

    public DrawPadTwoVideoExecute(Context context, String mainVideoPath, String effectVideoPath, int padWidth, int padHeight, int videoBitrate,
                                  String outputPath) {
        super(context, padWidth, padHeight);
        this.videoPath = mainVideoPath;
        this.secondVideoPath = effectVideoPath;
        this.pendingRemovals= new ArrayList<>();
        this.pendingAdditions= new ArrayList<>();
        this.videoBitrate = videoBitrate;
        this.outputPath = outputPath;
        // The default is to stamp output frames with the main video's own pts.
        this.useMainVideoPts = true;
    }

    /**
     * 等待渲染线程的通知.
     * Callers clear signaled before they start or stop the thread, so an early signal isn't lost.
     */
    private void awaitSignal() {
        synchronized (signalLock) {
            while (!signaled) {
                try {
                    signalLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * notify wakes a single waiter, the start or release call currently blocked in awaitSignal.
     */
    private void notifySignal() {
        synchronized (signalLock) {
            signaled = true;
            signalLock.notify();
        }
    }

    /**
     * Applies clear-all, then removals in reverse order with detach before release, then additions
     * with initFilters, then reorders; all of this runs on the render thread.
     */
    private void applyPendingChanges() {
        synchronized (pendingRemovals) {
            if (removeAllPending) {
                clearLayers();
                pendingRemovals.clear();
                removeAllPending = false;
            }

            if (pendingRemovals.size() > 0) {
                for (int i = pendingRemovals.size() - 1; i >= 0; i--) {

                    Layer layer = pendingRemovals.get(i);
                    detachLayer(layer);
                    layer.release();

                    pendingRemovals.remove(i);
                }
                pendingRemovals.clear();
            }
        }

        synchronized (pendingAdditions) {
            if (pendingAdditions.size() > 0) {
                for (int i = 0; i < pendingAdditions.size(); i++) {
                    Layer layer = pendingAdditions.get(i);
                    layer.initFilters();
                    this.addLayer(layer);

                }
                pendingAdditions.clear();
            }
        }

        synchronized (layerLock) {
            if (pendingToBack != null) {
                bringLayerToBack(pendingToBack);
                pendingToBack = null;
            }

            if (pendingToFront != null) {
                bringLayerToFront(pendingToFront);
                pendingToFront = null;
            }
        }
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap src, GPUImageFilter filter) {
        // Unlike the render-thread shortcut used elsewhere, every add is queued; the layer joins
        // at the end of the current loop iteration.
        BitmapLayer layer = new BitmapLayer(src, padWidth, padHeight, filter, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;
    }

    @Override
    public DataLayer addDataLayer(int srcWidth, int srcHeight) {
        DataLayer layer = new DataLayer(srcWidth, srcHeight, padWidth, padHeight, null, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;
    }

    public GifLayer addGifLayer(int resourceId) {
        GifLayer layer = new GifLayer(context, resourceId, padWidth, padHeight, null, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;
    }

    public GifLayer addGifLayer(String path) {
        GifLayer layer = new GifLayer(path, padWidth, padHeight, null, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;
    }

    public MVLayer addMVLayer(String rgbPath, String maskPath) {
        MVLayer layer = new MVLayer(rgbPath, maskPath, true, false, padWidth, padHeight, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;

    }

    /**
     * 添加一个动态图层, MV层.
     *
     * @return MV层对象MVLayer.
     */
    public MVLayer addMVLayer(String rgbPath, String maskPath, boolean needDecode){
        MVLayer layer = new MVLayer(rgbPath, maskPath, true, needDecode, padWidth, padHeight, updateMode);
        synchronized (pendingAdditions) {
            pendingAdditions.add(layer);
        }
        layer.isFrameReady();
        return layer;

    }

    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            pendingToBack = layer;
        }
    }

    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            pendingToFront = layer;
        }
    }

    @Override
    protected final void onDraw() {

        // Each layer draws between applyMirror and resetMirror, so mirroring affects only that
        // layer's own draw.
        for (Layer l : layers) {
            l.applyMirror();
            l.updateContent();
            l.resetMirror();
        }
    }

    public TwoVideoLayer getTwoVideoLayer(){
    	return twoVideoLayer;
    }
    
    public boolean isRunning() {
        return running;
    }

    @Override
    public void release() {

        if (running) {
            signaled = false;
            running = false;
            awaitSignal();
        }
        running = false;
    }

    @Override
    public void releaseDrawPad() {
        // Same handshake as release, but it also clears drawPadBusy.
        if (running) {
            signaled = false;
            running = false;
            awaitSignal();
        }
        drawPadBusy = false;
        running = false;
    }

    @Override
    public void removeAllLayer() {
        synchronized (pendingRemovals) {
            removeAllPending = true;
        }
    }

    @Override
    public void removeLayer(Layer layer) {
        if (layer != null) {
            // markFinished runs at once on the caller's thread; the detach and release happen
            // later on the render thread. A null layer is ignored.
            layer.markFinished();
            synchronized (pendingRemovals) {
                pendingRemovals.add(layer);
            }
        }
    }

    /**
     * 是否暂停,即录制暂停或者刷新暂停.
     */
    private boolean isSyncPaused() {
        return recordPaused || refreshPaused;
    }

    /**
     * 渲染线程
     * <p>
     * 本类的主要函数.
     * </p>
     */
    @Override
    public void run() {
        // Early exits still signal so startDrawPad does not block; surfaceReady stays false, so it
        // returns false.
        if(this.videoPath==null || outputPath==null){
            Log.e(TAG, "mvideoPath or outputpath is null! error");
            notifySignal();
            return;
        }

        if(videoInfo.vBitRate==0 || videoInfo.vCodecHeight==0 || videoInfo.vCodecWidth==0){
            Log.e(TAG, "mVideoInfo is error");
            notifySignal();
            return;
        }
        try {
            encoder = new SurfaceVideoEncoder();
            // The frame rate is truncated to an int, for example 29.97 becomes 29.
            encoder.prepare(padWidth, padHeight, videoBitrate, (int) videoInfo.vFrameRate, outputPath);

            eglCore = new EglCore(null, 1);
            windowSurface = new WindowSurface(eglCore, encoder.getInputSurface(), false);
            // Without an encoder input Surface (no graphics) frames go in as buffers (renderFrame).
            surfaceReady = windowSurface.isValid() || encoder.getInputSurface() == null;
            if (surfaceReady) {
                windowSurface.makeCurrent();

                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // On Lollipop and later the dimensions are swapped, so 1920x1080 at 90 degrees
                // becomes 1080x1920; on earlier versions the codec size is kept and the layer is
                // rotated below instead.
                if (videoInfo.vRotateAngle == 90 || videoInfo.vRotateAngle == 270) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        videoWidth = videoInfo.vCodecHeight;
                        videoHeight = videoInfo.vCodecWidth;
                    } else {
                        videoWidth = videoInfo.vCodecWidth;
                        videoHeight = videoInfo.vCodecHeight;
                    }
                } else {
                    videoWidth = videoInfo.vCodecWidth;
                    videoHeight = videoInfo.vCodecHeight;
                }
                twoVideoLayer = new TwoVideoLayer(context, null, videoPath, secondVideoPath, videoWidth, videoHeight, padWidth,
                        padHeight, updateMode);

                twoVideoLayer.setEffectVideoLoop(effectVideoLoop);
                twoVideoLayer.initFilters();


                if (videoInfo.vRotateAngle == 90 || videoInfo.vRotateAngle == 270) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (videoInfo.vRotateAngle == 90) {
                            twoVideoLayer.setRotate90();
                        } else if (videoInfo.vRotateAngle == 270) {
                            twoVideoLayer.setRotate270();
                        }
                    }
                }

                addLayer(twoVideoLayer);

                // If paused at start, encoder start is deferred to the first unpaused loop
                // iteration.
                if (!isSyncPaused()) {
                    encoder.start();
                }
                // running is set before the starter is woken, so startDrawPad sees surfaceReady
                // true and isRunning true.
                running = true;
                notifySignal();

                GlUtils.setViewport(padWidth, padHeight);
                GlUtils.clearScreen();
                LayerShader.init();

                // The loop ends when the main decoder finishes, when release clears running, or
                // when a stall stops it.
                while (!twoVideoLayer.isFirstDecoderDone() && running) {
                    if (!isSyncPaused()) {

                        if ( ! encoder.started) {
                            encoder.start();
                        }

                        // Spins until no decoder of the video layer is active, so the pts and
                        // textures read next belong to a completed decode.
                        for (Layer l : layers) {
                            if (l instanceof TwoVideoLayer) {
                                TwoVideoLayer videoLayer = (TwoVideoLayer) l;
                                // 等待解码完成,
                                while (videoLayer.isAnyDecoderActive()) {
                                }
                            }
                        }

                        //获取每一路的PTS;
                        for (Layer l : layers) {

                            if (l instanceof TwoVideoLayer) {
                                TwoVideoLayer videoLayer = (TwoVideoLayer) l;
                                long pts = videoLayer.getTimestamp(); // 获取主视频的pts
                                // Only the main layer's non-negative pts counts; a negative value
                                // means no frame is available yet.
                                if (pts >= 0 && videoLayer == twoVideoLayer) {
                                    currentPts = pts;
                                    hasPts = true;
                                }
                            }

                            if (l instanceof MVLayer) {
                                ((MVLayer) l).updatePlayback();
                            }
                            if (l instanceof GifLayer) {
                                ((GifLayer) l).advanceFrame();
                            }
                        }

                        if (hasPts) {
                            boolean checkAllLayersReady = true;

                            //最主要的是掉用isLayerReady来判断每一层的状态.
                            for (Layer l : layers) {

                                if (l instanceof TwoVideoLayer) {
                                    TwoVideoLayer videoLayer = (TwoVideoLayer) l;
                                    if (!videoLayer.isLayerReady()) {
                                        // A ready check resets stallCount. After more than 10
                                        // not-ready checks in a row, or once the main video's pts
                                        // reaches its duration, the run stops.
                                        stallCount++;
                                        if (stallCount > 10 || currentPts >= videoInfo.vDuration) {/// 失败10次
                                            // 跳出;
                                            checkAllLayersReady = false;
                                            break;
                                        }
                                    } else {
                                        stallCount = 0;
                                    }
                                    // The texture is refreshed even after a not-ready check unless
                                    // the stall limit caused the break.
                                    videoLayer.updateFrameTexture();
                                }
                                if (l instanceof CanvasLayer) {
                                    ((CanvasLayer) l).drawContent();
                                }
                            }

                            if (checkAllLayersReady) {
                                renderFrame();
                                // The end-of-stream flag passed to drain becomes true once the
                                // main decoder is done.
                                encoder.drain(twoVideoLayer.isFirstDecoderDone());
                                hasPts = false;
                            } else {
                            	//运行出错.
                                running = false;
                                break;
                            }

                        } else {
                            // With no new pts, nothing is drawn and the encoder output is only
                            // drained.
                            encoder.drain(twoVideoLayer.isFirstDecoderDone());
                        }
                    }
                    // Layer runs and queued changes are still processed while paused.
                    runLayers();
                    applyPendingChanges();
                }

                LayerShader.release();
                // The final drain happens only when the loop ended with running still true, that
                // is because the main decoder finished rather than through release or a stall.
                if (running) {
                    encoder.drain(false);
                }

                if (encoder != null) {
                    encoder.release();
                    encoder.release();
                }


                // Drained without locks because the loop has ended.
                if (pendingAdditions.size() > 0) {
                    for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
                        Layer layer = pendingAdditions.get(i);
                        layer.release();
                        pendingAdditions.remove(i);
                    }
                    pendingAdditions.clear();
                }

                if (pendingRemovals.size() > 0) {
                    for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
                        Layer layer = pendingRemovals.get(i);
                        layer.release();
                        pendingRemovals.remove(i);
                    }
                    pendingRemovals.clear();

                }

                if (layers.size() > 0) {
                    for (int i = layers.size() - 1; i >= 0; i--) {
                        Layer layer = layers.get(i);
                        layer.release();
                        layers.remove(i);
                    }
                    layers.clear();
                }

                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }

                if (this.eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }

                // running is cleared and completion reported before the releaser is woken.
                running = false;
                this.sendCompletedMessage();
                notifySignal();
            } else {
                // Reached when the surface is not usable: resources are released and the starter
                // is woken with surfaceReady false.
                if (this.eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                if (encoder != null) {
                    encoder.release();
                    encoder.release();
                }

                windowSurface.release();
                windowSurface = null;
                notifySignal();

            }
        } catch (Exception e) {
            // Wakes any blocked starter or releaser, then reports ERROR_EXECUTE.
            notifySignal();
            e.printStackTrace();

            this.sendProgress(ERROR_EXECUTE);
            Log.e(TAG, "DrawPad run is error!!!");
        }
    }


    /**
     * Returns without drawing while recording is paused, or when FrameClock rejects the current
     * main pts.
     */
    private void renderFrame() {

        if(recordPaused)
        {
            return;
        }

        if ( useMainVideoPts ){
            if( !frameClock.shouldDrawFrame(currentPts))
                return;
        }

        // Incremented before use, so the first synthetic pts at 25 fps is 1*1000000/25 = 40,000 us
        // and frame 50 gets 2,000,000 us.
        frameCount++;

        long presentationTimeUs;
        if (useMainVideoPts) {
            presentationTimeUs = currentPts;
        } else {
            if (frameRate != 0)
                presentationTimeUs = (long) (frameCount * 1000000 / frameRate);
            else
                presentationTimeUs = frameCount * 1000000 / 25;
        }

        for (Layer l : layers) {
            l.setTimestamp(presentationTimeUs);
        }

        this.notifyThreadProgress(presentationTimeUs);
        this.sendRunTime(presentationTimeUs);

        LayerShader.buildLayer(0.0f, 0.0f, 0.0f, 0.0f);

        synchronized (this) {
            for (Layer l : layers) {
                l.runAnimations();
                l.updateContent();
            }
        }

        LayerShader.destoryLayer();

        // EGL presentation time is in nanoseconds, hence the conversion from microseconds.
        windowSurface.setPresentationTime(presentationTimeUs * 1000);
        windowSurface.swapBuffers();
        // When the encoder has no input Surface, a blank frame carrying the same pts is queued
        // instead.
        if (encoder.getInputSurface() == null) {
            encoder.queueBlankFrame(presentationTimeUs);
        }
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {

        synchronized (this) {
            // Only layers created afterward pick up the new mode.
            updateMode = mode;
            updateFps = fps;

            if (frameRate != updateFps) {
                Log.w(TAG, "set update mode  fps is:" + fps + "but init frame rate is:" + frameRate + " setting not used");
            }
        }
    }

    public void setUseMainVideoPts(boolean value) {
        // Refused while running, because run reads the flag for every frame.
        if (running) {
            Log.e(TAG, "set use main Video pts ERROR!!!, DrawPad is using...");
        } else {
            useMainVideoPts = value;
        }
    }

    @Override
    public boolean startDrawPad() {

        if (!running) {
            // A failed probe starts nothing and returns the current surfaceReady, which is false
            // before any successful run.
            this.videoInfo= new BoxMediaInfo(this.videoPath,false);
            if (this.videoInfo.prepare()) {
                frameRate = videoInfo.vFrameRate;
                signaled = false;
                new Thread(this).start();
                awaitSignal();
            }else{
                Log.e(TAG, " Draw pad video execute Error, video path maybe not support.!!!");
            }
        }
        return surfaceReady;
    }

    public boolean startDrawPad(boolean pauseRefresh) {
        this.refreshPaused = pauseRefresh;
        return startDrawPad();
    }
    @Override
    public void stopDrawPad() {
        this.releaseDrawPad();
    }

    public void setEffectVideoLoop(boolean loop) {
        this.effectVideoLoop = loop;
    }
}
