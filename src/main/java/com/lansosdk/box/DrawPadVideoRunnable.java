/*
 * Renders a source video plus overlay layers off-screen on a worker thread, encodes the result,
 * and puts audio into the output file. The constructor probes the source and builds an audio pad
 * holding the main audio. startDrawPad starts the thread and blocks on the pauseLock/signaled
 * handshake until run reports whether setup worked. run sets up either an encoder or a surface
 * renderer, builds the main VideoLayer with time edits copied to the main audio, and loops
 * decoding, drawing and encoding until the main layer's decode ends or running is cleared. Other
 * threads queue layer additions, removals, reordering and filter switches, which the run thread
 * applies between passes; afterwards the temporary video is merged with the pad's audio or the
 * source's own audio track.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 异步对图层进行处理,生成视频文件.
 */
public class DrawPadVideoRunnable extends DrawPad implements Runnable {
    private static final String TAG = LanSoEditorBox.LOG_TAG;
    /**
     * Reported through sendProgress whenever setup or the render loop fails, or the encoder drain
     * returns its error value.
     */
    private static final int PROCESS_ERROR = -101;

    /**
     * Probed in the constructor; run reads frame rate, bitrate, codec size, rotation and whether
     * the source has audio from it.
     */
    private BoxMediaInfo mVideoInfo;

    /**
     * Stays null when encoding is disabled, and every encoder call in the loop checks for that.
     */
    private VideoEncoder mVideoEncoder;

    private final String mediaPath;
    private final String outputPath;

    /**
     * Guards the three pending reorder requests below, which callers set and applyPendingLayers
     * consumes.
     */
    private Object layerLock = new Object();

    /**
     * Together with signaled, lets a caller block until the run thread reports that setup finished
     * or failed, or that the run ended.
     */
    private final Object pauseLock = new Object();

    private FrameClock frameClock = new FrameClock(TAG);

    private VideoLayer mainVideoLayer;

    private String tempVideoPath = null;
    private String tempAudioPath = null;

    /**
     * Set to true only inside notifySignal under pauseLock; callers set it to false themselves
     * before waiting.
     */
    private volatile boolean signaled = false;

    private int mBitRate = 0;
    private float mFrameRate = 25f;

    /**
     * Assigned at the top of run, so isRunThread returns false on every thread until then.
     */
    private Thread runThread;

    private GPUImageFilter gpuFilter = null;

    /**
     * Raw lists whose elements run casts to TimeRange; the list setters replace them whole, and
     * run reads them only once, during setup.
     */
    private List timeStretchList = new ArrayList<>();
    private List timeFreezeList = new ArrayList<>();
    private List timeRepeatList = new ArrayList<>();

    private long startTimeUs = 0;
    /**
     * When true, frames go to a SurfaceRenderer instead of an encoder, and the merge steps are
     * skipped.
     */
    private boolean disableEncode = false;
    /**
     * Returned by startDrawPad; false after a failed setup or an abort.
     */
    private boolean encodeOk = false;

    /**
     * Mixes the main and sub audio into a temporary audio file; set to null whenever it is
     * released or not needed.
     */
    private AudioPad audioPad = null;
    private boolean isHaveSubAudio = false;
    private AudioSource mainAudioSource = null;
    private FileParameter fileParameter;
    private SurfaceRenderer mSurfaceRenderer;

    /**
     * These pending lists are also the monitors that guard them, so any thread can queue work
     * while the run thread drains it.
     */
    private ArrayList<Layer> removeLayers;
    private boolean removeAllLayers;
    private ArrayList<Layer> addLayers;

    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
    /**
     * Holds one pending move; later requests are ignored until this one has been applied.
     */
    private LayerPositionChange changeLayerPosition = null;

    private Object filterLock = new Object();
    /**
     * 0 means nothing pending, 1 means apply filter, 2 means apply filterList, all to switchLayer.
     */
    private int switchFilterMode = 0;
    private Layer switchLayer = null;
    private ArrayList filterList = null;
    private GPUImageFilter filter = null;
    /**
     * Latest positive timestamp returned by the encoder; used to trim the merged file.
     */
    private long lastTimeUs = 0;
    private boolean running = false, canceled = false;

    private boolean useDecodeTime = true;//用主视频解码出的时间戳,否则按帧数计算时间戳

    /**
     * Latest decode time of the main layer, or -1 before the first frame arrives.
     */
    private long ptsUs = -1;
    /**
     * Set when the main layer yields a decode time, and cleared once that frame has been drawn.
     */
    private boolean mainVideoReady = false;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * Main layer size after rotation: on Lollipop and later, width and height are swapped for 90
     * and 270 degree sources.
     */
    private int mainCodecWidth;
    private int mainCodecHeight;

    /**
     * 不用解码时间戳时,按帧数计算时间戳的帧计数.
     */
    private long frameIndex = 0;

    public DrawPadVideoRunnable(Context baseContext, String path, int width, int height, int bitRate,
                                GPUImageFilter filter, String saveVideoPath) {
        super(baseContext, width, height);
        this.mediaPath = path;

        removeLayers = new ArrayList<Layer>();
        addLayers = new ArrayList<Layer>();

        this.gpuFilter = filter;
        this.filterList = null;
        this.mBitRate = bitRate;
        this.outputPath = saveVideoPath;
        // Probing and audio setup happen here on the caller's thread, before any worker exists;
        // run relies on mVideoInfo being filled.
        initMediaAndAudio();
    }

    /**
     * 传入fileParameter参数,而不是path路径.这样我们可以执行更多的参数.
     */
    public DrawPadVideoRunnable(Context baseContext, FileParameter fileParam, int width, int height, int bitRate,
                                GPUImageFilter filter, String saveVideoPath) {
        super(baseContext, width, height);
        // The parameter's data source becomes mediaPath. Because startTimeUs is 0 here, run builds
        // the main layer from fileParameter.
        this.mediaPath = fileParam.dataSource;

        removeLayers = new ArrayList<Layer>();
        addLayers = new ArrayList<Layer>();

        this.fileParameter = fileParam;

        this.gpuFilter = filter;
        this.mBitRate = bitRate;
        this.outputPath = saveVideoPath;
        startTimeUs = 0;
        initMediaAndAudio();
    }

    public DrawPadVideoRunnable(Context baseContext, String path, long startTimeUs, int width, int height, int bitRate,
                                GPUImageFilter filter, String saveVideoPath) {
        super(baseContext, width, height);
        this.mediaPath = path;

        removeLayers = new ArrayList<Layer>();
        addLayers = new ArrayList<Layer>();

        this.gpuFilter = filter;
        this.mBitRate = bitRate;
        this.outputPath = saveVideoPath;
        // A positive offset makes both the main layer and the main audio begin at startTimeUs into
        // the source.
        this.startTimeUs = startTimeUs;
        initMediaAndAudio();
    }

    /**
     * 把videoPath的视频和audioSourcePath的音频合并到dstPath.
     */
    private static int muxAudioVideo(String videoPath, String audioSourcePath, String dstPath) {
        // Builds ffmpeg-style arguments: the audio stream is taken from the first input and the
        // video stream from the second. Both are copied without re-encoding, aac_adtstoasc is
        // applied to the audio, and -y overwrites dstPath.
        List<String> cmdList = new ArrayList<String>();
        cmdList.add("-i");
        cmdList.add(audioSourcePath);
        cmdList.add("-i");
        cmdList.add(videoPath);
        cmdList.add("-map");
        cmdList.add("0:a");
        cmdList.add("-map");
        cmdList.add("1:v");
        cmdList.add("-acodec");
        cmdList.add("copy");
        cmdList.add("-vcodec");
        cmdList.add("copy");
        cmdList.add("-absf");
        cmdList.add("aac_adtstoasc");
        cmdList.add("-y");
        cmdList.add(dstPath);

        String[] commands = new String[cmdList.size()];
        for (int i = 0; i < cmdList.size(); i++)
            commands[i] = cmdList.get(i);

        // The editor's int result is passed back, but run does not check it.
        return new BoxVideoEditor().executeVideoEditor(commands);

    }

    private boolean isRunThread() {
        return (Thread.currentThread() == runThread);
    }

    /**
     * 初始化信息.
     */
    private void initMediaAndAudio() {
        // With no audio in the source, the main track gets only a length: the video time left
        // after the offset. For example, a 10 s video with startTimeUs 2,000,000 gives 2 s, so 8
        // s. Otherwise the source's own audio is used from the offset, with its duration in µs
        // (12.5 s becomes 12,500,000).
        useDecodeTime = true;

        mVideoInfo = new BoxMediaInfo(mediaPath, false);
        mVideoInfo.prepare();

        audioPad = new AudioPad(context);
        if (!mVideoInfo.isHaveAudio()) {
            float seconds = startTimeUs / 1000000f;
            seconds = mVideoInfo.vDuration - seconds;
            mainAudioSource = audioPad.addMainAudio(seconds);

        } else {
            mainAudioSource = audioPad.addMainAudio(mediaPath, startTimeUs,
                    (long) (mVideoInfo.aDuration * 1000f * 1000f));
        }
    }

    /** Callers clear signaled before they start or stop the thread, so an early signal isn't lost. */
    private void awaitSignal() {
        synchronized (pauseLock) {
            // The loop guards against spurious wakeups; an interrupt is swallowed and the wait
            // goes on until signaled is true.
            while (!signaled) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void notifySignal() {
        synchronized (pauseLock) {
            signaled = true;
            // notify wakes a single waiting thread; the flag stays true, so a waiter that arrives
            // later returns at once.
            pauseLock.notify();
        }
    }

    private void abortRun() {
        // Clears encodeOk so a blocked startDrawPad returns false, reports the error, then
        // releases that waiter.
        encodeOk = false;
        sendProgress(PROCESS_ERROR);
        notifySignal();
    }

    /**
     * 支持在run方法里面运行 add,remove,开关,切换等效果的多线程对图层的编辑,保证不出问题.<br>
     */
    private void applyPendingLayers() {
        //1: remove layers
        synchronized (removeLayers) {
            // Remove-all runs first and drops any queued single removals along with it.
            if (removeAllLayers) {
                clearLayers();
                removeLayers.clear();
                removeAllLayers = false;
            }
            if (removeLayers.size() > 0) {

                // Walks backwards so remove(i) never shifts entries that have not been visited;
                // each layer is detached before it is released.
                for (int i = removeLayers.size() - 1; i >= 0; i--) {
                    Layer layer = removeLayers.get(i);
                    detachLayer(layer);
                    layer.release();
                    removeLayers.remove(i);
                }
                removeLayers.clear();
            }
        }
        //2: add new layer
        synchronized (addLayers) {
            if (addLayers.size() > 0) {
                for (int i = 0; i < addLayers.size(); i++) {
                    // Filters are initialised here on the run thread, where the GL state lives,
                    // before the layer joins the draw list.
                    addLayers.get(i).initFilters();
                    addLayer(addLayers.get(i));
                }
                addLayers.clear();
            }
        }
        //3: change position
        synchronized (layerLock) {

            // Applied in a fixed order (move, then to-back, then to-front), so if several were
            // requested in one pass, the later steps decide the final position.
            if (null != changeLayerPosition) {
                moveLayer(changeLayerPosition);
                changeLayerPosition = null;
            }
            if (null != bringToBackLayer) {
                bringLayerToBack(bringToBackLayer);
                bringToBackLayer = null;
            }
            if (null != bringToFrontLayer) {
                bringLayerToFront(bringToFrontLayer);
                bringToFrontLayer = null;
            }
        }
        //4: switch filter of layer
        synchronized (filterLock) {
            // Mode 1 installs a single filter and mode 2 a list. All fields are then reset, so the
            // switch is applied only once.
            if (switchFilterMode > 0 && switchLayer != null) {
                if (switchFilterMode == 1) {
                    switchLayer.setFilter(filter);
                } else {
                    switchLayer.setFilterList(filterList);
                }
                switchLayer = null;
                switchFilterMode = 0;
                filterList = null;
                filter = null;
            }
        }
    }

    private void releaseLayers() {
        //1:release all edit layers.
        if (addLayers.size() > 0) {
            for (int i = addLayers.size() - 1; i >= 0; i--) {
                addLayers.get(i).release();
                addLayers.remove(i);
            }
            addLayers.clear();
        }
        if (removeLayers.size() > 0) {
            for (int i = removeLayers.size() - 1; i >= 0; i--) {
                removeLayers.get(i).release();
                removeLayers.remove(i);
            }
            removeLayers.clear();
        }

        //2: release run layers.
        if (layers.size() > 0) {
            // Releases the layers that were drawing, from the last one to the first.
            for (int i = layers.size() - 1; i >= 0; i--) {
                layers.get(i).release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    private void startEncode() {
        mVideoEncoder.startEncoding();
        // The audio pad exists only when audio is going to be mixed, so it may be skipped here.
        if (audioPad != null) {
            audioPad.start();
        }
    }

    private boolean isPaused() {
        // Paused when either recordPaused or refreshPaused from the base class is set.
        return recordPaused || refreshPaused;
    }

    public void cancelDrawPad() {
        // Clearing running ends the render loop, and canceled makes run skip the merge and the
        // completion message. The caller then blocks until run signals at its end, after which the
        // temporary files are deleted.
        if (running) {
            setOutFrameEnabled(false);
            signaled = false;
            running = false;
            canceled = true;
            awaitSignal();
        }
        drawPadBusy = false;
        running = false;

        FileUtils.deleteFile(tempAudioPath);
        FileUtils.deleteFile(tempVideoPath);
    }

    @Override
    public void removeAllLayer() {
        synchronized (removeLayers) {
            // Only sets a flag; the layers are cleared on the next applyPendingLayers pass.
            removeAllLayers = true;
        }
    }

    @Override
    public void removeLayer(Layer layer) {

        if (layer != null) {
            // The layer is marked finished at once, but it is detached and released later on the
            // run thread.
            layer.markFinished();
            synchronized (removeLayers) {
                removeLayers.add(layer);
            }
        }
    }

    /**
     * 开始执行渲染
     */
    public boolean startDrawPad(boolean pauseRefresh) {
        // Setting this before the start makes run skip startEncode during setup; the loop starts
        // the encoder once the pad is no longer paused.
        this.refreshPaused = pauseRefresh;
        return startDrawPad();
    }

    @Override
    public boolean startDrawPad() {

        // Blocks until run has finished setup or failed. If the pad is already running, it returns
        // the current encodeOk without starting a second thread.
        if (!running) {
            setOutFrameEnabled(true);

            signaled = false;
            new Thread(this).start();
            awaitSignal();
        }

        return encodeOk;
    }

    @Override
    public void stopDrawPad() {

        // Same as releaseDrawPad, so the run is marked canceled: the audio merge and the
        // completion message are skipped.
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        if (running) {
            setOutFrameEnabled(false);
            signaled = false;
            running = false;
            canceled = true;
            awaitSignal();
        }
        drawPadBusy = false;
        running = false;

        FileUtils.deleteFile(tempAudioPath);
        FileUtils.deleteFile(tempVideoPath);
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, GPUImageFilter filter) {
        BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);
        // On the run thread the layer is added at once. From other threads it is queued, and it
        // appears in the draw list only after the next applyPendingLayers pass. The same pattern
        // is used by every add method below.
        if (isRunThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (addLayers) {
                addLayers.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);

        if (isRunThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (addLayers) {
                addLayers.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    @Override
    public DataLayer addDataLayer(int dataWidth, int dataHeight) {
        // The data size given here is separate from the pad size the layer is drawn into.
        DataLayer layer = new DataLayer(dataWidth, dataHeight, padWidth, padHeight, null, updateMode);
        if (isRunThread()) {
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (addLayers) {
                addLayers.add(layer);
            }
            layer.isFrameReady();
        }
        return layer;
    }

    public GifLayer addGifLayer(int rawId) {
        GifLayer lyr = new GifLayer(context, rawId, padWidth, padHeight, null, updateMode);
        if (isRunThread()) {
            lyr.initFilters();
            addLayer(lyr);
        } else {
            synchronized (addLayers) {
                addLayers.add(lyr);
            }
            lyr.isFrameReady();
        }
        return lyr;
    }

    public GifLayer addGifLayer(String gifPath) {
        GifLayer lyr = new GifLayer(gifPath, padWidth, padHeight, null, updateMode);
        if (isRunThread()) {
            lyr.initFilters();
            addLayer(lyr);
        } else {
            synchronized (addLayers) {
                addLayers.add(lyr);
            }
            lyr.isFrameReady();

        }
        return lyr;
    }

    public MVLayer addMVLayer(String rgbPath, String alphaPath) {
        // Passes false for the decoder-sync flag; the overload below lets the caller choose it.
        MVLayer mvLayer = new MVLayer(rgbPath, alphaPath, true, false, padWidth, padHeight, updateMode);
        if (isRunThread()) {
            mvLayer.initFilters();
            addLayer(mvLayer);
        } else {
            synchronized (addLayers) {
                addLayers.add(mvLayer);
            }
            mvLayer.isFrameReady();

        }
        return mvLayer;
    }

    public MVLayer addMVLayer(String rgbPath, String alphaPath, boolean hasDecoderSync) {
        MVLayer mvLayer = new MVLayer(rgbPath, alphaPath, true, hasDecoderSync, padWidth, padHeight, updateMode);
        if (isRunThread()) {
            mvLayer.initFilters();
            addLayer(mvLayer);
        } else {
            synchronized (addLayers) {
                addLayers.add(mvLayer);
            }
            mvLayer.isFrameReady();
        }
        return mvLayer;
    }

    public AudioSource addSubAudio(String path) {
        SubAudioSource sub = null;
        if (audioPad != null) {
            sub = audioPad.addSubAudio(path);
            if (sub != null) {
                // Any successful sub source keeps the audio pad alive when run decides whether to
                // release it.
                isHaveSubAudio = true;
            }
        }
        return sub;
    }

    /**
     * 从路径为path的音频文件开始,在渲染区域的startTimeUs处添加,总长度为durationUs的音乐
     */
    public AudioSource addSubAudio(String path, long startTimeUs, long durationUs) {
        SubAudioSource sub = null;
        if (audioPad != null) {
            // Reads the file from 0 to durationUs and places it at startTimeUs on the pad.
            sub = audioPad.addSubAudio(path, startTimeUs, 0L, durationUs);
            if (sub != null) {
                isHaveSubAudio = true;
            }
        }
        return sub;
    }

    /**
     * 添加渲染区域内的音频
     *
     * @param path        音频路径
     * @param startTimeUs 显示在渲染区域内的开始时间.
     * @param fromPos     SubAudio的开始.
     * @param durationUs  SubAudio持续的时长
     * @return 添加的音频源,失败返回null
     */
    public AudioSource addSubAudio(String path, long startTimeUs, long fromPos, long durationUs) {
        SubAudioSource sub = null;
        if (audioPad != null) {
            // The end point is fromPos plus durationUs: fromPos 2,000,000 and durationUs 3,000,000
            // read the file from 2 s to 5 s.
            sub = audioPad.addSubAudio(path, startTimeUs, fromPos, fromPos + durationUs);
            if (sub != null) {
                isHaveSubAudio = true;
            }
        }
        return sub;
    }

    public void addTimeFreeze(long startUs, long endUs) {
        TimeRange tr = new TimeRange(startUs, endUs);
        // Only ranges added before run's setup reach the main layer and the main audio.
        timeFreezeList.add(tr);
    }

    public void addTimeFreeze(List tfList) {
        // Replaces the whole list, dropping earlier single additions. A non-TimeRange element
        // makes run's cast throw, which ends in abortRun.
        this.timeFreezeList = tfList;
    }

    public void addTimeRepeat(long startUs, long endUs, int count) {
        TimeRange tr = new TimeRange(startUs, endUs, count);
        timeRepeatList.add(tr);
    }

    public void addTimeRepeat(List trList) {
        this.timeRepeatList = trList;

    }

    public void addTimeStretch(float rate, long startUs, long endUs) {
        // Ignored unless the range has a positive end after its start.
        if (endUs > 0 && endUs > startUs) {
            TimeRange tr = new TimeRange(startUs, endUs, rate);
            timeStretchList.add(tr);
        }
    }

    public void addTimeStretch(List trList) {
        this.timeStretchList = trList;
    }

    public VideoLayer addVideoLayer(String videoPath, GPUImageFilter filter) {
        VideoLayer lyr = null;
        BoxMediaInfo vInfo = new BoxMediaInfo(videoPath, false);
        // Returns null unless the pad is running and the file can be probed.
        if (running && vInfo.prepare()) {
            int codecWidth = 0;
            int codecHeight = 0;
            // On Lollipop and later, rotated sources swap width and height; older systems keep the
            // coded size and rotate the layer by the same angle below.
            if (vInfo.vRotateAngle == 90 || vInfo.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    codecWidth = vInfo.vCodecHeight;
                    codecHeight = vInfo.vCodecWidth;
                } else {
                    codecWidth = vInfo.vCodecWidth;
                    codecHeight = vInfo.vCodecHeight;
                }
            } else {
                codecWidth = vInfo.vCodecWidth;
                codecHeight = vInfo.vCodecHeight;
            }
            lyr = new VideoLayer(context, null, videoPath, codecWidth, codecHeight, padWidth, padHeight, filter, updateMode);
            if (isRunThread()) {
                lyr.initFilters();
                addLayer(lyr);
            } else {
                synchronized (addLayers) {
                    addLayers.add(lyr);
                }
                lyr.isFrameReady();
            }
            if (vInfo.vRotateAngle == 90 || vInfo.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (vInfo.vRotateAngle == 90) {
                        lyr.setRotate(90);
                    } else if (vInfo.vRotateAngle == 270) {
                        lyr.setRotate(270);
                    }
                }
            }
        }
        return lyr;
    }

    public YUVLayer addYUVLayer(int w, int h) {
        YUVLayer yuvlayer = new YUVLayer(context, w, h, padWidth, padHeight, null, updateMode);
        if (isRunThread()) {
            yuvlayer.initFilters();
            addLayer(yuvlayer);
        } else {
            synchronized (addLayers) {
                addLayers.add(yuvlayer);
            }
            yuvlayer.isFrameReady();
        }
        return yuvlayer;
    }

    public void adjustEncodeSpeed(float speed) {

    }

    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            // Only the latest request survives until the next pass.
            bringToBackLayer = layer;
        }
    }

    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            bringToFrontLayer = layer;
        }

    }

    public void changeLayerPosition(Layer layer, int targetPosition) {
        synchronized (layerLock) {
            // Ignored while an earlier move or swap is still pending.
            if (null == changeLayerPosition) {
                changeLayerPosition = new LayerPositionChange(layer, targetPosition);
            }
        }
    }

    /**
     * 绘制所有的layer.
     */
    @Override
    protected final void onDraw() {

        // Animations run here only on the surface-renderer path; on the encoder path renderFrame
        // runs them itself.
        if (mSurfaceRenderer != null) {
            for (Layer layer : layers) {
                layer.runAnimations();
            }
        }

        for (Layer layer : layers) {
            // The mirror is applied only around this layer's content update and then reset.
            layer.applyMirror();
            layer.updateContent();
            layer.resetMirror();
        }

    }

    public AudioSource getMainAudioSource() {
        return this.mainAudioSource;
    }

    public VideoLayer getMainVideoLayer() {
        return this.mainVideoLayer;
    }

    public boolean isRunning() {
        return this.running;
    }

    @Override
    public void release() {

        // Unlike releaseDrawPad, this does not set canceled or delete temp files, so run still
        // merges the output and sends the completion message.
        if (running) {
            signaled = false;
            running = false;
            awaitSignal();
        }
        running = false;
    }

    public void setAudioProgressListener(onAudioPadThreadProgressListener l) {
        if (audioPad != null) {
            audioPad.setAudioPadThreadProgressListener(l);
        }
    }

    public void setDisableEncode(boolean disable) {
        this.disableEncode = disable;
    }

    public void setIngoreAudio() {
        // Works only before start. With the pad gone and source audio present, run still encodes
        // to a temp file and copies the source's audio track into the output.
        if (audioPad != null && !isRunning()) {
            audioPad.release();
            audioPad = null;
        }
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        synchronized (this) {

        }

    }

    public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
        synchronized (layerLock) {
            // Shares the single pending slot with changeLayerPosition.
            if (null == changeLayerPosition) {
                changeLayerPosition = new LayerPositionChange(layer1, layer2);
            }
        }
    }

    public void switchFilterList(Layer layer, ArrayList filterList) {
        synchronized (filterLock) {
            if (layer != null) {
                this.switchLayer = layer;
                // Queued with mode 2; any pending single filter is cleared.
                this.switchFilterMode = 2;
                this.filterList = filterList;
                this.filter = null;
            }
        }
    }

    public void switchFilterTo(Layer layer, GPUImageFilter filter) {
        synchronized (filterLock) {
            if (layer != null) {
                this.switchLayer = layer;
                this.switchFilterMode = 1;
                this.filter = filter;
                this.filterList = null;
            }
        }
    }

    @Override
    public void run() {
        // Each early failure calls abortRun, so the caller blocked in startDrawPad returns false.
        if (mediaPath == null || outputPath == null) {
            Log.e(TAG, "path is null! error");
            abortRun();
            return;
        }
        mFrameRate = mVideoInfo.vFrameRate;

        // A zero bitrate or zero codec size is treated as a failed probe.
        if (mVideoInfo.vBitRate == 0 || mVideoInfo.vCodecHeight == 0 || mVideoInfo.vCodecWidth == 0) {
            Log.e(TAG, "mVideoInfo is error");
            abortRun();
            return;
        }
        try {

            if (checkPadSize) {
                // checkPadSize and checkBitRate come from the base class.
                this.padWidth = GlUtils.alignSize(padWidth);
                this.padHeight = GlUtils.alignSize(padHeight);
            }

            runThread = Thread.currentThread();

            if (checkBitRate || mBitRate == 0) {
                // Derived from the pixel count when forced, or when the caller passed 0.
                mBitRate = GlUtils.computeBitrate(padWidth * padHeight, mBitRate);
            }

            if (disableEncode) {
                // No encoder means no output file; only the renderer receives frames.
                mSurfaceRenderer = new SurfaceRenderer();
                mSurfaceRenderer.setSize(padWidth, padHeight);
                mSurfaceRenderer.setup();
                mVideoEncoder = null;
            } else {
                mVideoEncoder = new VideoEncoder();
                mVideoEncoder.prepare();

                // A source's sound that is time-edited or starts later stays in the audio pad, so
                // the edited sound is merged rather than the original.
                if (!isHaveSubAudio && audioPad != null && !(mainAudioSource != null && mVideoInfo.isHaveAudio()
                        && (startTimeUs > 0 || (timeStretchList != null && !timeStretchList.isEmpty())
                        || (timeFreezeList != null && !timeFreezeList.isEmpty())
                        || (timeRepeatList != null && !timeRepeatList.isEmpty())))) {
                    // The pad is dropped when there is no sub audio and the main audio needs no
                    // editing, or when there is no main source or no source audio. Example: a
                    // source with audio, startTimeUs 0, no time edits and no sub audio is released
                    // here, and later the original audio track is copied by muxAudioVideo.
                    audioPad.release();
                    audioPad = null;
                }
                if (audioPad == null && !mVideoInfo.isHaveAudio()) {

                    // With no pad and no source audio, the video goes straight to outputPath.
                    // Otherwise it goes to a temp file that is merged later. The frame rate is
                    // truncated to int, so 29.97 becomes 29.
                    encodeOk = mVideoEncoder.setup(padWidth, padHeight, mBitRate, ((int) (mVideoInfo.vFrameRate)), outputPath);


                } else {
                    tempVideoPath = FileUtils.createVideoTempPath();
                    encodeOk = mVideoEncoder.setup(padWidth, padHeight, mBitRate, ((int) (mVideoInfo.vFrameRate)), tempVideoPath);
                }

                if (!encodeOk) {
                    // Signals with encodeOk false, so startDrawPad returns false.
                    notifySignal();
                    return;
                }
                // Makes the encoder's surface current, so the GL calls that follow on this thread
                // draw into it.
                mVideoEncoder.makeCurrent();
                mSurfaceRenderer = null;
            }
            GLES20.glClearColor(.0f, .0f, .0f, .0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            if (mVideoInfo.vRotateAngle == 90 || mVideoInfo.vRotateAngle == 270) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mainCodecWidth = mVideoInfo.vCodecHeight;
                    mainCodecHeight = mVideoInfo.vCodecWidth;
                } else {
                    mainCodecWidth = mVideoInfo.vCodecWidth;
                    mainCodecHeight = mVideoInfo.vCodecHeight;
                }

            } else {
                mainCodecWidth = mVideoInfo.vCodecWidth;
                mainCodecHeight = mVideoInfo.vCodecHeight;
            }

            // The offset constructor wins; otherwise a FileParameter is used when present, else
            // the path from 0.
            if (startTimeUs > 0) {
                mainVideoLayer = new VideoLayer(context, mediaPath, startTimeUs, mainCodecWidth,
                        mainCodecHeight, padWidth, padHeight, gpuFilter, updateMode);
            } else {
                if (fileParameter != null) {
                    mainVideoLayer = new VideoLayer(context, fileParameter, padWidth, padHeight, gpuFilter, updateMode);
                } else {
                    mainVideoLayer = new VideoLayer(context, mediaPath, 0L, mainCodecWidth, mainCodecHeight, padWidth, padHeight, gpuFilter, updateMode);
                }
            }

            //主视频层,第一次添加变速视频.
            if (timeStretchList != null) {
                // Each edit is given to both the main layer and the main audio source, so sound
                // follows the edited picture.
                for (Object object : timeStretchList) {
                    TimeRange tr = (TimeRange) object;
                    mainVideoLayer.addTimeStretchForExecute(tr.timeRate, tr.startUs, tr.endUs);
                    if (mainAudioSource != null) {
                        mainAudioSource.addTimeStretch(tr.startUs, tr.endUs, tr.timeRate);
                    }
                }
            }
            if (timeFreezeList != null) {
                for (Object object : timeFreezeList) {
                    TimeRange tr = (TimeRange) object;
                    mainVideoLayer.addTimeFreezeForExecute(tr.startUs, tr.endUs);

                    if (mainAudioSource != null) {
                        mainAudioSource.addTimeFreeze(tr.startUs, tr.endUs);
                    }
                }
            }
            if (timeRepeatList != null) {
                for (Object object : timeRepeatList) {
                    TimeRange tr = (TimeRange) object;
                    mainVideoLayer.addTimeRepeatForExecute(tr.startUs, tr.endUs, tr.loopCnt);
                    if (mainAudioSource != null) {
                        mainAudioSource.addTimeRepeat(tr.startUs, tr.endUs, tr.loopCnt);
                    }
                }
            }

            mainVideoLayer.initFilters();

            // 5.0以下的系统,按视频的旋转角度旋转主视频层.
            if ((mVideoInfo.vRotateAngle == 90 || mVideoInfo.vRotateAngle == 270)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // On systems older than Lollipop, a 90 degree source is turned 270 and a 270
                // degree source 90.
                mainVideoLayer.setRotate(360 - mVideoInfo.vRotateAngle);
            }

            if (audioPad != null) {
                // The pad writes its mixed output through the AudioFilter into the temp audio
                // file.
                tempAudioPath = FileUtils.createAudioTempPath();

                AudioFilter adf = new AudioFilter(tempAudioPath);
                audioPad.setAudioFilter(adf);
                audioPad.prepare();
            }

            addLayer(mainVideoLayer);

            if (!isPaused() && mVideoEncoder != null) {
                // If paused now, the loop starts the encoder on the first unpaused pass.
                startEncode();
            }
            running = true;
            encodeOk = true;
            canceled = false;
            // The flags are set first, so the released caller sees encodeOk true and running true.
            notifySignal();

            GlUtils.setViewport(padWidth, padHeight);
            GlUtils.setupGlState();
            LayerShader.init();

            lastTimeUs = 0;

            // Ends when the main layer's decode ends or when running is cleared by cancel, release
            // or an encoder error.
            while (!mainVideoLayer.isDecodeEnded() && running) {

                //暂停时不渲染
                if (isPaused()) {

                } else {
                    //编码器没有开始时,开始编码.
                    if (mVideoEncoder != null && !mVideoEncoder.isStarted()) {
                        startEncode();
                    }

                    //让所有的VideoLayer尽量解码.
                    for (Layer layer : layers) {
                        if (layer instanceof VideoLayer) {
                            VideoLayer v = (VideoLayer) layer;
                            // The body is empty, so the call itself does the work; it repeats
                            // until canDecodeMore returns false.
                            while (v.canDecodeMore()) {

                            }
                        }
                    }

                    /**
                     * 取主视频的解码时间戳,并刷新MV和Gif图层.
                     */
                    for (Layer layer : layers) {
                        if (layer instanceof VideoLayer) {
                            VideoLayer v = (VideoLayer) layer;
                            long time = v.getDecodeTimeUs();
                            // A negative time means the layer produced no frame; only the main
                            // layer's time drives ptsUs.
                            if (time >= 0) {
                                if (v == mainVideoLayer) {
                                    ptsUs = time;
                                    mainVideoReady = true;
                                }
                            }

                        }
                        if (layer instanceof MVLayer) {
                            MVLayer mv = (MVLayer) layer;
                            mv.updatePlayback();
                        }

                        if (layer instanceof GifLayer) {
                            GifLayer gif = (GifLayer) layer;
                            gif.advanceFrame();
                        }
                    }

                    /**
                     * 这里判断 如果主VideoLayer解码完成,则更新纹理,开始渲染.<br>
                     */
                    if (mainVideoReady) {
                        boolean isReady = false;
                        if (mainVideoLayer != null) {
                            isReady = mainVideoLayer.isLayerReady();
                            mainVideoLayer.updateFrameIfNeeded();
                        }
                        if (isReady) {
                            for (Layer layer : layers) {
                                if (layer == mainVideoLayer) {
                                    continue;
                                }
                                // Other video layers only refresh their textures; the main layer
                                // is never held back waiting for them.
                                if (layer instanceof VideoLayer) {
                                    VideoLayer video = (VideoLayer) layer;
                                    video.isLayerReady();
                                    video.updateFrameIfNeeded();
                                }
                                if (layer instanceof CanvasLayer) {
                                    CanvasLayer cl = (CanvasLayer) layer;
                                    cl.drawContent();
                                }
                            }
                            //当时间戳有效,且所有的layer都准备好了,则绘制一次!!!
                            renderFrame();
                            if (mVideoEncoder != null) {
                                // A return of -2 counts as an encoder failure: the error is
                                // reported and the run marked canceled, so the loop exits at its
                                // next check.
                                long time = mVideoEncoder.drainOutput(mainVideoLayer.isDecodeEnded());
                                if (time == -2L) {
                                    sendProgress(PROCESS_ERROR);
                                    running = false;
                                    canceled = true;
                                }
                                if (time > 0) {
                                    lastTimeUs = time;
                                }
                            }
                            mainVideoReady = false;
                        } else {
                            if (mVideoEncoder != null) {
                                // Encoder output is still drained when no frame is drawn.
                                mVideoEncoder.drainOutput(mainVideoLayer.isDecodeEnded());
                            }
                        }
                    } else {
                        if (mVideoEncoder != null) {
                            mVideoEncoder.drainOutput(mainVideoLayer.isDecodeEnded());
                        }
                    }
                }

                // Runs on every pass, paused or not, so queued layer edits still take effect
                // during a pause.
                runLayers();
                this.applyPendingLayers();
            }
            LayerShader.release();
            if (mVideoEncoder != null) {
                // finish may return a later timestamp than the loop saw; it becomes the trim
                // length.
                long time = mVideoEncoder.finish();
                if (time > 0) {
                    lastTimeUs = time;
                }
            }
            releaseLayers();//释放所有的layer
            if (mVideoEncoder != null) {
                mVideoEncoder.release();
                mVideoEncoder = null;
            }

            if (mSurfaceRenderer != null) {
                mSurfaceRenderer.release();
                mSurfaceRenderer = null;
            }

            if (audioPad != null && mainAudioSource != null) {

                // A canceled or render-only run throws the mixed audio away instead of merging it.
                if (canceled || disableEncode) {
                    audioPad.release();
                    audioPad = null;

                } else {
                    // Called before the temp audio file is used as input.
                    audioPad.joinSampleEnd();

                    // 把编码的视频和音频合并到输出路径.
                    List<String> cmdList = new ArrayList<String>();
                    cmdList.add("-i");
                    cmdList.add(tempVideoPath);
                    cmdList.add("-i");
                    cmdList.add(tempAudioPath);

                    // Trims to the last encoded video time when it is over one second: lastTimeUs
                    // 8,400,000 gives "-t 8.4". Shorter or unknown times keep the full length.
                    if (lastTimeUs > 0) {
                        float lastTime = lastTimeUs / 1000000f;
                        if (lastTime > 1) {
                            cmdList.add("-t");
                            cmdList.add(String.valueOf(lastTime));
                        }
                    }

                    cmdList.add("-vcodec");
                    cmdList.add("copy");
                    cmdList.add("-acodec");
                    cmdList.add("copy");
                    cmdList.add("-y");
                    cmdList.add(outputPath);
                    String[] commands = new String[cmdList.size()];
                    for (int i = 0; i < cmdList.size(); i++)
                        commands[i] = cmdList.get(i);
                    BoxVideoEditor editor = new BoxVideoEditor();
                    editor.executeVideoEditor(commands);
                }
            }

            // No pad but source audio: the source's audio is copied next to the encoded temp
            // video.
            if (audioPad == null && mVideoInfo.isHaveAudio() && !canceled && !disableEncode) {
                muxAudioVideo(tempVideoPath, mediaPath, outputPath);
            }

            if (audioPad != null) {
                audioPad.release();
                audioPad = null;
            }
            running = false;
            //没有取消时,发出结束的消息.
            if (!canceled) {
                // Sent only when the run ended without cancel, release or encoder error.
                sendCompletedMessage();
            }
            // Releases any caller waiting in cancel, stop or release; canceled is reset after that
            // for the next run.
            notifySignal();
            canceled = false;
        } catch (Exception e) {
            Log.e(TAG, "DrawPad run is error!!!");

            // Exceptions from both setup and the loop end here. Everything is released, and
            // abortRun reports the error and wakes any waiter.
            LayerShader.release();
            releaseLayers();

            if (mVideoEncoder != null) {
                mVideoEncoder.release();
                mVideoEncoder = null;
            }

            if (mSurfaceRenderer != null) {
                mSurfaceRenderer.release();
                mSurfaceRenderer = null;
            }

            if (audioPad != null) {
                audioPad.release();
                audioPad = null;
            }
            running = false;
            e.printStackTrace();
            abortRun();
        }
    }

    /**
     * 按当前时间戳渲染所有的layer一次,并交给编码器.
     */
    private void renderFrame() {

        // While record is paused, the frame is neither drawn nor counted.
        if (recordPaused) {
            return;
        }

        long timeUs = 0;
        if (useDecodeTime) {
            // The frame clock may drop this frame based on ptsUs, in which case frameIndex does
            // not advance.
            if (!frameClock.shouldDrawFrame(ptsUs)) {
                return;
            }
        }

        if (useDecodeTime) {
            timeUs = ptsUs;
        } else {
            long frame = frameIndex;
            if (mFrameRate != 0.0f) {
                // Frame-count timing: frame 50 at 25 fps gives 50 × 1,000,000 / 25 = 2,000,000 µs.
                // A zero rate falls back to 25 fps.
                timeUs = (long) (frame * 1000000L / mFrameRate);
            } else {
                timeUs = (frame * 1000000L) / 25L;
            }
        }
        ++frameIndex;

        //确保所有的layer,时间戳是一样的.
        for (Layer layer : layers) {
            // Every layer gets the same timestamp, so animations and overlays line up with the
            // main frame.
            layer.setTimestamp(timeUs);
        }

        notifyThreadProgress(timeUs);
        sendRunTime(timeUs);

        //统一设置离屏渲染的图像的环境.
        LayerShader.buildLayer(0, 0, 0, 0);

        synchronized (this) {
            if (mVideoEncoder != null) {
                for (Layer layer : layers) {
                    layer.runAnimations();
                    layer.updateContent();
                }
            }
        }
        LayerShader.destoryLayer();
        if (mVideoEncoder != null) {
            // timeUs becomes the encoded frame's presentation time.
            mVideoEncoder.encodeFrame(timeUs);
        }
        // Also handed to the out-frame path, which startDrawPad enables and stop or cancel
        // disables.
        renderOutFrame(timeUs);
    }

}
