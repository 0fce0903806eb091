package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Layer that decodes a video file into a {@link SurfaceTexture} and draws its frames on the DrawPad.
 */
public class VideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {

    private SurfaceTexture surfaceTexture;
    private float[] textureMatrix;

    private int videoWidth;
    private int videoHeight;
    private int targetWidth;
    private int targetHeight;
    private int cropX;
    private int cropY;

    private int outputWidth;
    private int outputHeight;

    private Object frameLock = new Object();

    private final GeometryBuffer defaultMesh = new GeometryBuffer(QuadCoords.FULL_QUAD);

    // Blur
    private LayerEffects blurShader;
    private final Object blurLock = new Object();
    // Execute (timeline)
    public boolean isDecodePause = false;

    // Texture ID for SurfaceTexture
    private int[] oesTextureId = new int[1];

    // Transform matrices
    private float[] mvpMatrix = new float[16];
    private float[] blurMvpMatrix = new float[16];

    private LayerRenderer blurTransform = null;

    // Blur
    private DirectionalBlurFilter blurPassOne = null;
    private DirectionalBlurFilter blurPassTwo = null;

    private volatile boolean initialized = false;
    private String videoPath = null;
    private VideoDecoder decoder = null;
    /**
     * Decoding starts from this time when it is positive. Zero or a negative value starts at the
     * beginning.
     */
    private long seekStartUs = 0;
    private boolean noFrameYet = true;

    /**
     * True when the decoder has signaled a new frame that has not yet been
     * latched with {@link SurfaceTexture#updateTexImage()}.
     */
    private boolean frameAvailable = false;

    // Frame buffer used when imageRenderLast is true
    private FrameBuffer2 renderTexture = null;
    // Selects the render path and whether the layer size follows the fitted video size
    private boolean imageRenderLast = true;

    // Time stretching
    private TimeStretcher timeStretcher = new TimeStretcher();

    // FBO for rendering video with transform before effects
    private FrameBuffer frameBuffer = null;
    // OES renderer: samples video texture with SurfaceTexture transform
    private OesTextureFilter oesFilter = null;
    // Background blur stage
    private FilterStage blurStage = null;
    // Media info
    private BoxMediaInfo mediaInfo = null;
    // Decode has ended
    private boolean decodeEnded = false;
    // Lock for pause/resume in execute mode
    private Object executeLock = new Object();

    // SubLayers
    private SubLayerManager subLayerManager;
    private SubLayer subLayer;

    // Freeze / repeat time ranges
    private ArrayList freezeRanges = new ArrayList<TimeRange>();
    private ArrayList repeatRanges = new ArrayList<TimeRange>();

    // Timestamp computation for freeze/repeat
    private long presentationUs = 0;
    private long currentVideoUs = 0;
    private long stretchOffsetUs = 0;
    private long pauseElapsedUs = 0;
    /**
     * The default frame interval assumes 25 fps until the media info gives the real rate.
     */
    private long frameIntervalUs = 1000000 / 25;

    private LayerCallback listener;

    // Background blur
    private boolean backgroundBlurOn = false;
    private float blurFactor = 1.0f;

    // File parameter
    private FileParameter fileParameter = null;

    private boolean sizeComputed = false;

    private boolean blurInitialized = false;
    // Sub-image fade-in effect
    private boolean subImageActive = false;
    private boolean subImageFlag = false;
    private int subImageFrameCount = 0;
    private float subImageScale = 1.0f;

    // video frame
    private Object frameSignal = new Object();
    private boolean frameSignaled = false;

    /**
     * When true, the callback in onFrameAvailable receives the frame timestamp;
     * otherwise it receives -1.
     */
    private boolean wantTimestamp = false;

    /**
     * Progress listener.
     */
    private onVideoLayerProgressListener progressListener = null;

    public VideoLayer(Context ctx, LayerCallback callback,
                      FileParameter fileParameter, int outWidth, int outHeight,
                      GPUImageFilter customFilter,
                      DrawPadUpdateMode mode) {
        super(outWidth, outHeight, customFilter, mode);
        listener = callback;
        videoPath = fileParameter.dataSource;
        this.fileParameter = fileParameter;

        // Compute video dimensions accounting for rotation
        if (fileParameter.info.vRotateAngle == 90 || fileParameter.info.vRotateAngle == 270) {
            videoWidth = fileParameter.info.vHeight;
            videoHeight = fileParameter.info.vWidth;
        } else {
            videoWidth = fileParameter.info.vWidth;
            videoHeight = fileParameter.info.vHeight;
        }

        // Apply show size if set
        if (fileParameter.showWidth > 0 && fileParameter.showHeight > 0) {
            targetWidth = fileParameter.showWidth;
            targetHeight = fileParameter.showHeight;
        } else {
            targetWidth = videoWidth;
            targetHeight = videoHeight;
        }

        cropX = fileParameter.showX;
        cropY = fileParameter.showY;
        seekStartUs = fileParameter.startTimeUs;

        transform = new LayerRenderer(defaultMesh);
        subLayer = new SubLayer(outWidth, outHeight);
    }

    public VideoLayer(Context ctx, FileParameter fileParameter, int outWidth, int outHeight,
                      GPUImageFilter customFilter,
                      DrawPadUpdateMode mode) {
        super(outWidth, outHeight, customFilter, mode);
        videoPath = fileParameter.dataSource;
        this.fileParameter = fileParameter;

        // Compute video dimensions accounting for rotation
        if (fileParameter.info.vRotateAngle == 90 || fileParameter.info.vRotateAngle == 270) {
            // The swap is applied only on API 21 and above. On older releases the stored width and
            // height are used as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoWidth = fileParameter.info.vHeight;
                videoHeight = fileParameter.info.vWidth;
            } else {
                videoWidth = fileParameter.info.vWidth;
                videoHeight = fileParameter.info.vHeight;
            }
        } else {
            videoWidth = fileParameter.info.vWidth;
            videoHeight = fileParameter.info.vHeight;
        }

        // Apply show size if set
        if (fileParameter.showWidth > 0 && fileParameter.showHeight > 0) {
            targetWidth = fileParameter.showWidth;
            targetHeight = fileParameter.showHeight;
        } else {
            targetWidth = videoWidth;
            targetHeight = videoHeight;
        }

        cropX = fileParameter.showX;
        cropY = fileParameter.showY;
        seekStartUs = fileParameter.startTimeUs;

        transform = new LayerRenderer(defaultMesh);
        subLayer = new SubLayer(outWidth, outHeight);
    }

    public VideoLayer(Context ctx, LayerCallback callback, String videoFile,
                      int vWidth, int vHeight, int outWidth, int outHeight,
                      GPUImageFilter customFilter,
                      DrawPadUpdateMode mode) {
        super(outWidth, outHeight, customFilter, mode);
        listener = callback;
        videoPath = videoFile;
        videoWidth = vWidth;
        videoHeight = vHeight;
        targetWidth = vWidth;
        targetHeight = vHeight;
        cropX = 0;
        cropY = 0;
        transform = new LayerRenderer(defaultMesh);
        subLayer = new SubLayer(outWidth, outHeight);
    }

    public VideoLayer(Context ctx, String videoFile, long startTimeUs,
                      int vWidth, int vHeight, int outWidth, int outHeight,
                      GPUImageFilter customFilter,
                      DrawPadUpdateMode mode) {
        super(outWidth, outHeight, customFilter, mode);
        listener = null;
        videoPath = videoFile;
        videoWidth = vWidth;
        videoHeight = vHeight;
        targetWidth = vWidth;
        targetHeight = vHeight;
        cropX = 0;
        cropY = 0;
        seekStartUs = startTimeUs;
        transform = new LayerRenderer(defaultMesh);
        subLayer = new SubLayer(outWidth, outHeight);
    }

    /**
     * Check whether the given timestamp falls inside an active freeze range.
     * If so return true; otherwise check if the range has expired.
     */
    private boolean inFreezeRange(long timeUs) {
        boolean inRange = false;
        // Ranges are checked in list order. Any range whose end is already behind timeUs is
        // disabled for good, so seeking backwards does not re-arm it.
        if (freezeRanges.size() != 0) {
            Iterator i = freezeRanges.iterator();
            while (i.hasNext()) {
                TimeRange range = (TimeRange) i.next();
                if (range.enabled && timeUs >= range.startUs && timeUs <= range.endUs) {
                    inRange = true;
                    break;
                }
                if (timeUs > range.endUs) {
                    range.enabled = false;
                }
            }
        }
        return inRange;
    }

    @Override
    protected final void onLayerTick(Layer layer, long timeUs) {
        if (progressListener != null) {
            progressListener.onProgress(layer, timeUs);
        }
    }

    /**
     * Makes {@link #onFrameAvailable} pass the real frame timestamp to the callback.
     */
    protected final void requestTimestamp(boolean need) {
        wantTimestamp = true;
    }

    @Override
    protected final boolean isFrameReady() {
        // Blocks the calling thread until initFilters has set the flag, which it may already have
        // done on the render thread. Interrupts are swallowed, so only that ends the wait.
        synchronized (frameLock) {
            while (!initialized) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        return initialized;
    }

    public SubLayer addSubLayer() {
        SubLayer layer = null;
        if (subLayerManager != null) {
            // Adding a sub-layer switches to the pad-sized render path, so the sub-layers share
            // the pad's coordinate space.
            setImageRenderLast(false);
            layer = subLayerManager.addSubLayer();
        }
        return layer;
    }

    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        SubLayer layer = null;
        if (subLayerManager != null) {
            setImageRenderLast(false);
            layer = subLayerManager.addSubLayerUseMainFilter(useMainFilter);
        }
        return layer;
    }

    /**
     * addTimeFreezeForExecute
     *
     * @param startUS    freeze 的开始时间
     * @param duration   freeze 的时长
     */
    public void addTimeFreezeForExecute(long startUS, long duration) {
        freezeRanges.add(new TimeRange(startUS, duration));
    }

    /**
     * addTimeRepeatForExecute
     *
     * @param startUS    repeat 的开始时间
     * @param duration   repeat 的时长
     * @param repeatCount  repeat 的次数
     */
    public void addTimeRepeatForExecute(long startUS, long duration, int repeatCount) {
        repeatRanges.add(new TimeRange(startUS, duration, repeatCount));
    }

    /**
     * Adds a time-stretch range for execute mode.
     *
     * @param speed   speed multiplier
     * @param startUS start time in microseconds
     * @param endUS   end time in microseconds
     */
    public void addTimeStretchForExecute(float speed, long startUS, long endUS) {
        if (this.timeStretcher != null) {
            this.timeStretcher.addStretch(speed, startUS, endUS);
        }
    }

    @Override
    protected final int initFilters() {
        super.initFilters();

        if (subLayerManager == null) {
            subLayerManager = new SubLayerManager(padWidth, padHeight, 1);
        }
        oesFilter = new OesTextureFilter();
        subLayer.initRenderer(new GeometryBuffer(QuadCoords.FULL_QUAD));

        textureMatrix = new float[16];
        oesTextureId[0] = FrameBuffer2.createTextureId();
        surfaceTexture = new SurfaceTexture(oesTextureId[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        mediaInfo = new BoxMediaInfo(videoPath, false);
        if (videoPath != null && mediaInfo.prepare()) {
            Surface surface = new Surface(surfaceTexture);
            decoder = new VideoDecoder(surface, videoPath);
            if (decoder.prepare()) {
                if (repeatRanges.size() > 0) {
                    Iterator i = repeatRanges.iterator();
                    while (i.hasNext()) {
                        TimeRange range = (TimeRange) i.next();
                        decoder.addRepeatRange(range.startUs, range.endUs, range.loopCnt);
                    }
                }
                if (seekStartUs > 0) {
                    decoder.startAt(seekStartUs);
                } else {
                    decoder.start();
                }
                if (mediaInfo != null) {
                    // Replaces the default 25 fps interval with the file's rate. For example, 30
                    // fps gives 33333 us per synthesized frozen frame.
                    frameIntervalUs = (long) (1000000.0f / mediaInfo.vFrameRate);
                }
            } else {
                Log.e("VideoLayer", "Video Layer error,may be not support this format!");
            }
        }

        // Compute output size to maintain aspect ratio
        int w = this.padWidth;
        int h = this.padHeight;
        // Runs only once per layer, so a second initFilters call keeps the first fitted size and
        // transform.
        if (!sizeComputed) {
            sizeComputed = true;
            // Fits the target aspect inside the pad. For example, target 720x1280 on a 1080x1920
            // pad gives vr < 1, outputHeight 1920 and outputWidth 720*1920/1280 = 1080.
            float vr = (float) targetWidth / (float) targetHeight;

            if (vr < 1.0f) {
                outputHeight = h;
                outputWidth = (int) ((float) (targetWidth * h) / (float) targetHeight);
            } else if (vr == 1.0f) {
                // A square video takes the smaller pad side, so it fits in both directions.
                if (w > h) {
                    outputWidth = outputHeight = h;
                } else {
                    outputWidth = outputHeight = w;
                }
            } else {
                outputWidth = w;
                outputHeight = (int) ((float) (targetHeight * w) / (float) targetWidth);
            }

            // Apply default scale to transform
            float sx = (float) (outputWidth) / (float) (padWidth);
            float sy = (float) (outputHeight) / (float) (padHeight);
            transform.setDisplayRatio(sx, sy);

            // Apply texture crop region if needed
            if (videoWidth > targetWidth || videoHeight > targetHeight) {
                float ox = (float) targetWidth / (float) videoWidth;
                float oy = (float) targetHeight / (float) videoHeight;
                float px = (float) cropX / (float) videoWidth;
                float py = (float) cropY / (float) videoHeight;
                float x = px + ox;
                float y = 1.0f - py;
                float z = 1.0f - (py + oy);
                // Clamps the crop to the texture edge when the show rectangle runs past the video.
                x = x > 1.0f ? 1.0f : x;
                y = y > 1.0f ? 1.0f : y;
                transform.setCropRect(px, x, z, y);
            }

            // Configure output size for effects and filters
            if (imageRenderLast) {
                layerWidth = outputWidth;
                layerHeight = outputHeight;
            } else {
                layerWidth = padWidth;
                layerHeight = padHeight;
            }

            if (effects != null) {
                effects.setOutputSize(layerWidth, layerHeight, 0);
            }

            // Initialize transform with padding dimensions
            transform.setScale(padWidth * 0.5f, padHeight * 0.5f);
            transform.setPosition(padWidth / 2f, padHeight / 2f);

            // Configure sub-layer
            subLayer.setScale(padWidth * 0.5f, padHeight * 0.5f);
            subLayer.setPosition(padWidth / 2f, padHeight / 2f);

            // Build MVP matrix: orthographic projection
            Matrix.orthoM(mvpMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);

            // Transform for blur rendering
            blurTransform = new LayerRenderer(new GeometryBuffer(QuadCoords.FULL_QUAD));
            blurTransform.setPosition(targetWidth / 2f, targetHeight / 2f);

            subLayer.setAlphaPercent(0.5f);
        }

        frameBuffer = new FrameBuffer(this.padWidth, this.padHeight);
        renderTexture = new FrameBuffer2(this.padWidth, this.padHeight);

        applyEffects();
        subLayerManager.setLayerSize(layerWidth, layerHeight);

        decodeEnded = false;
        subLayer.setSize2(this.padWidth, this.padHeight);

        // Wakes a thread blocked in isFrameReady. This must stay the last step, after every GL
        // object above exists.
        synchronized (frameLock) {
            initialized = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final void release() {
        super.release();

        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (oesTextureId[0] > 0) {
            GLES20.glDeleteTextures(1, oesTextureId, 0);
            oesTextureId[0] = 0;
        }
        if (blurShader != null) {
            blurShader.release();
            blurShader = null;
        }
        if (subLayer != null) {
            subLayer.release();
            subLayer = null;
        }
        if (blurPassTwo != null) {
            blurPassTwo.onDestroy();
            blurPassTwo = null;
        }
        if (blurStage != null) {
            blurStage.release();
            blurStage = null;
        }
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (renderTexture != null) {
            renderTexture.release();
            renderTexture = null;
        }
        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }

    /**
     * Latches the latest decoded frame into the OES texture and reads its
     * transform matrix.
     */
    @Override
    protected final void drawContent() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            frameAvailable = false;
        }
    }

    /**
     * Check if a new video frame is available for upload to the GPU.
     *
     * @return true if the layer cannot render, the pad auto-flushes, or a new frame is available
     */
    @Override
    protected final boolean isContentReady() {
        if (!canRender()) {
            return true;
        }
        // In AUTO_FLUSH mode the pad draws on its own schedule, so a new frame is never awaited.
        if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
            return true;
        }
        synchronized (this) {
            return frameAvailable;
        }
    }

    @Override
    protected final void runAnimations() {
        // Nothing is drawn until the first decoded frame arrives, and nothing is drawn after the
        // decoder ends.
        if (noFrameYet || decodeEnded) {
            return;
        }

        int renderedTexture;
        if (imageRenderLast) {
            // Render the OES video texture into renderTexture.
            transform.drawToFrameBuffer(renderTexture, oesTextureId[0]);
            renderedTexture = renderTexture.getTextureId();
        } else {
            // Render the OES video texture into frameBuffer with the SurfaceTexture transform.
            frameBuffer.bind();
            transform.draw(oesFilter, oesTextureId[0], mvpMatrix, textureMatrix, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            renderedTexture = frameBuffer.getTextureId();
        }

        // Render background blur
        if (backgroundBlurOn) {

            // The blur chain is built lazily here on the GL thread, on the first frame that finds
            // blur switched on.
            if (!blurInitialized) {
                blurInitialized = true;
                blurStage = new FilterStage(padWidth, padHeight, padWidth, padHeight, 102);

                blurPassOne = new DirectionalBlurFilter(true);
                blurPassOne.setBlurSize(blurFactor);
                blurStage.setFilter(blurPassOne);
                blurPassTwo = new DirectionalBlurFilter(false);
                blurPassTwo.setBlurSize(blurFactor);
                blurShader = new LayerEffects(blurPassTwo.getFragmentShader());
                blurPassTwo.init(blurShader.getProgram());
                blurPassTwo.onOutputSizeChanged(padWidth, padHeight);

                // The blurred background covers a square of the larger pad side, stretched by the
                // video aspect. For example, a 720x1280 pad with a 1920x1080 target gives width
                // 1280*1920/1080 ≈ 2275 and height 1280.
                int maxSize = Math.max(padWidth, padHeight);
                float blurWidth = maxSize;
                float blurHeight = maxSize;
                if (targetWidth > targetHeight) {
                    blurWidth = (float) maxSize * targetWidth / targetHeight;
                } else {
                    blurHeight = targetHeight * blurWidth / targetWidth;
                }

                blurTransform.setScale(blurWidth, blurHeight);
                blurTransform.setPosition(padWidth / 2f, padHeight / 2f);

                Matrix.orthoM(blurMvpMatrix, 0, 0, targetWidth, 0, targetHeight, -1, 1);
            }
            blurStage.render(renderedTexture);
        }
        // The rendered frame becomes this layer's texture before the sub-layers read it, so they
        // sample the same frame.
        setTextureId(renderedTexture);
        subLayerManager.updateTextures(renderedTexture, getTextureId());
        if (subLayer != null) {
            // Sub-layers in VideoLayer sample from the same pre-processed texture
            subLayer.sourceTexture = getTextureId();
            subLayer.runAnimations();
        }
        super.runAnimations();
    }

    @Override
    protected final void updateContent() {
        if (noFrameYet || decodeEnded) {
            return;
        }

        // The blur is drawn before the video so it sits behind it.
        if (canRender()) {
            if (imageRenderLast) {
                // First apply background blur to screen
                synchronized (blurLock) {
                    if (backgroundBlurOn && blurTransform != null && blurStage != null) {
                        blurTransform.draw(blurShader, blurStage.getOutputTexture(),
                                blurMvpMatrix, textureMatrix, blurPassTwo);
                    }
                }

                // Transform render frame back to screen
                transform.draw(effects, getTextureId(), mvpMatrix, textureMatrix, null);

                // Render sub-image fade-in effect
                if (subImageActive) {
                    // The sub-image effect runs for about 21 frames and then resets itself.
                    subImageFrameCount++;
                    if (subImageFrameCount > 20) {
                        subImageActive = false;
                        subImageFrameCount = 0;
                    }
                    // When flag is false, the sub-image is dimmed to 0.3 and grows by 0.1 of pad
                    // size each frame.
                    if (!subImageFlag) {
                        subLayer.setRedPercent(0.3f);
                        subLayer.setGreenPercent(0.3f);
                        subLayer.setBluePercent(0.3f);
                        setSubImageAlpha(0.3f);
                        setSubImageScale(subImageScale);
                        subImageScale += 0.1f;
                    }
                    if (subLayer != null) {
                        subLayer.setMatrices(mvpMatrix, textureMatrix);
                        subLayer.updateContent();
                    }
                }
            } else {
                // First apply background blur to screen
                synchronized (blurLock) {
                    if (backgroundBlurOn && blurTransform != null && blurStage != null) {
                        blurTransform.draw(blurShader, blurStage.getOutputTexture(),
                                blurMvpMatrix, TextureMatrices.DEFAULT, blurPassTwo);
                    }
                }

                // Transform render frame back to screen
                transform.draw(effects, getTextureId(), mvpMatrix, TextureMatrices.DEFAULT, null);

                // Render sub-image fade-in effect
                if (subImageActive) {
                    subImageFrameCount++;
                    if (subImageFrameCount > 20) {
                        subImageActive = false;
                        subImageFrameCount = 0;
                    }
                    if (!subImageFlag) {
                        subLayer.setRedPercent(0.3f);
                        subLayer.setGreenPercent(0.3f);
                        subLayer.setBluePercent(0.3f);
                        setSubImageAlpha(0.3f);
                        setSubImageScale(subImageScale);
                        subImageScale += 0.1f;
                    }
                    if (subLayer != null) {
                        subLayer.setMatrices(mvpMatrix, TextureMatrices.DEFAULT);
                        subLayer.updateContent();
                    }
                }
            }
        }

        subLayerManager.drawSubLayers();
    }

    public int getSubLayerSize() {
        return (subLayerManager != null) ? subLayerManager.getSize() : 0;
    }

    public SurfaceTexture getVideoTexture() {
        return surfaceTexture;
    }

    @Override
    protected final boolean isLayerReady() {
        // The method returns at once when the layer cannot render, a frame is already signalled,
        // decoding is paused or the decoder has ended.
        if (!canRender()
                || frameSignaled
                || (isDecodePause)
                || (decoder != null && decoder.isEnd())
        ) {
            return true;
        }
        synchronized (frameSignal) {
            while (!frameSignaled) {
                try {
                    // Waits at most 20 ms. A timeout or an interrupt reports the frame as not
                    // ready rather than blocking the pad.
                    frameSignal.wait(20);

                    if (!frameSignaled) {
                        Log.w("VideoLayer", tag + "[VideoLayer]awaitFrameAvailable--->wait timed out,return false ");

                        return false;
                    }
                } catch (InterruptedException ie) {
                    Log.w("VideoLayer", tag + " awaitFrameAvailable--->InterruptedException,return false ");

                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected final void applyMirror() {
        if (blurTransform != null) {
            blurTransform.applyMirror();
        }
        if (transform != null) {
            transform.applyMirror();
        }
        if (subLayer != null) {
            subLayer.applyMirror();
        }
        if (subLayerManager != null) {
            subLayerManager.applyMirror();
        }
    }

    @Override
    protected final void resetMirror() {
        if (blurTransform != null) {
            blurTransform.resetMirror();
        }
        if (transform != null) {
            transform.resetMirror();
        }
        if (subLayer != null) {
            subLayer.resetMirror();
        }
        if (subLayerManager != null) {
            subLayerManager.resetMirror();
        }
    }

    @Override
    protected final void applyPendingFilter() {
        super.applyPendingFilter();

        if (subLayerManager != null) {
            subLayerManager.applyPendingFilter();
        }
    }

    protected final boolean isDecodeEnded() {
        if (decoder != null) {
            decodeEnded = decoder.isEnd();
            return decodeEnded;
        } else {
            return false;
        }
    }

    protected final boolean canDecodeMore() {
        if (decodeEnded || isDecodePause || decoder == null) {
            return false;
        }
        return decoder.decodeFrame();
    }

    @Override
    protected final boolean isFinished() {
        synchronized (this) {
            return finished;
        }
    }

    /**
     * Called when a new video frame is ready in the SurfaceTexture.
     * Marks the frame as available, notifies the callback and wakes threads
     * waiting for a frame.
     *
     * @param st the SurfaceTexture that received the frame
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (this) {
            long pts = -1L;
            // Only frames from this layer's own SurfaceTexture set the frame flags or reach the
            // callback.
            if (st == surfaceTexture) {
                pts = st.getTimestamp();
                noFrameYet = false;
                frameAvailable = true;
                // The callback gets the frame timestamp only when wantTimestamp is set, else -1.
                if (listener != null && updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                    if (wantTimestamp) {
                        listener.onFrameAvailable(this, pts);
                    } else {
                        listener.onFrameAvailable(this, -1);
                    }
                }
            }
        }
        // This is cleared outside the lock as well, so the first-frame gate opens for any texture
        // passed in.
        noFrameYet = false;
        // Wakes isLayerReady, which waits on frameSignal.
        synchronized (frameSignal) {
            frameSignaled = true;
            frameSignal.notifyAll();
        }
    }

    /**
     * Get current timestamp for freeze-time tracking.
     * <p>
     * This computes the effective presentation time from two sources:
     * <ul>
     * <li>When paused (freeze), the timestamp advances by one frame interval.</li>
     * <li>Otherwise, the decoded presentation time is mapped through
     *     {@link TimeStretcher} for speed variation.</li>
     * </ul>
     *
     * @return stretched presentation timestamp in microseconds, or
     *         {@code -1} if no frame time is available
     */
    protected final long getDecodeTimeUs() {
        long pts = -1L;
        // Returns -1 after the end and when the decoder has no origin time yet.
        if (decodeEnded) {
            return pts;
        }
        if (isDecodePause) {
            // Synthesise a timestamp by advancing one frame per drawPad tick
            stretchOffsetUs += frameIntervalUs;
            pauseElapsedUs += frameIntervalUs;
            // The freeze ends once the video time plus the paused time passes the range end. That
            // call also disables the range, so it never triggers again.
            isDecodePause = inFreezeRange(currentVideoUs + pauseElapsedUs);
            presentationUs += frameIntervalUs;
            pts = presentationUs;
        } else if (decoder != null) {
            long originUs = decoder.getOriginTimeUs();
            if (originUs >= 0) {
                currentVideoUs = decoder.getCurrentTimeUs();

                long progressUs = currentVideoUs;
                if ((handler != null) && (this.progressListener != null)) {
                    // A Message carries only int arguments, so the 64-bit time is split into its
                    // high and low 32 bits. The receiver must join them back into one long.
                    handler.sendMessage(handler.obtainMessage(7804,
                            (int) (progressUs >> 32), (int) progressUs));
                }
                // A fresh decoded time restarts the pause clock, so pauseElapsedUs counts only the
                // current freeze.
                isDecodePause = inFreezeRange(currentVideoUs);
                pauseElapsedUs = 0;
                // 按倍速时间线放置该帧
                presentationUs = timeStretcher.mapTime(originUs * 1000) / 1000 + stretchOffsetUs;
                pts = presentationUs;
            }
        }
        return pts;
    }

    /**
     * Pauses decoding in execute mode.
     */
    public void pauseForExecute() {
        synchronized (executeLock) {
            if (decoder != null) {
                // The pause only takes effect when a decoder exists, so calling this before
                // initFilters has no effect.
                isDecodePause = true;
            }
        }
    }

    /**
     * Remove all sub-layers.
     */
    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllSubLayers();
        }
    }

    /**
     * Remove sub-layer.
     *
     * @param subLayer sub-layer handle
     */
    public void removeSubLayer(SubLayer subLayer) {
        if (subLayer != null && subLayerManager != null) {
            subLayerManager.removeSubLayer(subLayer);
        }
    }

    /**
     * Resumes decoding in execute mode.
     */
    public void resumeForExecute() {
        synchronized (executeLock) {
            isDecodePause = false;
        }
    }

    /**
     * Seek the decoder to the specified time (microseconds).
     *
     * @param timeUs target time in microseconds
     */
    public void seekForExecute(long timeUs) {
        if (decoder != null) {
            decoder.seekTo(timeUs);
        }
    }

    /**
     * Make background blur disable.
     */
    public void setBackgroundBlurDisable() {
        synchronized (blurLock) {
            backgroundBlurOn = false;
        }
    }

    /**
     * Make background blur enabled.
     *
     * @param blurFactor blur factor value
     */
    public void setBackgroundBlurFactor(float blurFactor) {
        synchronized (blurLock) {
            // Live blur filters are updated only if blur is already on. The stored factor is what
            // the lazy setup in runAnimations uses.
            if (backgroundBlurOn && blurPassOne != null && blurPassTwo != null) {
                blurPassOne.setBlurSize(blurFactor);
                blurPassTwo.setBlurSize(blurFactor);
            }
            backgroundBlurOn = true;
            this.blurFactor = blurFactor;
        }
    }

    /**
     * Set background blur texture region.
     */
    public void setBackgroundBlurRect(float left, float top, float right, float bottom) {
        if (blurTransform != null) {
            blurTransform.setCropRect(left, top, right, bottom);
        }
    }

    /**
     * Selects the render path and the layer size.
     *
     * @param imageRenderLast true to size the layer to the fitted video size, false to the pad size
     */
    public void setImageRenderLast(boolean imageRenderLast) {
        this.imageRenderLast = imageRenderLast;
        if (this.imageRenderLast) {
            layerWidth = outputWidth;
            layerHeight = outputHeight;
        } else {
            layerWidth = padWidth;
            layerHeight = padHeight;
        }
        if (effects != null) {
            effects.setOutputSize(layerWidth, layerHeight, 0);
        }
    }

    @Override
    public void setScale(float scale) {
        if (transform != null) {
            // The scale is a half extent, so a scale of 1.0 gives half the pad size, the same
            // value set in initFilters.
            float sx = padWidth * scale * 0.5f;
            float sy = padHeight * scale * 0.5f;
            transform.setScale(sx, sy);
        }
    }

    @Override
    public void setScale(float sw, float sh) {
        if (transform != null) {
            float sx = padWidth * sw * 0.5f;
            float sy = padHeight * sh * 0.5f;
            transform.setScale(sx, sy);
        }
    }

    /**
     * Set scale type of layer.
     * <br>
     * {@link LayerScaleType#SCALETYPE_MATCH_DRAWPAD} - match DrawPad
     * <br>
     * {@link LayerScaleType#SCALETYPE_FULL_CROP} - full crop
     *
     * @param type scale type
     */
    public void setScaleType(LayerScaleType type) {
        if (transform != null) {
            float scaleWidth;
            float scaleHeight;
            switch (type) {
                case SCALETYPE_MATCH_DRAWPAD:
                    // Fills the pad: half the pad size as the half extent on both axes, whatever
                    // the layer's orientation.
                    if (layerWidth > layerHeight) {
                        scaleWidth = 0.5f * padWidth;
                        scaleHeight = 0.5f * padHeight;
                    } else {
                        scaleWidth = 0.5f * padWidth;
                        scaleHeight = 0.5f * padHeight;
                    }
                    break;
                case SCALETYPE_FULL_CROP:
                    if (layerWidth > layerHeight) {
                        // Full crop scales the short side up by the pad-to-layer ratio, so the
                        // layer overflows the pad. For example, padHeight 1920 with layerHeight
                        // 960 doubles the width extent.
                        float factor = padHeight / (float) layerHeight;
                        scaleWidth = 0.5f * padWidth * factor;
                        scaleHeight = 0.5f * padHeight;
                    } else {
                        float factor = padWidth / (float) layerWidth;
                        scaleWidth = 0.5f * padWidth;
                        scaleHeight = 0.5f * padHeight * factor;
                    }
                    break;
                default:
                    scaleWidth = 0.5f * padWidth;
                    scaleHeight = 0.5f * padHeight;
                    break;
            }
            transform.setScale(scaleWidth, scaleHeight);
        }
    }

    @Override
    public void setScaledValue(float scaleX, float scaleY) {
        if (transform != null) {
            // Takes the sizes in pixels and halves them into the half extents the transform
            // expects.
            float sx = 0.5f * scaleX;
            float sy = 0.5f * scaleY;
            transform.setScale(sx, sy);
        }
    }

    /**
     * Set video playback speed for execute mode.
     *
     * @param speed speed multiplier
     */
    public void setSpeedForExecute(float speed) {
        if (timeStretcher != null) {
            timeStretcher.setSpeed(speed);
        }
    }

    /**
     * Set alpha of sub-image layer.
     *
     * @param alpha alpha value
     */
    public void setSubImageAlpha(float alpha) {
        if (subLayer != null) {
            if (alpha > 1.0f) alpha = 1.0f;
            if (alpha < 0.0f) alpha = 0.0f;
            subLayer.setAlphaPercent(alpha);
        }
    }

    /**
     * Set blue of sub-image layer.
     *
     * @param blue blue value
     */
    public void setSubImageBlue(float blue) {
        if (subLayer != null) {
            if (blue > 1.0f) blue = 1.0f;
            if (blue < 0.0f) blue = 0.0f;
            subLayer.setBluePercent(blue);
        }
    }

    /**
     * Enable sub-image fade-in effect.
     *
     * @param flag true if enable fade-in effect
     */
    public void setSubImageEnable(boolean flag) {
        // The call is ignored while an effect is running. A new effect starts only after the
        // current one resets.
        if (!subImageActive) {
            subImageActive = true;
            subImageFrameCount = 0;
            subImageScale = 1.0f;
            subImageFlag = flag;
        }
    }

    /**
     * Set green of sub-image layer.
     *
     * @param green green value
     */
    public void setSubImageGreen(float green) {
        if (subLayer != null) {
            if (green > 1.0f) green = 1.0f;
            if (green < 0.0f) green = 0.0f;
            subLayer.setGreenPercent(green);
        }
    }

    /**
     * Set position of sub-image layer.
     *
     * @param centerX x center position in pixels
     * @param centerY y center position in pixels
     */
    public void setSubImagePosition(float centerX, float centerY) {
        if (subLayer != null) {
            // Converts a top-left y coordinate into the bottom-left y used by the projection.
            float y = padHeight - centerY;
            subLayer.setPosition(centerX, y);
        }
    }

    /**
     * Set red of sub-image layer.
     *
     * @param red red value
     */
    public void setSubImageRed(float red) {
        if (subLayer != null) {
            if (red > 1.0f) red = 1.0f;
            if (red < 0.0f) red = 0.0f;
            subLayer.setRedPercent(red);
        }
    }

    /**
     * Set rotation of sub-image layer.
     *
     * @param rotateValue rotation angle in degrees
     */
    public void setSubImageRotate(float rotateValue) {
        if (subLayer != null) {
            subLayer.getDrawer().setRotation(rotateValue);
        }
    }

    /**
     * Set scale of sub-image layer.
     *
     * @param scale scale factor for both dimensions
     */
    public void setSubImageScale(float scale) {
        if (subLayer != null) {
            // The scale is relative to the full pad size, not to the half extent used by the main
            // transform.
            subLayer.getDrawer().setScale(padWidth * scale, padHeight * scale);
        }
    }

    /**
     * Set scale of sub-image layer.
     *
     * @param scaleX scale factor for x axis
     * @param scaleY scale factor for y axis
     */
    public void setSubImageScale(float scaleX, float scaleY) {
        if (subLayer != null) {
            subLayer.getDrawer().setScale(padWidth * scaleX, padHeight * scaleY);
        }
    }

    /**
     * Set scaled value of sub-image layer.
     *
     * @param shw width value
     * @param shh height value
     */
    public void setSubImageScaledValue(float shw, float shh) {
        if (subLayer != null) {
            subLayer.setScale(shw, shh);
        }
    }

    /**
     * Set listener about video layer progress.
     *
     * @param l listener
     */
    public void setVideoLayerProgressListener(onVideoLayerProgressListener l) {
        this.progressListener = l;
    }

    /**
     * If a frame has been signaled, clears the signal, latches the frame into
     * the OES texture and reads its transform matrix.
     */
    protected final void updateFrameIfNeeded() {
        // The flag is read outside the lock. Clearing it before updateTexImage lets a frame that
        // arrives meanwhile set it again for the next call.
        if (frameSignaled) {
            synchronized (frameSignal) {
                frameSignaled = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
        }
    }
}
