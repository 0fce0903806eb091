/*
 * Runs a live compositing pad on its own thread that encodes the layers it holds into a video
 * file, while other threads add, remove, reorder or refilter layers at any time. Calls from
 * outside the render thread only record requests in queues or single slots under separate locks.
 * The render loop applies those requests between frames in applyPendingChanges, so GL work stays
 * on the thread that made the context current. Each frame the loop settles video decoding, picks a
 * timestamp by the update mode, draws every layer, encodes the frame and drains the encoder. Start
 * and stop use a flag/lock handshake so the caller blocks until the thread has set up or finished.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 可以支持加入 MVlayer,gifLayer和VideoLayer 
 * 就是MV文件和GIF文件,以及视频文件都可以同时加入一个合成器. 
 */
public class DrawPadAllExecute extends DrawPad implements Runnable {
    private static final String TAG = LanSoEditorBox.LOG_TAG;

    /**
     * Layers created off the render thread, waiting to be initialized and attached by
     * applyPendingChanges; the list object is also the lock for them.
     */
    private ArrayList<Layer> addedLayers;
    /**
     * Layers waiting to be detached and released; its monitor also guards clearPending.
     */
    private ArrayList<Layer> removedLayers;

    private final String outputPath; //合成输出的文件

    /**
     * Guards positionChange, bringToBackLayer and bringToFrontLayer.
     */
    private Object layerLock = new Object(); //同步用

    private final Object frameLock = new Object(); //同步用.
    /**
     * One-shot flag for the start/stop handshake: cleared by the caller, set by signalFrame on the
     * render thread.
     */
    private volatile boolean frameSignal = false;

    private VideoEncoder encoder;

    
    private int encodeBitrate=0; // 编码码率

    /**
     * Used both to set up the encoder and to derive AUTO_FLUSH timestamps.
     */
    private int frameRate=25; //帧率.

    /**
     * Result returned by startDrawPad.
     */
    private boolean encoderStarted = false;
    /**
     * Set at the start of run(); the add methods compare against it to decide between attaching
     * directly and queuing.
     */
    private Thread renderThread;

    private boolean clearPending;               // 是否需要清空Layer.
    private Layer bringToBackLayer = null;      // 需要把某个图层放到后面.
    private Layer bringToFrontLayer = null;     // 需要把某个图层放到最前面.
    /**
     * Holds only one pending reorder; further requests are dropped until it is applied.
     */
    private LayerPositionChange positionChange = null;// 需要把某两个图层交换位置.

    /**
     * Guards the pending-filter fields below, which describe at most one pending filter change.
     */
    private Object filterLock        = new Object();
    private int pendingFilterMode   = 0;   // 挂起的滤镜模式 0不需要处理滤镜 1切换到指定的滤镜 2切换到指定的滤镜链表
    private Layer filterTarget     = null;  // 所操作的layer
    private GPUImageFilter filterEffect   = null;  // 选择模式1下 所设置的滤镜
    private ArrayList filterList  = null;  // 选择模式2下 所设置的滤镜列表

    private boolean running    = false;

    /**
     * Passed to every new layer and decides how run() chooses timestamps.
     */
    private DrawPadUpdateMode updateMode  = DrawPadUpdateMode.AUTO_FLUSH;
    
    /**
     * AUTO_FLUSH frame counter, and the timestamp given to layers and the encoder for the current
     * frame.
     */
    private long frameIndex=0;
    private long presentationTimeUs=0;

    /**
     * frameRate is fps until setUpdateMode changes it.
     */
    public DrawPadAllExecute(Context context, int w, int h, int fps, int bitrate,String path) {
        // The pad size goes to the base class; run() may align it and recompute the bitrate before
        // setting up the encoder.
        super(context, w, h);
        new FrameClock(TAG);

        addedLayers  = new ArrayList<>();
        removedLayers= new ArrayList<>();

        encodeBitrate=bitrate;
        frameRate=fps;

        outputPath = path;
    }


    /**
     * True only for the thread executing run().
     */
    private boolean isRenderThread(){
        return ( Thread.currentThread()==renderThread);
    }

    /**
     * Render thread body. Every path ends in signalFrame, so a caller blocked in startDrawPad or
     * releaseDrawPad resumes.
     */
    @Override
    public void run() {
        if (outputPath ==null) {
            Log.e(TAG,"path is null! error");
            encoderStarted = false;
            signalFrame();
            return;
        }

        try{
        // Base-class flags decide whether the size is aligned with GlUtils.alignSize and whether
        // the bitrate is recomputed from the pixel count.
        if (checkPadSize) {
            padWidth = GlUtils.alignSize(padWidth);
            padHeight = GlUtils.alignSize(padHeight);
        }

        renderThread = Thread.currentThread();
        // A bitrate of 0 is always replaced by GlUtils.computeBitrate(width * height, 0).
        if (checkBitRate || encodeBitrate == 0) {
            encodeBitrate = GlUtils.computeBitrate(padWidth * padHeight,encodeBitrate);
        }

        encoder = new VideoEncoder();
        encoder.prepare();

        encoderStarted = encoder.setup(padWidth, padHeight, encodeBitrate,frameRate,outputPath);
        // On failure startDrawPad returns false.
        if (!encoderStarted) {
            signalFrame();
            return;
        }

        encoder.startEncoding();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // When paused, the first frame is started later, in the loop, once drawing resumes.
        if (!isPaused()) {
        	if(encoder!=null){
        	    encoder.startFrame(); // 表示开始进行encoder.
        	}
        }
        running = true;
        encoderStarted    = true;

        // startDrawPad returns here while viewport, EGL and shader setup below are still pending;
        // anything added meanwhile is queued and attached in the loop.
        signalFrame();// Padding thread can return
        GlUtils.setViewport(padWidth, padHeight);
        GlUtils.makeEglCurrent();
        
        LayerShader.init();
        while (running) {
            // Paused or empty pad: no frame is drawn or encoded, but the pending changes below are
            // still applied, which is how the first layers get attached.
            if (isPaused()||layers.size()<=0) {
                    GlUtils.sleep(2);         // 如果没有图层或者没有动画的话则只等待一下即可
                    countFrame();
            } else {
                // Starts an encoder frame if none is pending, e.g. after a pause.
                if(encoder!=null&&!encoder.isFrameAvailable()){
                    encoder.startFrame();
                }
                // Spins on each video layer until canDecodeMore returns false, so decoding is
                // settled before timestamps are read.
                for(Layer layer : layers){
                    if(layer instanceof VideoLayer){
                        VideoLayer vLayer=(VideoLayer)layer;
                        while(vLayer.canDecodeMore()){}
                    }
                }

                // In ALL_VIDEO_READY mode the timestamp comes from the video layers' decode times,
                // the last video layer in the list winning; each layer reporting -1 adds 40,000
                // us, one frame at 25 fps.
                for(Layer layer : layers){ //帧刷新类型的图层,在这里处理.
                    if(layer instanceof VideoLayer){
                        VideoLayer videoLayer=(VideoLayer)layer;
                        long decodePts = videoLayer.getDecodeTimeUs();
                        if(this.updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
                            if(decodePts==-1){
                                presentationTimeUs+=40 * 1000;
                            }else{
                              presentationTimeUs=decodePts;
                            }   
                        }
                    }
                    if (layer instanceof MVLayer){
                        ((MVLayer)layer).updatePlayback();
                    }
                    if(layer instanceof GifLayer){
                        ((GifLayer)layer).advanceFrame();
                    }
                }

                // AUTO_FLUSH counts the frame first, so the first frame is at 1,000,000 /
                // frameRate, e.g. 33,333 us at 30 fps; a frameRate of 0 falls back to 25.
                if(this.updateMode==DrawPadUpdateMode.AUTO_FLUSH){
                    frameIndex++;
                    presentationTimeUs=(frameRate!=0) ? (frameIndex * 1000000) / frameRate : (frameIndex * 1000000) / 25;
                }

                // Video layers refresh their frame and canvas layers draw only after the timestamp
                // is chosen.
                for(Layer layer : layers){
                    if(layer instanceof VideoLayer){
                        VideoLayer videoLayer=(VideoLayer)layer;
                        videoLayer.isLayerReady();
                        videoLayer.updateFrameIfNeeded();
                    }
                    if(layer instanceof CanvasLayer){//canvas图层在这里绘制.
                        ((CanvasLayer)layer).drawContent();
                    }
                }
                renderFrame();

                if(encoder!=null){
                   // A drain result of -2 stops the loop with the error ERROR_EXECUTE.
                   if (encoder.drainOutput(false) == -2L) {
                      sendProgress(ERROR_EXECUTE);// 在这里结束掉.
                      running = false;
                   }
                }
            }

            // runLayers and the queued changes run on every iteration, paused or not.
            runLayers();// 执行每一个图层的动作

            applyPendingChanges();// 把上面列队到的操作，一个个执行掉.
        }

        // Shutdown order: shader, encoder stop, then all layers including still-queued ones, then
        // the encoder release.
        LayerShader.release();
        if (encoder != null) {
            encoder.stop();
        }
        releaseLayers();
        if (encoder != null) {
            encoder.release();
            encoder=null;
        }

        running    = false;
        
        sendCompletedMessage();
        
        signalFrame();
    } catch (Exception ex) {
        // Any exception stops the pad: resources are released, ERROR_EXECUTE is reported and the
        // waiting caller is woken with encoderStarted false.
        Log.e(TAG, "DrawPad run is error!!!");
        LayerShader.release();
        releaseLayers();

        if (encoder != null) {
            encoder.release();
            encoder=null;
        }
        running = false;
        encoderStarted = false;
        sendProgress(ERROR_EXECUTE);
        signalFrame();

        ex.printStackTrace();
    }
  }    


    private void awaitFrame(){
        // Callers clear the flag before they start or stop the render thread, so an earlier
        // signal does not satisfy this wait and an early one is not lost.
        synchronized (frameLock) {
            // Loops so that interrupts and spurious wakeups re-check the flag.
            while (!frameSignal) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) {}
            }
        }
    }

    private void signalFrame(){
        // Called only from run(), on the render thread.
        synchronized (frameLock) {
            frameSignal = true;
            frameLock.notify();
        }
    }

    /**
     * Runs on the render thread between frames, in this order: clear-all, removals, additions,
     * reorder, then filter change. Each group is applied under the lock its request methods use.
     */
    private void applyPendingChanges() {

        synchronized (removedLayers) {
            // A clear-all also discards removals queued before it.
            if (clearPending) {
                clearLayers();
                removedLayers.clear();
                clearPending    = false;
            }
            int size    = removedLayers.size();
            if (size > 0) {
                // Removals run from last queued to first; each layer is detached, released and
                // dropped from the queue.
                for (int i = size - 1; i >= 0; i--) {
                    Layer layer = removedLayers.get(i);
                    detachLayer(layer);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }
        }
        
        synchronized (addedLayers) {
            int size    = addedLayers.size();
            if (size > 0) {
                // Additions keep queue order; filters are initialized here, on the thread where
                // the EGL context was made current.
                for (int i = 0; i < size; i++) {
                    Layer layer         = addedLayers.get(i);
                    layer.initFilters();
                    addLayer(layer);
                }
                addedLayers.clear();
            }
        }

        synchronized (layerLock) {
            // A swap or position change is applied first, then a move to back, then a move to
            // front.
            if (positionChange != null) {
                moveLayer(positionChange);
                positionChange = null;
            }

            if (bringToBackLayer != null) {
            	bringLayerToBack(bringToBackLayer);
                bringToBackLayer = null;
            }
            if (bringToFrontLayer != null) {
            	bringLayerToFront(bringToFrontLayer);
                bringToFrontLayer = null;
            }
        }

        synchronized (filterLock) {
            // Mode 1 sets one filter and mode 2 a list; the slot is then reset so the change
            // applies only once.
            if (pendingFilterMode > 0 && filterTarget != null) {
                if (pendingFilterMode == 1) {
                	filterTarget.setFilter(filterEffect);
                } else {
                	filterTarget.setFilterList(filterList);
                }
                filterTarget    = null;
                pendingFilterMode = 0;
                filterList  = null;
                filterEffect= null;
            }
        }
    }

    /**
     * Releases queued additions, queued removals and attached layers, each list from last to
     * first, and empties all three.
     */
    private void releaseLayers(){
        if (addedLayers.size() > 0) {
            int size    = addedLayers.size() - 1;
            for (int i = size; i >= 0; i--) {
                Layer layer         = addedLayers.get(i);
                layer.release();
                addedLayers.remove(i);
            }
            addedLayers.clear();
        }
        if (removedLayers.size() > 0) {
            int size    = removedLayers.size() - 1;
            for (int i = size; i >= 0; i--) {
            	Layer layer = removedLayers.get(i);
                layer.release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
            	layers.get(i).release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * Both flags belong to the base class; startDrawPad(true) sets refreshPaused.
     */
    private boolean isPaused() {
        return(recordPaused||refreshPaused);
    }
    
    
    /**
     * Stamps every layer with this frame's timestamp, reports it, draws all layers, encodes the
     * frame, then passes the timestamp to renderOutFrame.
     */
    private void renderFrame() {
        if (!recordPaused) {
        	
        	for(Layer layer : layers){
        		layer.setTimestamp(presentationTimeUs);
        	}
            notifyThreadProgress(presentationTimeUs);
            sendRunTime(presentationTimeUs);//提供给用户

            LayerShader.buildLayer(0f,0f,0f,0f); //初始化构建图层Shader.
            
            // Locks on the pad object itself while layers animate and update.
            synchronized(this){// 下面的过程是:先执行来一个layer的所有java端的动画:animation和图层变换,比如缩放skew,位移等来更新顶点数据.
                if(encoder!=null){
                    for(Layer layer : layers){
                        layer.runAnimations();
                        layer.updateContent();
                    }
                }
            }
            LayerShader.destoryLayer();// 销毁绘制适配器

            if(encoder!=null){
                encoder.encodeFrame(presentationTimeUs);
            }
            renderOutFrame(presentationTimeUs);

        } else{
            Log.w(TAG, "all frames is not available. or check pts is error.");
        }
    }
    
    @Override
    protected final void onDraw() {
        // Mirroring is set just for this pass and reset right after each layer draws.
        for(Layer layer : layers){
        	layer.applyMirror();
        	layer.updateContent();
        	layer.resetMirror();
       }
    }

    /**
     * 开始进行合成
     * @return true,成功,false失败.
     */
    @Override
    public boolean startDrawPad() {
        // Enables output frames before starting, then blocks until run() signals. A second call
        // while running returns the current result without starting a new thread.
        if (!running) {
        	setOutFrameEnabled(true);
        	
            frameSignal =false;
            new Thread(this).start();
            awaitFrame();
        }
        return encoderStarted;
    }

    /**
     * 开始进行合成
     * 此方法只适用于 合并一个视频,并且计算好帧数才使用.
     * @param paused 是否暂停刷新
     * @return true,成功.false,失败
     */
    public boolean startDrawPad(boolean paused) {
        // When paused, run() sets up the encoder but draws nothing until refreshPaused is cleared;
        // queued layer changes are still applied.
        refreshPaused=paused;
        return startDrawPad();
    }


    /**
     * 停止合成操作
     */
    @Override
    public void stopDrawPad() {
    	// Same as releaseDrawPad.
    	releaseDrawPad();
    }
    
    /**
     * 释放合成操作.
     */
    @Override
    public void releaseDrawPad() {
        // Output frames are disabled first. Clearing running ends the loop, and the wait returns
        // after run() has stopped the encoder and released all layers.
        if (running) {
            setOutFrameEnabled(false);
            frameSignal =false;
            running = false;
            awaitFrame();// 异步停止
        }
        drawPadBusy=false;
        running = false;
    }
    
    /**
     * 释放合成操作.
     */
    @Override
    public void release() {
    	// Like releaseDrawPad, but leaves output frames and drawPadBusy untouched.
    	if (running) {
            frameSignal =false;
            running = false;
            awaitFrame();// 异步停止
        }
        running = false;
    }
    
    /**
     * 是否正在合成中
     * @return true,是 false,不是
     * 回调期间,值不是实时刷新
     */
    public boolean isRunning(){
    	return this.running;
    }

    
    /**
     * 设置合成的模式是AUTO_FLUSH 还是加入的图层的最慢刷新率.
     *
     * @param mode       合成的模式
     * @param outPutFps  当mode==DrawPadUpdateMode.AUTO_FLUSH模式时有效.
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int outPutFps) {
        // frameRate changes in every mode. It only affects the encoder if set before startDrawPad,
        // while AUTO_FLUSH timestamps read it every frame; layers take the mode when they are
        // created.
        updateMode = mode;
        frameRate=outPutFps;
    }



    /**
     * 添加一层BitmapLayer
     * @param bitmap   要加入的bitmap
     * @param filter  该图层要设置的滤镜
     * @return BitmapLayer
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, GPUImageFilter filter) {
        // The pattern shared by every add method: on the render thread the layer is initialized
        // and attached at once. From any other thread it is queued and appears from the next
        // applyPendingChanges, after isFrameReady is called on it here.
        BitmapLayer bitmapLayer = new BitmapLayer(bitmap,padWidth,padHeight,filter,updateMode);
        if (this.isRenderThread()) {
            bitmapLayer.initFilters();
            addLayer(bitmapLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(bitmapLayer); // 放到addLayers列队里
            }
            bitmapLayer.isFrameReady();// 首次得到一帧
        }
        return bitmapLayer;
    }

    /**
     * 删除一个图层
     *
     * @param layer
     */
    @Override
    public void removeLayer(Layer layer) {
        // markFinished takes effect immediately; detaching and releasing wait for the render
        // thread. Null is ignored.
        if (layer != null) {
            layer.markFinished();
            synchronized (removedLayers) {
            	removedLayers.add(layer);
            }
        }
    }

    /**
     * 删除所有的图层
     *
     */
    @Override
    public void removeAllLayer() {
        // Only sets a flag; the clear happens on the render thread.
        synchronized (removedLayers) {
        	clearPending = true;
        }
    }

    /**
     * 交换两个层次的位置
     *
     * @param layer1
     * @param layer2
     */
    public void swapTwoLayerPosition(Layer layer1,Layer layer2) {
        // Ignored while another reorder is pending.
        synchronized (layerLock) {
            if (positionChange == null) {
                positionChange = new LayerPositionChange(layer1,layer2);
            }
        }
    }

    /**
     * 改变layer层次的位置
     *
     * @param layer
     * @param pos
     */
    public void changeLayerPosition(Layer layer,int pos) {
        // Same single-slot rule as swapTwoLayerPosition.
        synchronized (layerLock) {
            if (positionChange == null) {
                positionChange = new LayerPositionChange(layer, pos);
            }
        }
    }

    /**
     * 置顶显示
     *
     * @param layer
     */
    public void bringToFront(Layer layer) {
        // A later call before the next frame replaces the earlier layer.
        synchronized (layerLock) {
            bringToFrontLayer = layer;
        }
    }

    /**
     * 置底显示
     *
     * @param layer
     */
    public void bringToBack(Layer layer) {
        // A later call before the next frame replaces the earlier layer.
        synchronized (layerLock) {
            bringToBackLayer = layer;
        }
    }

    /**
     * 添加一个MV类型图层, 支持同时加入多个MV图层;
     * @param alphaVideoPath        MV 文件路径
     * @param rgbVideoPath            MV 的 RGB视频
     *业务流程: 新建mvLayer >> lock上锁 >> 加入layer集合 >> 解锁
     */
    public MVLayer addMVLayer(String alphaVideoPath,String rgbVideoPath) {
    	// Same queue-or-attach pattern as addBitmapLayer; the overload below also passes sync to
    	// the layer.
    	MVLayer mvLayer = new MVLayer(alphaVideoPath, rgbVideoPath,true,false,padWidth,padHeight,updateMode);
        if (this.isRenderThread()) {
            mvLayer.initFilters();
            addLayer(mvLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(mvLayer); // 放到addLayers列队里
            }
            mvLayer.isFrameReady();// 首次得到一帧
        }
        return mvLayer;
    }

    public MVLayer addMVLayer(String alphaVideoPath,String rgbVideoPath,boolean sync) {
    	MVLayer mvLayer = new MVLayer(alphaVideoPath, rgbVideoPath,true,sync,padWidth,padHeight,updateMode);
        if (this.isRenderThread()) {
            mvLayer.initFilters();
            addLayer(mvLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(mvLayer); // 放到addLayers列队里
            }
            mvLayer.isFrameReady();// 首次得到一帧
        }
        return mvLayer;
    }

    /**
     * 添加一个视频图层; 支持同时加入多个视频图层;
     * @param videoPath        视频文件路径
     * @param filter           该图层要设置的滤镜
     */
    public VideoLayer addVideoLayer(String videoPath, GPUImageFilter filter) {
    	// Returns null unless running and the file probes. With rotation 90 or 270 on API 21 and
    	// up, the coded size is swapped, e.g. 1920x1080 gives width 1080 and height 1920. Below
    	// API 21 the coded size is kept and the opposite rotation is set afterwards.
    	VideoLayer videoLayer=null;
        BoxMediaInfo info=new BoxMediaInfo(videoPath,false);//false:关闭log.
        if(running&&info.prepare()){
            int videoWidth=0;
            int videoHeight=0;   
            if( (info.vRotateAngle==90)||(info.vRotateAngle==270) ){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    videoWidth=info. vCodecHeight;
                    videoHeight=info.vCodecWidth;
                }else{
                    videoWidth=info.vCodecWidth;
                    videoHeight=info.vCodecHeight;
                }
            }else{
                videoWidth=info.vCodecWidth;
                videoHeight=info.vCodecHeight;  
            } 
            videoLayer = new VideoLayer(context,null,  videoPath,videoWidth,videoHeight,  padWidth, padHeight, filter,updateMode);
            if (this.isRenderThread()) {
                videoLayer.initFilters();
                addLayer(videoLayer);
            } else {
                synchronized (addedLayers) {
                    addedLayers.add(videoLayer);
                }
                videoLayer.isFrameReady();// 首次得到一帧
            }
            
            if((info.vRotateAngle==90)||(info.vRotateAngle==270) ){
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){ //API 21以下旋转角度要反向
                    if(info.vRotateAngle==90){
                        videoLayer.setRotate(270);
                    }else if(info.vRotateAngle==270){
                        videoLayer.setRotate(90);
                    }
                }
            }
            
        }
        return videoLayer;
    }

    /**
     * 添加一个视频图层; 支持同时加入多个视频图层;
     * @param file             文件参数信息
     * @param filter           该图层要设置的滤镜
     */
    public VideoLayer addVideoLayer(FileParameter file, GPUImageFilter filter) {
        // No running check here; the probe info in file supplies the rotation, handled as in the
        // path-based overload below API 21.
        VideoLayer videoLayer = new VideoLayer(context,file,padWidth,padHeight, filter,updateMode);
        if (this.isRenderThread()) {
            videoLayer.initFilters();
            addLayer(videoLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(videoLayer);
            }
            videoLayer.isFrameReady();// 首次得到一帧
        }
        
        if( (file.info.vRotateAngle==90)||(file.info.vRotateAngle==270) ){
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){ //API 21以下旋转角度要反向
                if(file.info.vRotateAngle==90){
                    videoLayer.setRotate(270);
                }else if(file.info.vRotateAngle==270){
                    videoLayer.setRotate(90);
                }
            }
        }
        return videoLayer;
    }

    /**
     * GIF from a file path, attached or queued like the other layers.
     */
    public GifLayer addGifLayer(String path) {
        GifLayer gifLayer = new GifLayer(path,padWidth,padHeight, null,updateMode);
        if (this.isRenderThread()) {
            gifLayer.initFilters();
            addLayer(gifLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(gifLayer); // 放到addLayers列队里
            }
            gifLayer.isFrameReady();// 首次得到一帧
        }
        return gifLayer;
    }

    /**
     * GIF from a resource id, attached or queued like the other layers.
     */
    public GifLayer addGifLayer(int resourceId) {
        GifLayer gifLayer = new GifLayer(context,resourceId,padWidth,padHeight, null,updateMode);
        if (this.isRenderThread()) {
            gifLayer.initFilters();
            addLayer(gifLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(gifLayer); // 放到addLayers列队里
            }
            gifLayer.isFrameReady();// 首次得到一帧
        }
        return gifLayer;
    }


    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer canvasLayer = new CanvasLayer(padWidth,padHeight,null,updateMode);
        if (this.isRenderThread()) {
            canvasLayer.initFilters();
            addLayer(canvasLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(canvasLayer); // 放到addLayers列队里
            }
            canvasLayer.isFrameReady();// 首次得到一帧
        }
        return canvasLayer;
    }

    @Override
    public DataLayer addDataLayer(int srcWidth, int srcHeight) {
        // The layer gets both its source size, srcWidth x srcHeight, and the pad size.
        DataLayer dataLayer = new DataLayer(srcWidth,srcHeight,padWidth,padHeight,null,updateMode);
        if (this.isRenderThread()) {
            dataLayer.initFilters();
            addLayer(dataLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(dataLayer); // 放到addLayers列队里
            }
            dataLayer.isFrameReady();// 首次得到一帧
        }
        return dataLayer;
    }

    public YUVLayer addYUVLayer(int srcWidth, int srcHeight) {
        YUVLayer yuvLayer = new YUVLayer(context,srcWidth,srcHeight,  padWidth, padHeight,null,updateMode);
        if (this.isRenderThread()) {
            yuvLayer.initFilters();
            addLayer(yuvLayer);
        } else {
            synchronized (addedLayers) {
                addedLayers.add(yuvLayer);
            }
            yuvLayer.isFrameReady();// 首次得到一帧
        }
        return yuvLayer;
    }
    
    /**
     * There is one pending-filter slot, so this replaces any pending request, even one for another
     * layer; a null layer is ignored.
     */
    public void switchFilterTo(Layer layer, GPUImageFilter lansongFilter) {
        synchronized (this.filterLock) {
            if (layer != null) {
                filterTarget = layer;
                pendingFilterMode = 1; // 设置成选择模式1
                filterEffect = lansongFilter;
                filterList  = null;
            }
        }
    }
    
    /**
     * Mode 2: the list is applied with setFilterList on the render thread, through the same single
     * slot.
     */
    public void switchFilterList(Layer layer, ArrayList filters) {
        synchronized (filterLock) {
            if (layer != null) {
            	filterTarget = layer;
                pendingFilterMode = 2; // 设置成选择模式2
                filterList  = filters;
                filterEffect = null;
            }
        }
    }


}
