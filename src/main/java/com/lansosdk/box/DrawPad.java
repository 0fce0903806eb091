/*
 * Holds the state shared by every drawing pad: an ordered list of layers, the pad size, pause
 * flags and listeners, while subclasses supply startDrawPad, stopDrawPad, releaseDrawPad and the
 * real onDraw. Each edit to the layer list is made under the pad's own lock and ends by
 * renumbering the layers, so a layer's stored index matches its list position. From the render
 * thread, subclasses call drawSnapShot and renderOutFrame, which bind an offscreen frame, run
 * onDraw into it and read the pixels back. Pixels, progress, run time and completion are posted as
 * numbered messages to a DrawPadHandler bound to the constructing thread's looper, and release
 * drops queued pixel messages and frees the offscreen frames.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public abstract class DrawPad {
    /**
     * Static, so one flag is shared by all pads; each constructor sets it to true, and
     * isDrawPadBusy reads it under busyLock.
     */
    protected static boolean      drawPadBusy    = false;
    private static Object         busyLock       =  new Object();
    
    protected  Context                  context;
    protected  ArrayList<Layer>         layers;

    protected   int                     padWidth, padHeight;
    protected   boolean                 refreshPaused = false;            // 暂停
    protected   boolean                 recordPaused  = false;            // 暂停录制
    protected   boolean                 previewPaused = false;            // 暂停预览
    protected   boolean                 snapShotRequested = false;        //是否有截图请求

    /**
     * Set together with padRunTime by resetPadRunTime; nothing in this class reads either value
     * back, so they act as a request for subclasses.
     */
    protected   boolean                 runTimeReset = false;
    protected   long                    padRunTime  = 0;

    protected boolean                   threadProgressEnabled = false;     //当drawpad在录制时,是否也要回调进度给外部
    protected boolean                   checkBitRate    = true;
    protected boolean                   checkPadSize    = true;
 
    /**
     * Count of idle passes recorded by countFrame; nothing in this class resets it.
     */
    private long    frameCount = 0;
    private onDrawPadSnapShotListener snapShotListener = null;
    /**
     * Snapshot size after GlUtils.alignSize; it stays 0 until toggleSnapShot is first called, and
     * while it is 0 drawSnapShot returns at once.
     */
    private int  snapShotWidth=0;
    private int  snapShotHeight=0;
    
    
    /**
     * Listener and size for the per-frame readback in renderOutFrame; a width or height of 0 turns
     * that readback off.
     */
    onDrawPadOutFrameListener outFrameListener =null;
    private int outFrameWidth;
    private int outFrameHeight;
    private OffscreenFrame    outFrameBuffer =null;
    private PixelReader outFrameReader =null;
    /**
     * Time passed to the previous renderOutFrame call; the pixel-buffer path reports each frame
     * with this value rather than the current time.
     */
    private long lastFrameTime = 0l;
    /**
     * Only a subclass can set this, through setOutFrameEnabled, and renderOutFrame produces
     * nothing while it is false.
     */
    boolean outFrameEnabled = false;
    private boolean outFrameInPad = false;
    
    onDrawPadProgressListener progressListener =null;
    onDrawPadRunTimeListener runTimeListener   =null;
    private onDrawPadThreadProgressListener threadProgressListener = null;
    
    private onDrawPadErrorListener  errorListener =null;
    private onDrawPadCompletedListener completedListener =null;
    
    public static final int ERROR_ENCODER_START=-102;
    public static final int ERROR_GPU_RENDER=-103;
    public static final int ERROR_EXECUTE=-101;
    
    private OffscreenFrame snapShotBuffer = null;
    private PixelReader snapShotReader = null;
    /**
     * Guards the snapshot size and buffers between toggleSnapShot on a caller thread and
     * drawSnapShot on the render thread.
     */
    private Object snapShotLock = new Object();
    private boolean dirty =false;

    private DrawPadHandler handler;// 把结果发送到外部线程的handler

    
    /**
     * 创建DrawPad
     * @param ctx  上下文
     */
    public  DrawPad(Context ctx){    	
 		
    	this.context = ctx;
    	layers       = new ArrayList<Layer>();
    	drawPadBusy = true;
    
		// Callbacks are delivered on the constructing thread when it has a Looper, otherwise on
		// the main thread; with neither, handler stays null and every send method silently does
		// nothing.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) 
		{
			handler = new DrawPadHandler(this,this,looper);
		} 
		else if ((looper = Looper.getMainLooper()) != null) 
		{
			handler = new DrawPadHandler(this,this,looper);
		} else
		{
			handler = null;
		}
    }
    
    /**
     * 创建DrawPad
     * @param ctx 上下文
     * @param width  画布的宽度
     * @param height 画布的高度
     */
    public  DrawPad(Context ctx,int width,int height)
    {    	
    	this.context  = ctx;
    	this.padWidth = width;
    	this.padHeight = height;
    	layers         = new ArrayList<Layer>();
    	drawPadBusy = true;
    
		// Same looper choice as the other constructor, so both constructors deliver callbacks the
		// same way.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) 
		{
			handler = new DrawPadHandler(this,this,looper);
		} 
		else if ((looper = Looper.getMainLooper()) != null) 
		{
			handler = new DrawPadHandler(this,this,looper);
		} else
		{
			handler = null;
		}
    }
    
   
    /**
     * 绘制所有图层, 由子类实现; 基类中只打印错误.
     */
    protected void onDraw(){
    	Log.e("DrawPad","error call");
    }
    
    public   abstract boolean startDrawPad();
    public   abstract void  stopDrawPad();

    public static MediaFormat sharedMediaFormat = null;    
    public static boolean crfEnable=true;
    
    
    /**
     * 执行一次ffmpeg, 把视频文件和声音文件合并。
     */
    protected static void mergeAudioVideo(String absVideoPath,String absAudioPath,String outPath,float duration){
       
        // Builds ffmpeg-style arguments that join the two inputs, copy the streams without
        // re-encoding, rewrite ADTS AAC framing with the aac_adtstoasc bitstream filter, and
        // overwrite outPath because of -y. The command runs synchronously on the caller's thread.
        BoxVideoEditor   editor = new BoxVideoEditor();
        List<String> cmdList=new  ArrayList<String>();
        
        cmdList.add("-i");
        cmdList.add(absVideoPath);
        cmdList.add("-i");
        cmdList.add(absAudioPath);
        cmdList.add("-vcodec");
        cmdList.add("copy");
        cmdList.add("-acodec");
        cmdList.add("copy");
        cmdList.add("-absf");
        cmdList.add("aac_adtstoasc");
        cmdList.add("-y");
        cmdList.add(outPath);
        
        {
        	// Copies the list into the String[] that executeVideoEditor takes, keeping the
        	// argument order.
        	String []  commands = new String[cmdList.size()];
        	for(int i=0;i<cmdList.size();i++){
        		commands[i] = cmdList.get(i);
        	}
        	editor.executeVideoEditor(commands);

        }
    }

    /**
     * Updates the index of every layer in this pad.
     *
     */

    private void updateLayerIndices() {
        // Every method that changes the list calls this afterwards, so each layer's index equals
        // its position, with 0 for the first element.
        for (int i = 0; i < layers.size(); i++) {

            Layer layer = layers.get(i);

            layer.setIndexInDrawPad(i);
        }
    }

    public static boolean isDrawPadBusy(){
          synchronized (busyLock) {
              return drawPadBusy;
        }
    }
    
    
    /**
     * 在暂停或没有图层时计数空转次数, 并打印提示.
     */
    protected final void countFrame(){
    	
        frameCount ++;
        // frameCount/100 is 0 only while the count is below 100, so the warning is logged on the
        // first 100 idle calls and not after.
        if((frameCount/100) ==0)
            Log.w("TT","drawpad container is not Run.  no layer or paused...");

    }
    
    /**
     * 在底层, 包括Render或者编码器中 想执行相应的错误报告,使用本接口.
     * @param errFlag
     */
    protected final void notifyError(final int errFlag){
    	
    	// The listener runs on the reporting thread while it holds the pad's lock, so it should
    	// not wait on another thread that also locks this pad.
    	synchronized (this) {
    		if(errorListener!=null){
    			errorListener.onError(this, errFlag);
    		}
    	}
    }
    
    //重新设置画布尺寸
    protected final void setPadSize(int width,int height){
    	// Only stores the new size; offscreen frames that already exist keep the pad size they
    	// were built with until release or resetOutFrames.
    	this.padWidth =  width;
    	this.padHeight = height;
    }

    /**
     * 设置 停止刷新的标志位。
     */
    public void pauseRefreshDrawPad() {

        synchronized (this) {
            refreshPaused = true;
        }
    }

    /**
     * 设置 暂停录制的标志位。
     *
     */

    public void pauseRecordDrawPad() {

         synchronized (this) {

            recordPaused = true;
        }
    }

    /**
     * 设置 暂停预览的标志位。
     *
     */

    public void pausePreviewDrawPad() {

       synchronized (this) {

            previewPaused = true;
        }
    }

    /**
     * 设置 恢复刷新的标志位。
     */

    public void resumeRefreshDrawPad() {

       synchronized (this) {

            refreshPaused = false;
        }
    }

    /**
     * 重新执行 recording的标志位。
     */

    public void resumeRecordDrawPad() {

        synchronized (this) {

            // Resuming recording also clears refreshPaused, so an earlier refresh pause ends here
            // as well.
            refreshPaused = false;
            recordPaused = false;
        }
    }


    public void resumePreviewDrawPad() {

         synchronized (this) {

            // Like resumeRecordDrawPad, this also clears refreshPaused.
            refreshPaused = false;
            previewPaused = false;
        }
    }
    
    
    public boolean isRecording() {
        synchronized (this) {

           // True from construction until pauseRecordDrawPad is called, and true again after
           // resumeRecordDrawPad.
           return (recordPaused == false);
         }
    }
    
    public boolean isPreviewing() {
        synchronized (this) {

           return (previewPaused == false);
         }
    }

    public void resetPadRunTime(long runtime) {

        runTimeReset = true;
        padRunTime = runtime;
    }

    public void setCheckDrawPadSize(boolean flag) {

        checkPadSize = flag;
    }

    public void setNotCheckBitRate() {

        checkBitRate = false;
    }

    public void setNotCheckDrawPadSize() {

        checkPadSize = false;
    }
    
    /**
     * 增加一个图片图层, 由子类实现; 基类中只打印错误.
     * @return 返回一个BitmapLayer
     */
    public BitmapLayer addBitmapLayer(Bitmap bm,GPUImageFilter filter){
    	
    	Log.e("drawpad","error call father addbitmapLayer");
    	return null;
    }
    
    public CanvasLayer addCanvasLayer(){
    	Log.e("drawpad","error call father.");
    	return null;
    }
    
    public DataLayer   addDataLayer(int w,int h){
    	Log.e("drawpad","error call father.");
    	return null;
    }
    
    
    public void removeLayer(Layer layer){
    	Log.e("drawpad","error call father ");
    }
    
    public void removeAllLayer(){
    	Log.e("drawpad","error call father addbitmapLayer");
    }
    
    
    /**
     * 加一个Layer.
     *
     * @param layer Layer to add.
     */

    protected final void addLayer(Layer layer) {

       synchronized (this) {

            // A layer that is already present is ignored, so adding it twice neither duplicates it
            // nor moves it.
            if(layers.contains(layer)==false){
                layers.add(layer);
                updateLayerIndices();
            }
        }
    }

    /**
     * 调整图层顺序: 移动到指定位置, 或者交换两个图层.
     */
    protected final void moveLayer(LayerPositionChange info) {
    	
        if(info!=null){
        	
        	synchronized (this) {
        		
        		// In mode 0 the index is checked against the size before removal, which is one
        		// more than the size at insertion, so the last position is allowed. For example,
        		// moving A to index 2 in [A,B,C] gives [B,C] and then [B,C,A]. The index must not
        		// be negative, because only its upper bound is checked.
        		if(info.mode==0 && info.layer!=null && layers.contains(info.layer) && layers.size()>info.index){
        			layers.remove(info.layer);
        			layers.add(info.index,info.layer);
        			updateLayerIndices();
        		}else if(info.mode==1 && info.layer!=null && info.otherLayer!=null &&layers.contains(info.layer) && layers.contains(info.otherLayer)){
        			int id1 = layers.indexOf(info.layer);
        			int id2 = layers.indexOf(info.otherLayer);
        			Collections.swap(layers, id1, id2);
        			updateLayerIndices();
        		}else{
        			// Any other mode, a layer not in the list, or an index that is too large is
        			// only logged, and the order stays as it was.
        			Log.e("drawpad","postion error.");
        		}
        		
        	}
        }
    }
    
    
    /**
     * Runs any pending filters.
     */
    protected final void runLayers() {
        // Iterates the live list without taking the pad's lock, unlike the methods that edit the
        // list.
        for (Layer layer : layers) {
            layer.applyPendingFilter();
        }
    }
    
    protected final void sendProgress(final int errorCode){
    	if(handler!=null){
    		// The error code travels in arg1; DrawPadHandler reports 307 as an error.
    		Message msg =handler.obtainMessage(307,errorCode,0);
    		handler.sendMessage(msg);
    	}
    }
    
    protected final void sendRunTime(long time){
    	if(handler!=null){
    		// A long does not fit in one Message argument, so arg1 carries the high 32 bits and
    		// arg2 the low 32. For 5,000,000,000, arg1 is 1 and arg2 is 705032704. A low part at
    		// or above 2^31 arrives negative, so it must be masked with 0xffffffff when the value
    		// is rebuilt.
    		Message msg =handler.obtainMessage(303,(int)(time>>32),(int)time);
       		handler.sendMessage(msg);
    	}
    }
    
    protected final void sendCompletedMessage(){
        if(handler!=null){
        	// Message 304 carries no data; the handler thread gets it after messages posted
        	// earlier.
        	Message msg =handler.obtainMessage(304);
    		handler.sendMessage(msg);
        }
    }
    
    protected final void sendThreadProgress(long threadProgress){
    	if(handler!=null){
    		// Uses the same high/low split as sendRunTime, under message 310.
    		Message msg =handler.obtainMessage(310,(int)(threadProgress>>32),(int)threadProgress);
       		handler.sendMessage(msg);
    	}
    }
    
    /**
     * 把某个图层放到顶层显示
     */
  
    protected final void bringLayerToFront(Layer layer) {
    	synchronized (this) {
    		// Moves the layer to the end of the list, the highest index; bringLayerToBack moves it
    		// to index 0 at the other end.
    		if(layers.contains(layer)){
    			layers.remove(layer);
    			layers.add(layer);
    			updateLayerIndices();
    		}
    	}
    }

    /**
     * 释放并删除所有的图层
     */

    protected final void clearLayers() {
    	
        synchronized (this) {
        	
        	// Walks from the end so that removing by index never shifts an element not yet
        	// visited; each layer is released before it is dropped.
        	for (int i = layers.size() - 1; i >= 0; i--) {
                layers.get(i).release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * 把某个图层从画布中移除
     */

    protected final void detachLayer(Layer layer) {
    	
        synchronized (this) {
        	
        	// A layer not in the list is ignored, and unlike clearLayers this does not release the
        	// layer.
        	if(layers.contains(layer)){
        		layers.remove(layer);
               updateLayerIndices();
        	}
            
        }
    }

    /**
     * 把某个图层放到最底部，显示在最后面
     */

    protected final void bringLayerToBack(Layer layer) {
    	
        synchronized (this) {
            if(layers.contains(layer)){
                layers.remove(layer);
               
                layers.add(0, layer);
                updateLayerIndices();
            }
        }
    }
    
    
    /**
     * 设置输出帧
     *
     * @param listener
     */
    @SuppressWarnings("deprecation")
    public void setDrawpadOutFrameListener(int frameWidth, int frameHeight,int frameRatio,onDrawPadOutFrameListener listener)
    {
    	// The new size is used only when renderOutFrame next creates its buffer, which happens
    	// only while outFrameBuffer is null, so changing the size on a running pad needs
    	// resetOutFrames first.
    	this.outFrameWidth  = GlUtils.alignSize(frameWidth);
    	this.outFrameHeight    = GlUtils.alignSize(frameHeight);
    	outFrameListener    = listener;
    }
    
    
    @SuppressWarnings("deprecation")
	public void setDrawpadOutFrameListener(int frameWidth, int frameHeight,boolean align32,int frameRatio,onDrawPadOutFrameListener listener)
    {
    	// When align32 is false, the size is kept exactly as given.
    	if(align32){
	    	this.outFrameWidth  = GlUtils.alignSize(frameWidth);
	    	this.outFrameHeight    = GlUtils.alignSize(frameHeight);
    	}else{
            this.outFrameWidth = frameWidth;
            this.outFrameHeight = frameHeight;
    	}
    	outFrameListener    = listener;
    }
    
    protected final void setOutFrameEnabled(boolean enabled){
        outFrameEnabled = enabled;
    }
    /**
     * True makes renderOutFrame build a Bitmap and call the listener on the render thread; false
     * posts the raw buffer to the handler thread as message 308.
     */
    public void setOutFrameInDrawPad(boolean inDrawPad){
    	outFrameInPad = inDrawPad;
    }
    
    /**
     * 设置处理进度
     *
     * @param listener
     */
    public void setDrawPadProgressListener(onDrawPadProgressListener listener) {

        progressListener = listener;
    }
    
    public void setDrawPadRunTimeListener(onDrawPadRunTimeListener listener) {

       runTimeListener = listener;
    }
    
    
    /**
     * 设置线程进度
     *
     * @param listener
     */
    public void setDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {

        synchronized (this) {

            threadProgressListener = listener;
        }
    }
    public void setThreadProgressInRecording(boolean enabled){
    	   threadProgressEnabled = enabled;
    }
    
    /**
     * 在当前线程中回调进度
     * @param threadProgress
     */
    protected final void notifyThreadProgress(final long threadProgress) {

        // Unlike sendThreadProgress, this calls the listener at once on the current thread while
        // holding the pad's lock.
        synchronized (this) {

            if (threadProgressListener != null) {
                threadProgressListener.onThreadProgress(this, threadProgress);
            }
        }
    }
    
    /**
     * 在引擎完成后,需要处理完成的动作,如果在外面设置了完成动作,使用本接口完成动作回调
     */
    public void doOnCompletedListener(){
    	// Runs on the caller's thread without locking and does nothing when no listener is set.
    	if(completedListener!=null){
    		completedListener.onCompleted(this);
    	}
    }
    
    public void setDrawPadCompletedListener(onDrawPadCompletedListener listener){
    	completedListener = listener;
    }
    
    public void setDrawPadErrorListener(onDrawPadErrorListener listener) {

        synchronized (this) {
            errorListener = listener;
        }
    }
    
    /**
     * 返回图层的个数
     *
     * @return 返回画布中有多少个图层
     */
    public int getLayerSize() {
        return layers.size();
    }

    /**
     * 释放画布及相关资源
     */
    public abstract void releaseDrawPad();

   
    protected  void release(){
    	
    	// Drops queued out-frame and snapshot messages (308, 305 and 309), which carry pixel
    	// buffers, so none of them reach a listener after release. Run-time, progress and
    	// completion messages stay in the queue.
    	if(handler!=null){
    		handler.removeMessages(308);
    		handler.removeMessages(305);
    		handler.removeMessages(309);
    	}
    	
    	if(snapShotBuffer!=null){
        	snapShotBuffer.release();
        	snapShotBuffer =null;
        }
        
        if(snapShotReader!=null){
        	snapShotReader =null;
        }
        // Also frees the out-frame buffer, and drops its reader, the same way as for snapshots.
        resetOutFrames();
    }
    
    public int[] toIntArray (byte[] barr) {
        //Pad the size to multiple of 4
        int size = (barr.length / 4) + ((barr.length % 4 == 0) ? 0 : 1); 

        ByteBuffer bb = ByteBuffer.allocate(size << 2);
        bb.put(barr);
        // The order is set before asIntBuffer, which takes the buffer's byte order, so the bytes
        // 01 00 00 00 read as the int 1.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();

        IntBuffer ib = bb.asIntBuffer();

        //Move from intBuffer to intArray
        int[] result = new int[size];
        ib.get(result);  

        return result;
    }
    
    public void toggleSnapShot(int w, int h){
    	// The pending check is made outside the lock, and a request made while another is pending
    	// is ignored, size included.
    	if(snapShotRequested==false){
            synchronized (snapShotLock) {
            	snapShotRequested=true;
            	snapShotHeight=GlUtils.alignSize(h);
            	snapShotWidth = GlUtils.alignSize(w);
            }
        }
    }
    
    /**
     * 在当前的Draw版的GL线程中, 把当前的图层画面读出并发送出去.
     * 注:应该尽量减少调用次数
     */
    protected final void drawSnapShot(){
    	
    	
    	synchronized (snapShotLock) {
    		
        	// This method does not check snapShotRequested itself, so the caller decides when it
        	// runs; without a requested size it returns early.
        	if(snapShotWidth<=0||snapShotHeight<=0)
    		return ;
        	
        	// Created once at the first requested size and reused until release, so a later
        	// request with another size still draws into the first buffer.
        	if(snapShotBuffer ==null){ 
        		snapShotBuffer= new OffscreenFrame(snapShotWidth, snapShotHeight,padWidth,padHeight);
        	}
        	
        	
        	if(snapShotBuffer!=null){
                int width = snapShotWidth;
                int height = snapShotHeight;
                
        		snapShotBuffer.bind();
             
        		// Draws every layer through the subclass onDraw into the bound offscreen frame
        		// rather than onto the screen.
        		LayerShader.buildLayer(0, 0, 0, 0);
        		onDraw();
        		LayerShader.destoryLayer();
        		
        		
        	 if (GlCapability.supportsPixelBuffer()) {
                 if(snapShotReader==null){
                	 snapShotReader= new PixelReader(width, height);
                 }
                 
                 snapShotReader.readPixels();
                 ByteBuffer buffer= snapShotReader.readPixels();
                 // If the reader returns no buffer, the request stays pending, so the next call
                 // tries again.
                 if(buffer!=null){
                	 if(handler!=null){
                		 Message msg =handler.obtainMessage(305, width, height,buffer);
                		 handler.sendMessage(msg);
                	 }
                	 snapShotRequested=false;
                 }
             }else {
            	 // Fallback when pixel buffers are not supported: a synchronous glReadPixels into
            	 // an IntBuffer of width*height pixels, posted as message 309 instead of 305.
            	 IntBuffer argbBuffer =IntBuffer.allocate(width*height);
                 GLES20.glReadPixels(0, 0, width, height,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, argbBuffer);

                 snapShotRequested=false;
                 if(handler!=null){
            		 Message msg =handler.obtainMessage(309, width, height,argbBuffer);
            		 handler.sendMessage(msg);
            	 }
                 snapShotRequested=false;
             }
        	 
        	 if(snapShotBuffer!=null){
       		  snapShotBuffer.unbind();
              }
        	 
        	}
           
             
        }
    }
    
    
    protected final void renderOutFrame(long renderTime){
         // All four conditions must hold; if any one fails, the readback is skipped for this
         // frame.
         if(outFrameListener !=null && outFrameWidth>0 && outFrameHeight>0 && outFrameEnabled) {
        	 
        	 if(outFrameBuffer ==null){ 
        		 outFrameBuffer= new OffscreenFrame(outFrameWidth, outFrameHeight,padWidth,padHeight);
         	}
        	 
        	 if(outFrameBuffer!=null){
                 int width = outFrameWidth;
                 int height = outFrameHeight;
                 
                 outFrameBuffer.bind();
              
         		 LayerShader.buildLayer(0, 0, 0, 0);
         		 onDraw();
         		 LayerShader.destoryLayer();
         		
         		
         	 if (GlCapability.supportsPixelBuffer()) {
                  if(outFrameReader==null){
                	  outFrameReader= new PixelReader(width, height);
                  }
                  
                  // The frame read here is reported with lastFrameTime, the time given on the
                  // previous call, and only afterwards is lastFrameTime set to renderTime.
                  ByteBuffer buffer= outFrameReader.readPixels();
                  if(buffer!=null &&outFrameListener!=null){
                	  
                	  if(outFrameInPad && outFrameEnabled ){
                		// A new Bitmap is allocated for every frame in this mode and handed
                		// straight to the listener on the render thread.
                		Bitmap outBitmap =Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
                  	    outBitmap.copyPixelsFromBuffer(buffer);
                	    outFrameListener.onDrawPadOutFrame(this,outBitmap,1,lastFrameTime);
                	  }else{
                		sendOutFrame(new OutFrameData(width, height, buffer, 1, lastFrameTime));
                	  }
                	 
                  }
                  lastFrameTime=renderTime;
              }else {
            	  // The glReadPixels fallback reads this frame synchronously and reports it with
            	  // renderTime itself.
            	  IntBuffer argbBuffer =IntBuffer.allocate(width*height);
                  GLES20.glReadPixels(0, 0, width, height,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, argbBuffer);
                  snapShotRequested=false;
                  if(argbBuffer!=null && outFrameListener!=null){
                 	   if(outFrameInPad  && outFrameEnabled){
	                	   Bitmap outBitmap =Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
	                	   outBitmap.copyPixelsFromBuffer(argbBuffer);
	                       outFrameListener.onDrawPadOutFrame(this,outBitmap,1,renderTime);
                	   }else{
                		   sendOutFrame(new OutFrameData(width, height, argbBuffer, 1, renderTime));
                	   }
                  }
             
              }
         	 
         	 if(outFrameBuffer!=null){
        		 outFrameBuffer.unbind();
               }
         	 
        	 } 
         }
    }
    
    private void sendOutFrame(OutFrameData data){
    	
    	if(handler!=null){
    		 // Posted as message 308, which release removes from the queue if it has not been
    		 // delivered yet.
    		 Message msg =handler.obtainMessage(308,data);
    		 handler.sendMessage(msg);
    	 }
    }
    
    protected final void notifySnapShot(Bitmap bitmap){
    	if(snapShotListener!=null){
    		snapShotListener.onSnapShot(this, bitmap);
    	}
    }
    
    /**
     * 把一帧画面直接回调给外部.
     * @param bitmap
     * @param renderTime
     */
    protected final void outputFrame(Bitmap bitmap, long renderTime){
    	// Called synchronously on the caller's thread, whatever outFrameEnabled or outFrameInPad
    	// are set to.
    	if(outFrameListener!=null){
        	outFrameListener.onDrawPadOutFrame(this, bitmap,1, renderTime);
    	}
    }
    
    public void resetOutFrames(){
    	// The reader is only dropped, while the offscreen frame is released; renderOutFrame
    	// recreates both on next use at the current out-frame size.
    	if(outFrameReader!=null){
    		outFrameReader = null;
    	}
        if(outFrameBuffer!=null){
        	outFrameBuffer.release();
        	outFrameBuffer =null;
        }
    }

    public int getPadHeight() {
        return padHeight;
    }

    public int getPadWidth() {
        return padWidth;
    }
    
    public void setDrawpadSnapShotListener(onDrawPadSnapShotListener listener){
    	snapShotListener = listener;
    }
    
    /**
     * 设置更新模式, 由子类实现; 基类中只打印错误.
     * @param mode
     * @param time
     */
    public void  setUpdateMode(DrawPadUpdateMode mode,int time){
          Log.e("drawpad","error call");
    }
    
    public  void  setEditModeVideo(boolean model){
        // Writes a static field of AudioSink, so it affects every pad, not only this one.
        AudioSink.editModeVideo=model;
    }
}
