/*
 * Composes layers on a dedicated render thread and, unless encoding is disabled, writes each
 * composed frame to a video file. startDrawPad spawns a thread running run() and blocks in
 * awaitSignal until run() has set up either the encoder or an offscreen SurfaceRenderer and called
 * notifySignal. releaseDrawPad clears running and blocks the same way until the loop has exited
 * and torn everything down. Calls from other threads never change the layer list directly:
 * additions, removals, reorders and filter swaps are recorded in pending fields under their own
 * locks, and applyPendingChanges applies them near the top of each loop iteration. Frame
 * timestamps come from a frame counter and the frame rate, not from wall-clock time.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 在渲染线程中绘制各图层,并写入视频文件.
 */
public class DrawPadBitmapRunnable extends DrawPad implements Runnable {

    /**
     * Created in run only when encoding is enabled; stays null otherwise, and that null is what
     * skips encoding and layer drawing in the loop.
     */
    private VideoEncoder videoEncoder;
    /**
     * Assigned at the start of run; the layer add methods compare against it so they can add
     * directly when already on the render thread.
     */
    private Thread renderThread;

    /**
     * 渲染器.
     */
    private SurfaceRenderer frameRenderer;

    /**
     * Guards pendingToBack and pendingToFront.
     */
    private Object layerLock = new Object();

    private final Object signalLock = new Object();
    /**
     * Volatile so that a caller clearing it and the render thread setting it see each other's
     * writes.
     */
    private volatile boolean signaled = false;

    private Object filterLock = new Object();
    /**
     * 0 means no pending filter change, 1 means apply filterEffect, 2 means apply filterList;
     * applyPendingChanges resets it to 0 after applying.
     */
    private int filterMode = 0;
    private Layer filterLayer = null;
    private ArrayList filterList = null;
    private GPUImageFilter filterEffect = null;

    /**
     * Read once at the start of run, so it must be set before startDrawPad to take effect.
     */
    private boolean disableEncode = false;

    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;

    /**
     * 时间断续器.
     */
    private TimeStretcher timeStretcher = null;

    /**
     * Value returned by startDrawPad; it stays false when encoder setup fails.
     */
    private boolean initialized = false;

    /**
     * Guarded by the pendingRemovals lock and consumed by applyPendingChanges.
     */
    private boolean clearPending = false;

    private Layer pendingToBack = null;
    private Layer pendingToFront = null;

    private boolean running = false;

    private ArrayList<Layer> pendingRemovals = new ArrayList<>();
    private ArrayList<Layer> pendingAdditions = new ArrayList<>();

    /**
     * A value of 0 makes run compute a bitrate from the pad area.
     */
    private int bitRate;
    private final int frameRate;
    /**
     * Limit compared against pts in microseconds after multiplying by 1000, so it is in
     * milliseconds; 0 or less means no limit.
     */
    private final int duration;
    private final String outputPath;

    /**
     * Only records the settings; no thread, encoder or GL state exists until startDrawPad.
     */
    public DrawPadBitmapRunnable(Context context, int w, int h, int duration, int frameRate, int bitRate, String dstPath) {
        super(context, w, h);

        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.duration = duration;
        this.outputPath = dstPath;
        running = false;
    }

    public void setDisableEncode(boolean disable) {
        this.disableEncode = disable;
    }

    /**
     * 把当前的时间戳传递下去.
     *
     * @param renderTimeUs 当前帧时间, 微秒数
     */
    private void dispatchTime(long renderTimeUs) {

        // The encoder receives the frame time before renderOutFrame is called with the same
        // microsecond value.
        if (videoEncoder != null) {
            videoEncoder.encodeFrame(renderTimeUs);
        }

        renderOutFrame(renderTimeUs);
    }


    /**
     * 当前线程是否为渲染线程.
     */
    private boolean isRenderThread() {
        if (Thread.currentThread() == renderThread) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both arguments are ignored, so every layer keeps the AUTO_FLUSH mode set on updateMode.
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {

    }

    /**
     * Callers clear the flag before they start or stop the render thread, so a signal the thread
     * sends early is not lost; this waits until it is set. Interrupts are swallowed and the wait
     * resumes.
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

    private void notifySignal() {
        synchronized (signalLock) {
            signaled = true;
            signalLock.notify();
        }
    }

    /**
     * Applies queued changes in a fixed order: clear-all, removals, additions, reorders, filter
     * swap. A clear-all also drops any queued individual removals, because clearLayers already
     * covers them.
     */
    private void applyPendingChanges() {
        synchronized (pendingRemovals) {
            if (clearPending) {
                clearLayers();
                pendingRemovals.clear();
                clearPending = false;
            }

            if (pendingRemovals.size() > 0) {
                // Walks backward so each remove(i) leaves the unvisited lower indices unchanged;
                // each layer is detached before it is released.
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
                    // initFilters runs here on the render thread, the same thread on which run set
                    // up the encoder or renderer.
                    layer.initFilters();
                    addLayer(layer);
                }
                pendingAdditions.clear();
            }
        }

        synchronized (layerLock) {
            // A reorder request for a layer that is not yet in layers stays pending and is retried
            // on every iteration, so reordering a just-queued layer takes effect once it has been
            // added.
            if (pendingToBack != null && layers.contains(pendingToBack)) {
                bringLayerToBack(pendingToBack);
                pendingToBack = null;
            }

            if (pendingToFront != null && layers.contains(pendingToFront)) {
                bringLayerToFront(pendingToFront);
                pendingToFront = null;
            }
        }

        synchronized (filterLock) {
            if (filterMode > 0) {
                // Only the switch methods set the mode, and they do so only with a non-null layer,
                // so a mode above 0 comes with a layer to apply it to.
                if (filterLayer != null) {

                    if (filterMode == 1) {
                        filterLayer.setFilter(filterEffect);
                    } else {
                        filterLayer.setFilterList(filterList);
                    }

                    filterLayer = null;
                    filterMode = 0;
                    filterList = null;
                    filterEffect = null;
                }
            }
        }
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap src, GPUImageFilter filter) {
        BitmapLayer layer = new BitmapLayer(src, padWidth, padHeight, filter, updateMode);
        // On the render thread the layer joins immediately; from any other thread it is queued and
        // drawn from the next loop iteration. Either way the layer is returned at once.
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(this.padWidth, this.padHeight, null, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    @Override
    public DataLayer addDataLayer(int srcWidth, int srcHeight) {
        DataLayer layer = new DataLayer(srcWidth, srcHeight, padWidth, padHeight, null, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    public GifLayer addGifLayer(int resourceId) {
        GifLayer layer = new GifLayer(context, resourceId, padWidth, padHeight, null, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    public GifLayer addGifLayer(String path) {
        GifLayer layer = new GifLayer(path, padWidth, padHeight, null, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    public MVLayer addMVLayer(String rgbPath, String maskPath) {
        MVLayer layer = new MVLayer(rgbPath, maskPath, true, false, padWidth, padHeight, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }
    /**
     * 添加一个动态图层, MV层.
     *
     * @return MV层对象MVLayer.
     */
    public MVLayer addMVLayer(String rgbPath, String maskPath, boolean needDecode){
        MVLayer layer = new MVLayer(rgbPath, maskPath, true, needDecode, padWidth, padHeight, updateMode);
        if (isRenderThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingAdditions) {
                pendingAdditions.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;

    }

    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            // A second call before the next iteration overwrites the first; only the latest
            // request is applied.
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

        // frameRenderer is non-null only when encoding is disabled, so layer animations run here
        // only in that mode.
        if (frameRenderer != null) {

            for (Layer l : layers) {
                l.runAnimations();
            }
        }
        for (Layer l : layers) {
            l.applyMirror();
            l.updateContent();
            l.resetMirror();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void release() {
        this.releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // The flag is cleared before running goes false, so the notifySignal at the end of run
        // cannot be missed; the caller then blocks until teardown completes.
        if (running) {
            setOutFrameEnabled(false);
            signaled = false;
            running = false;
            awaitSignal();
        }
        running = false;
    }

    @Override
    public void removeAllLayer() {
        synchronized (pendingRemovals) {
            clearPending = true;
        }
    }

    @Override
    public void removeLayer(Layer layer) {
        synchronized (pendingRemovals) {
            pendingRemovals.add(layer);
        }
    }

    /**
     * Reset to 0 in run and advanced only for frames that are actually drawn.
     */
    private long frameIndex = 0; //输出时间戳使用.

    /**
     * 渲染线程
     * <p>
     * 本函数为渲染线程的主要函数.
     * <p>
     * 具体的编码,均在渲染线程中.
     */
    @Override
    public void run() {
        try {
            timeStretcher = new TimeStretcher();//时钟对象.
            long pts = 0;

            // Width and height are aligned before the encoder or renderer is sized, so all later
            // GL and encoder setup uses the aligned values.
            if (checkPadSize) {
                this.padWidth = GlUtils.alignSize(this.padWidth);
                this.padHeight = GlUtils.alignSize(this.padHeight);
            }

            renderThread = Thread.currentThread();

            if (checkBitRate || bitRate == 0) {
                bitRate = GlUtils.computeBitrate(this.padWidth * this.padHeight, bitRate);
            }

            if (disableEncode) {
                this.frameRenderer = new SurfaceRenderer();
                this.frameRenderer.setSize(this.padWidth, this.padHeight);
                this.frameRenderer.setup();
                videoEncoder = null;
            } else {
                this.videoEncoder = new VideoEncoder();
                this.videoEncoder.prepare();
                // When setup fails, initialized stays false and the starter is woken, so
                // startDrawPad returns false and no loop runs.
                if (!this.videoEncoder.setup(this.padWidth, this.padHeight, bitRate, frameRate, outputPath)) {
                    initialized = false;
                    notifySignal();
                    return;
                } else {
                    this.videoEncoder.startEncoding();
                    this.videoEncoder.makeCurrent();
                    frameRenderer = null;
                }
            }
            timeStretcher.reset();
            initialized = true;
            running = true;
            // running and initialized are set before the starter is woken, so startDrawPad returns
            // true and isRunning reports true straight away.
            notifySignal(); //通知可以继续执行了.

            GlUtils.setViewport(this.padWidth, this.padHeight);
            GlUtils.clearScreen();

            frameIndex = 0;

            while (running) {
                runLayers();
                applyPendingChanges();

                // 暂停或没有图层时, 不绘制
                if (recordPaused || refreshPaused || layers.size() <= 0) {
                    countFrame();
                    GlUtils.sleep(2);
                    continue;
                }

                for (Layer l : layers) {

                    if (l instanceof MVLayer) {
                        ((MVLayer) l).updatePlayback();
                    }

                    if (l instanceof GifLayer) {
                        ((GifLayer) l).advanceFrame();
                    }
                    if (l instanceof CanvasLayer) {
                        ((CanvasLayer) l).drawContent();
                    }
                }

                LayerShader.buildLayer(0.0f, 0.0f, 0.0f, 0.0f);
                // Layers are drawn here only when encoding, under the instance lock.
                synchronized (this) {
                    if (this.videoEncoder != null) {
                        for (Layer l : layers) {
                            l.runAnimations();
                            l.updateContent();
                        }
                    }
                }

                LayerShader.destoryLayer();
                // 按帧序号计算时间戳, 单位微秒
                if (frameRate != 0) {
                    pts = frameIndex * 1000000 / frameRate;
                } else {
                    pts = frameIndex * 1000000 / 25;
                }
                frameIndex++; //增加帧.

                this.notifyThreadProgress(pts);
                this.sendRunTime(pts);

                for (Layer l : layers) {
                    l.setTimestamp(pts);
                }

                if (this.videoEncoder != null) {
                    videoEncoder.drainOutput(false);
                }

                // timeStretcher is created at the top of run and works in nanoseconds; a negative
                // adjusted time skips dispatching that frame.
                if (timeStretcher != null) {
                    long outTimeNs = timeStretcher.adjustTimestamp(pts * 1000);
                    if (outTimeNs >= 0)
                        dispatchTime(outTimeNs / 1000);
                } else {
                    dispatchTime(pts);
                }

                if (duration > 0) { //如果存在有时间戳大于 duration,则跳出.
                    // Example: with duration 5000, the loop stops after the frame whose pts
                    // reaches 5,000,000 us.
                    if (pts >= duration * 1000) {
                        running = false;
                    }
                }
            }

            // After the loop the encoder is stopped, then the last pts is dispatched once more.
            if (this.videoEncoder != null) {
                videoEncoder.stop();
            }
            dispatchTime(pts);

            running = false;

            // These lists are drained without their locks because the loop has ended.
            if (pendingRemovals.size() > 0) {
                for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
                    Layer layer = pendingRemovals.get(i);
                    layer.release();
                    pendingRemovals.remove(i);
                }
                pendingRemovals.clear();
            }

            if (pendingAdditions.size() > 0) {
                for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
                    Layer layer = pendingAdditions.get(i);
                    layer.release();
                    pendingAdditions.remove(i);
                }
                pendingAdditions.clear();
            }

            if (layers.size() > 0) {
                for (int i = layers.size() - 1; i >= 0; i--) {
                    Layer layer = layers.get(i);
                    layer.release();
                    layers.remove(i);
                }
                layers.clear();
            }

            if (this.frameRenderer != null) {
                frameRenderer.release();
                frameRenderer = null;
            }

            if (this.videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            Log.i("lansosdk", "DrawPadBitmapRunnable released");
            this.sendCompletedMessage();

            // Wakes a caller blocked in releaseDrawPad only after every layer and resource has
            // been released.
            notifySignal();

        } catch (Exception e) {
            // On any exception the starter or releaser is still woken, so the caller never blocks
            // forever. ERROR_EXECUTE reports the error.
            notifySignal();
            e.printStackTrace();

            this.sendProgress(ERROR_EXECUTE);
            Log.e("lansosdk", "DrawPad run is error!!!");
        }
    }
    public void switchFilterTo(Layer layer, GPUImageFilter filter) {
        synchronized (filterLock) {
            // A null layer is ignored; otherwise the call replaces any swap that has not yet been
            // applied.
            if (layer != null) {
                filterLayer = layer;
                filterMode = 1;
                filterEffect = filter;
                filterList = null;
            }
        }
    }

    public void switchFilterList(Layer layer, ArrayList filterList) {
        synchronized (filterLock) {
            if (layer != null) {
                filterLayer = layer;
                filterMode = 2;
                this.filterList = filterList;
                filterEffect = null;
            }
        }
    }

    @Override
    public boolean startDrawPad() {

        // If the pad is already running, no second thread is started and the earlier initialized
        // value is returned.
        if (!running) {
            setOutFrameEnabled(true);
            signaled = false;
            new Thread(this).start();
            awaitSignal();
        }
        return initialized;
    }

    public boolean startDrawPad(boolean pauseRefresh) {
        // Set before start, so drawing begins paused when pauseRefresh is true.
        this.refreshPaused = pauseRefresh;
        return startDrawPad();
    }

    @Override
    public void stopDrawPad() {
        this.releaseDrawPad();
    }
}
