/*
 * Renders a fixed set of layers (an optional main video, MV layers built from an alpha video and
 * an RGB video, Lottie animations and bitmaps) on a worker thread into an encoded video, and muxes
 * in audio when a source with sound is known. Layers and settings must be added before
 * startDrawPad, which starts run() and blocks on a lock/flag handshake until setup succeeds or
 * fails. run() derives size, bitrate and frame rate, then draws and encodes frames until a timed
 * layer ends or a stop request clears running. It then releases everything and, with audio, copies
 * the audio stream into the final file. Release and cancel clear running and wait on the same
 * handshake until run() has finished its cleanup.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 在线程里使用合成(区别于工具类使用,此类使用了 pad 系列基类!!!)
 * 
 * 支持加入MV图层, AE图层和Bitmap图层, 支持同时加入多个.
 * 
 * 可以在构造时传入一个视频作为主图层.
 * 
 */
public class DrawPadAERunnable extends DrawPad implements Runnable {

    /**
     * Layers visited in this order every frame; filled only while not running, by the constructor
     * and the add methods.
     */
    private ArrayList<Layer> layerList;
    private String outputPath;
    private String tempOutputPath;

    /**
     * lock and frameReady form a one-shot handshake: a caller clears frameReady, then blocks in
     * awaitFrame until the render thread calls signalFrame.
     */
    private final Object lock = new Object(); // 同步用
    private volatile boolean frameReady = false;
    /**
     * Result returned by startDrawPad; true only after the encoder was set up and GL state
     * initialized.
     */
    private boolean encoderReady = false;
    /**
     * Set true by run() once setup is done; clearing it from another thread makes the render loop
     * break at its next check.
     */
    private boolean running = false;
    /**
     * When true at the end of run(), the audio mux is skipped and both the temporary and the
     * output files are deleted.
     */
    private boolean cancelled = false; // 不进行音频的合成了.


    /**
     * Media file whose audio stream is muxed into the output: the main video if it has audio, else
     * the first MV alpha video with audio.
     */
    private String audioSourcePath;
    private VideoEncoder encoder;

    /**
     * Output size; 0 means not yet known, in which case run() takes it from the layers.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Zero or less means run() derives it.
     */
    private int encodeBitrate = 0;
    /**
     * Counter for the synthetic timestamp used when no layer supplied a pts.
     */
    private long frameCount=0; // 当前的frame数;
    private int frameRate = 0;
    private boolean hasMVLayer = false;
    private boolean hasAELayer = false;
    private VideoSourceLayer mainLayer;
    /**
     * -1 means not yet computed; getDuration fills each once from the first matching layer.
     */
    private long mvDurationCache = -1;
    private long aeDurationCache = -1;


    /**
     * Output-only constructor: size, frame rate and bitrate are derived in run() from the layers
     * added later.
     */
    public DrawPadAERunnable(Context context, String path) {
        super(context);
        outputPath = path;

        layerList = new ArrayList<>();
    }

    public DrawPadAERunnable(Context context, String sourcePath, String path) {
        super(context);
        outputPath = path;
        layerList = new ArrayList<>();

        // If probing fails, no main layer is created and width and height stay 0, so run() must
        // find the size from MV or Lottie layers.
        MediaProbe mediaInfo = new MediaProbe(sourcePath);
        if (mediaInfo.prepare()) {
            width = mediaInfo.info.getWidth();
            height = mediaInfo.info.getHeight();
            // The main layer is created at the source's own width and height, which become the
            // output size.
            mainLayer= new VideoSourceLayer(mediaInfo,width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
            layerList.add(mainLayer);
            
            if (mediaInfo.info.isHaveAudio()) {
                audioSourcePath = sourcePath;
            }
        }
    }

  
    /**
     * True as soon as any one timed source is done: the main video's decoder ended, any MV layer
     * finished decoding, or any Lottie animation ended. For example, with a 10 s main video and a
     * 4 s MV layer, rendering stops after about 4 s. Bitmap layers never affect the result.
     */
    private boolean isRenderEnded() {
        boolean allReady = false;
        if(mainLayer!=null){
            allReady= mainLayer.isDecodeEnded();
        }

        for (Layer layer : layerList) {
            // For MV layers this if/else is the same as OR-ing in isFinishedDecoding, since false
            // is only assigned when allReady was already false.
            if (layer instanceof DualMediaLayer) {
                if (allReady
                        || ((DualMediaLayer) layer).isFinishedDecoding()) {
                    allReady = true;
                } else {
                    allReady = false;
                }
            }
            if (layer instanceof LottieLayer) {
                allReady = allReady || ((LottieLayer) layer).isAnimationEnded();
            }
        }
        return allReady;

    }

    // Wait for frame
    private void awaitFrame() {

        // The caller clears the flag before it starts or stops the render thread, so an earlier
        // signal cannot release this wait and one arriving before wait() is still seen.
        synchronized (lock) {
            // Loops so that a spurious wakeup or an interrupt re-checks the flag instead of
            // returning early.
            while (!frameReady) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // Interrupted
                }
            }
        }
    }

    // Wake up the waiting thread.
    private void signalFrame() {
        // Setting the flag under the lock before notify means a waiter that has not yet reached
        // wait() still sees it.
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }
    }

    
    /**
     * Render thread body. Every exit path calls signalFrame, so the caller blocked in
     * startDrawPad, releaseDrawPad or cancelDrawPad wakes up.
     */
    @Override
    public void run() {
        // With no layers there is nothing to size or draw, so start fails.
        if (layerList.size() == 0) {
            encoderReady = false;
            signalFrame();

        } else {

            // Size scan: the last DualMediaLayer or LottieLayer in the list sets the size, and an
            // UnsizedLayer resets it to 0 so that only a sized layer after it can restore it. For
            // example, a 720x1280 MV layer followed by a 500x500 Lottie layer gives 500x500.
            if (width == 0 || height == 0) {
                for (Layer layer : layerList) {
                    if (layer instanceof DualMediaLayer) {
                        width = ((DualMediaLayer) layer).width;
                        height = ((DualMediaLayer) layer).height;
                    }
                    if(layer instanceof LottieLayer){
                        width = ((LottieLayer) layer).width;
                        height = ((LottieLayer) layer).height;
                    }
                    if (layer instanceof UnsizedLayer) {
                        width=0;height=0;
                    }
                }
            }

            if (width > 0 && height > 0) {
                 for (Layer layer : layerList) {
                     // Every layer is resized to the pad, so all of them draw at the full output
                     // size.
                     layer.setSize(width,height);
                 }
                try {
                    cancelled = false;//开始初始化
                    
                    super.setPadSize(width, height);

                    // A caller-set bitrate is kept; otherwise it is 1.5 times the main video's
                    // bitrate, e.g. 2,000,000 becomes 3,000,000.
                    if (encodeBitrate <= 0) {
                        if(mainLayer!=null){
                            encodeBitrate = (int) (mainLayer.probe.info.vBitRate * 1.50f);
                        }
                    }
                    encoder = new VideoEncoder();
                    encoder.prepare();

                    int rate = encodeBitrate; //编码码率

                    // The rate actually used: with a main layer it is always 1.5 times the source
                    // bitrate, so setEncodeBitrate only matters when there is no main layer.
                    if (mainLayer != null) {
                        rate = (int) (mainLayer.probe.info.vBitRate * 1.50f);
                        
                        // A frame rate from setFrateRate wins over the source's, which is
                        // truncated to an int, e.g. 29.97 becomes 29.
                        if (frameRate == 0) {
                            frameRate = (int) mainLayer.probe.info.vFrameRate;
                        }
                    } else if (hasAELayer) {
                        for (Layer layer : layerList) {
                            if (layer instanceof LottieLayer) {
                                frameRate = (int)(((LottieLayer)layer).animation.getComposition().getFrameRate()+.5f);
                                break;
                            }
                        }
                    }

                    if (frameRate == 0) {
                        Log.w("DrawPadAERunnable", "enc frame rate is 0; setting to 25");
                        frameRate = 25;
                    }

                    // With no rate from the source or the caller, GlUtils.computeBitrate derives
                    // one from the pixel count.
                    if (rate == 0) {
                        rate = GlUtils.computeBitrate(width * height, rate);
                    }
                    
                    // With audio to add, the video is first encoded to a temporary file, and only
                    // the mux writes outputPath.
                    tempOutputPath = outputPath;
                    if (this.audioSourcePath != null) {
                        tempOutputPath = FileUtils.createVideoTempPath();
                    }

                    encoderReady = encoder.setup(width, height, rate,frameRate, tempOutputPath);

                    // On failure startDrawPad returns false and running stays false.
                    if (!encoderReady) {
                        encoder.release();
                        signalFrame();
                    } else {
                        encoder.startEncoding();

                        // Clears to transparent black before any layer draws.
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                        GlUtils.setViewport(width, height);
                        GlUtils.makeEglCurrent();
                        
                        // Shaders, the first encoder frame and every layer's filters are created
                        // after makeEglCurrent, on this thread, where they are later used.
                        LayerShader.init();
                        encoder.startFrame();

                        for (Layer layer : layerList) {
                            layer.initFilters();
                        }
                        // Both flags are set before signalFrame so the waiting startDrawPad reads
                        // true.
                        running = true;
                        encoderReady = true;
                        signalFrame();
                        long pts = 0;
                        

                        /**
                         * 循环执行每一个图层的 runAnimation..
                         * 执行来updateContent 
                         */
                        while (!isRenderEnded()) {

                            // A release or cancel clears running; breaking here skips drawing but
                            // still runs the cleanup after the loop.
                            if (!running) {
                                break;
                            }
                            if (!isRenderEnded()) {

                                LayerShader.buildLayer(0f, 0f, 0f, 0f); //初始化构建图层Shader.
                                pts = 0;
                                // Each frame visits layers in list order; pts ends as the current
                                // pts of the last MV layer, or 0 if there is none.
                                for (Layer layer : layerList) {
                                    
                                    if(layer instanceof DualMediaLayer){
                                        pts=((DualMediaLayer)layer).getCurrentPts();
                                    }
                                    layer.runAnimations();
                                    layer.updateContent();
                                }
                                LayerShader.destoryLayer();// 销毁绘制适配器

                                // If drawing this frame ended a source, the frame is not encoded.
                                if (!isRenderEnded()) {
                                    // Timestamp priority: the main video's next timestamp, then
                                    // the MV layer's pts, then the Lottie progress time, then the
                                    // synthetic clock below.
                                    if(mainLayer!=null){
                                        pts = mainLayer.probe.nextTimestampUs();
                                    }else if(pts==0&&hasAELayer){
                                        LottieLayer aeLayer=null;
                                        for (Layer layer : layerList) {
                                            if (layer instanceof LottieLayer) {
                                                aeLayer =(LottieLayer)layer;
                                                break;
                                            }
                                        }
                                        if(aeLayer!=null){
                                            // For example, progress 0.5 of a 4000 ms animation at
                                            // speed 1 gives 0.5 * 4000 * 1 * 1000 = 2,000,000 us.
                                            float timeScale = aeLayer.animation.getSpeed();
                                            // The time of the frame drawn (progress of the
                                            // duration in ms), scaled by 1000 to microseconds.
                                            pts=(long)(aeLayer.animation.getProgress() * aeLayer.animation.getDuration() *timeScale* 1000.0f);
                                        }
                                    }
                                    // Synthetic clock used when nothing else gave a pts: frame n
                                    // is at n*1,000,000/frameRate microseconds, e.g. frame 3 at 25
                                    // fps is 120,000. frameCount advances only in this branch.
                                    if(pts==0){
                                   if(frameRate<=0){
                                        pts = frameCount * 1000000 / 25; //anmation播放结束了，还有mediacodec的最后的帧没有执行。
                                    }else{   
                                        pts = frameCount * 1000000 / frameRate; //anmation播放结束了，还有mediacodec的最后的帧没有执行。
                                     }
                                        frameCount++;
                                     }
                                    
                                    // The value encodeFrame returns is what gets reported through
                                    // sendRunTime.
                                    sendRunTime(encoder.encodeFrame(pts));
                                }

                            }

                            // 取出编码后的数据:
                            if (encoder.drainOutput(isRenderEnded()) == -2L) {
                                // A drain result of -2 ends the loop and reports the error
                                // ERROR_GPU_RENDER.
                                sendProgress(ERROR_GPU_RENDER);// 在这里结束掉.
                                running = false;
                            }

                        }

                        // Cleanup runs on both a normal end and a stop request: encoder first,
                        // then layers, then the main-layer reference, so getMainVideoLayer returns
                        // null afterwards.
                        encoder.stop();
                        if (encoder != null) {
                            encoder.release();
                            encoder = null;
                        }
                        for (Layer layer : layerList) {
                            layer.release();
                        }
                        
                        mainLayer=null;

                        // The audio stream of input 0 and the video stream of input 1 are copied
                        // without re-encoding into outputPath, overwriting it; the aac_adtstoasc
                        // bitstream filter converts ADTS-framed AAC for the output container.
                        if (this.audioSourcePath != null && !cancelled) {
                           //用FFmpeg执行快速的合并合成.
                            List<String> cmdList = new ArrayList<>();
                            cmdList.add("-i");
                            cmdList.add(this.audioSourcePath);
                            cmdList.add("-i");
                            cmdList.add(tempOutputPath);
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
                            cmdList.add(outputPath);
                            String[] command = new String[cmdList.size()];
                            for (int i = 0; i < cmdList.size(); i++) {
                                command[i] = cmdList.get(i);
                            }
                            // A failed mux is an error, handled below as a cancelled run.
                            if (new BoxVideoEditor().executeVideoEditor(command) != 0) {
                                sendProgress(ERROR_EXECUTE);
                                cancelled = true;
                            }
                            // The temporary video is deleted after every mux attempt, successful
                            // or not.
                            FileUtils.deleteFile(tempOutputPath);
                        }

                        // Without audio, tempOutputPath equals outputPath, so a cancel deletes the
                        // encoded output itself.
                        if (cancelled) {
                            /**
                             * 如果是取消了合成,则要删除
                             */
                            FileUtils.deleteFile(tempOutputPath);
                            FileUtils.deleteFile(outputPath);
                        } else {
                            sendCompletedMessage();
                        }

                        running = false;
                        // 不过运行的流程走完,则同样设置running成false.

                        signalFrame();

                    }
                } catch (Exception ex) {
                    // On error, ERROR_EXECUTE is sent and GL and encoder resources are
                    // released.
                    Log.e("DrawPadAERunnable", "DrawPad run is error!!!");
                    sendProgress(ERROR_EXECUTE);// 这里直接退出.

                    LayerShader.release();
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    for (Layer layer : layerList) {
                        layer.release();
                    }
                    running = false;
                    encoderReady = false;
                    signalFrame();

                    ex.printStackTrace();
                }
            } else {
                // No usable size: start fails without creating an encoder.
                encoderReady = false;
                signalFrame();
            }

        }
    }

    /**
     * 开始进行合成
     * 
     * @return true,成功,false失败.
     */
    @Override
    public boolean startDrawPad() {
        // Blocks the caller until run() signals. Returns false without starting if there is no
        // output path; if already running, it returns the current encoderReady without starting a
        // second thread.
        if (outputPath == null) {
            return false;
        }
        if (!running) {
            // Cleared before the thread starts so only this run's signal releases the wait.
            frameReady = false;
            new Thread(this).start();
            awaitFrame();
        }
        return encoderReady;
    }

    /**
     * 停止合成操作
     */
    @Override
    public void stopDrawPad() {
        // Same as releaseDrawPad: the output file is kept and, with audio, muxed.
        releaseDrawPad();
    }

    /**
     * 释放合成操作. 与cancel不同的地方是: 此方法不清理掉本地的文件.
     */
    @Override
    public void releaseDrawPad() {
        // Clearing running makes the loop break. The wait returns only after run() has released
        // everything and, with audio, finished the mux, so this call can block that long.
        if (running) {
            frameReady = false;
            running = false;
            awaitFrame();
        }
        running = false;

    }

    /**
     * 释放合成操作, 并清理掉本地的文件. 与release不同的地方是: 此方法清理掉本地的文件
     */
    public void cancelDrawPad() {
        // Like releaseDrawPad, but cancelled is set before waking the loop, so run() skips the mux
        // and deletes the temporary and output files.
        if (running) {
            frameReady = false;
            running = false;
            cancelled = true;
            awaitFrame();
        }
        running = false;

    }
    /**
     * 释放合成操作.与releaseDrawPad()相同
     */
    @Override
    public void release() {
        // Same sequence as releaseDrawPad.
        if (running) {
            frameReady = false;
            running = false;
            awaitFrame();
        }
        running = false;
    }

    /**
     * 是否正在合成中
     * 
     * @return true,是 false,不是 回调期间,值不是实时刷新
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * 设置编码码率
     * 
     * @param bitrate 编码码率
     */
    public void setEncodeBitrate(int bitrate) {
        // Only takes effect without a main video layer, and only if set before startDrawPad.
        encodeBitrate = bitrate;
    }

   /**
    * 设置编解码的帧率(如果加AE图层,要和AE的帧率一致)
    * @param frameRate 帧率
    */
    public void setFrateRate(int frameRate) {
        // 0 lets run() choose. With a Lottie layer and no main video, run() replaces it with the
        // composition's rate.
        this.frameRate = frameRate;
    }

    /**
     * 添加一个MV图层, 支持同时加入多个MV图层;
     * 
     * @param alphaPath MV文件的alpha通道路径
     * @param rgbPath MV文件的rgb路径
     */
    public void addMVLayer(String alphaPath, String rgbPath) {
        // Both videos must probe successfully and the pad must not be running; otherwise the call
        // does nothing.
        BoxMediaInfo info1 = new BoxMediaInfo(alphaPath, false);
        BoxMediaInfo info2 = new BoxMediaInfo(rgbPath, false);
        if (info1.prepare() && info2.prepare()) {
            if (!running) {
                DualMediaLayer layer = new DualMediaLayer(info1, info2);
                layerList.add(layer);
                hasMVLayer = true;
                
                // The first audio source wins, so a main video with audio, set in the constructor,
                // keeps priority.
                if (info1.isHaveAudio() && audioSourcePath==null) {
                    audioSourcePath = alphaPath;
                }
            }
        }
    }

    /**
     * 添加一个AE图层,建议编解码时的帧率, 与AE保持一致.
     * 
     * 
     * @param animationView AE动画对象
     */
    public void addAELottieLayer(LottieAnimationView animationView) {
        // Ignored while running or when the view has no composition. The layer takes the
        // composition's bounds as its size, which run() may adopt as the output size.
        if (!running) {
            if(animationView!=null&&animationView.getComposition()!=null) {
                LottieLayer layer = new LottieLayer(animationView,
                        animationView.getComposition().getBounds().width(), animationView.getComposition().getBounds().height());
                hasAELayer = true;
                layerList.add(layer);
            }
        }
    }

    /**
     * 添加一个Bitmap图层,返回BitmapLayer
     * 
     * @param bmap 源bitmap
     * @return BitmapLayer
     */
    public BitmapLayer addBitmapLayer(Bitmap bmap) {
        BitmapLayer bitmapLayer = null;

        // Zero-size or null bitmaps are rejected and null is returned. Like the other layers, it
        // is only accepted before start.
        if (!running && bmap != null && bmap.getWidth() > 0 && bmap.getHeight() > 0) {

            bitmapLayer = new BitmapLayer(bmap);
            layerList.add(bitmapLayer);
        }
        return bitmapLayer;
    }

    /**
     * 获得总时长.
     * 
     * @return 总时长
     */
    public long getDuration() {
        // Result is in microseconds. Main video: vDuration seconds times 1,000,000, e.g. 10.5 s
        // gives 10,500,000. Otherwise it is the first MV layer's duration, or the first Lottie
        // duration in ms times 1000; it is 1000 if none apply.
        long duration= 1000;//默认值
        if(mainLayer!=null){
            duration=(long) (mainLayer.probe.info.vDuration*1000000);
        }else if(hasMVLayer){
            // Looked up once and cached, since layers only change before start.
            if(mvDurationCache==-1){
                for (Layer layer : layerList) {
                    if(layer instanceof DualMediaLayer){
                        mvDurationCache=((DualMediaLayer) layer).getDurationUs();
                        break;
                    }
                }
            }
            duration=mvDurationCache;
        }else if(hasAELayer){
            if(aeDurationCache==-1){
                for (Layer layer : layerList) {
                    if( layer instanceof LottieLayer){
                        aeDurationCache=((LottieLayer)layer).animation.getDuration()*1000L;
                        break;
                    }
                }
            }
            duration = aeDurationCache;
        }
        return duration;
    }

    /**
     * Null when built without a source, when probing failed, or once run() has finished.
     */
    public VideoSourceLayer getMainVideoLayer() {
        return mainLayer;
    }

}
