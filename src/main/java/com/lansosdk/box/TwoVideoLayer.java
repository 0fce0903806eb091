/*
 * Plays two video files at once and composites them into one layer. initFilters creates a texture
 * and SurfaceTexture per video, starts a VideoDecoder on each surface and sizes the layer from the
 * given aspect ratio. It also builds two pad-sized frame buffers and a FilterStage whose
 * TwoInputTextureFilter takes the second video's frame buffer as its second input.
 * onFrameAvailable runs off the main thread and sets the flags read by isLayerReady,
 * isContentReady and runAnimations, while drawContent or updateFrameTexture latch the newest
 * frames. Each frame, runAnimations renders both videos into their frame buffers and composites
 * them, and updateContent draws the composite.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class TwoVideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener{
	/**
	 * Guards frameReady, which initFilters sets once and isFrameReady blocks on.
	 */
	private Object frameLock = new Object(); 

	private final GeometryBuffer geometry = new GeometryBuffer(QuadCoords.VIDEO_QUAD);
	private int[] secondTextureIds = new int[1];
	private int[] textureIds = new int[1];
	private float[] projectionMatrix= new float[16];
	private volatile boolean frameReady = false;

	private SurfaceTexture videoTexture;
	private SurfaceTexture secondVideoTexture;
	private float[] transformMatrix;

	// 两个视频片段的地址
	private String firstVideoPath = null; 
	private String secondVideoPath = null;
	private VideoDecoder firstDecoder = null;
	private VideoDecoder secondDecoder = null;
	
	/**
	 * Stays true until the first onFrameAvailable, so runAnimations and updateContent draw nothing
	 * before a frame has arrived.
	 */
	private boolean skipFrame = true;
	/**
	 * Read only when initFilters creates the second decoder, so setEffectVideoLoop must be called
	 * before that to take effect.
	 */
	private boolean effectVideoLoop = false;	 

	//本成分两个视频图层绘制为纹理固定FBO:
	private FrameBuffer2 firstTarget = null;
	private FrameBuffer2 secondTarget = null;
	//最后待显示的主FBO
	private FilterStage compositeTarget;
	private int aspectWidth,aspectHeight;
	
    /**
     * Set by onFrameAvailable for the first video and cleared by drawContent. isContentReady
     * reports it when not in AUTO_FLUSH mode.
     */
    private boolean hasNewFrame = false;
	private LayerCallback  frameListener;
	/**
	 * Layer size as a fraction of the pad, set once in initFilters. The rotation setters use these
	 * values and do nothing while they are still zero.
	 */
	private float ratioX;
	private float ratioY;
	/**
	 * Layer position in the layer-sized projection space, with y flipped relative to the y given
	 * to setPosition.
	 */
	private float centerX;
	private float centerY;
	/**
	 * Drawn size in pixels, before applyTransform halves it.
	 */
	private float scaleX;
	private float scaleY;
	
	private TwoInputTextureFilter secondVideoFilter= new TwoInputTextureFilter();
	private boolean sizeInitialized = false;
	/**
	 * setDisplayTexture2 only records a request under this lock. runAnimations applies it on the
	 * drawing thread and resets displayMode to 0.
	 */
	private Object displayLock = new Object(); 
   private int displayMode=0;//0.不改变滤镜,1是用视频,2是禁止滤镜
	
   private Object frameSignal = new Object(); 
   /**
    * Set by onFrameAvailable for either video and cleared by updateFrameTexture. isLayerReady
    * waits briefly on frameSignal for it.
    */
   private boolean frameAvailable = false;
	
	
	/**
	 * 构造函数, 
	 * @param listener 回调对象
	 * @param videoPath1  第一个视频文件
	 * @param videoPath2  第二个视频文件,如果为空,则不播放.
	 * @param aw  图层的宽高比例
	 * @param ah
	 * @param width   画布的宽度,高度
	 * @param height
	 * @param mode   是预览,还是预览和编码
	 */
	public TwoVideoLayer(Context ctx,LayerCallback listener, String videoPath1,
		String videoPath2,int aw, int ah,int width, int height, DrawPadUpdateMode mode) {
		super(width, height, null, mode);
		
		frameListener = listener;
		this.firstVideoPath = videoPath1;
		this.secondVideoPath = videoPath2;
		
		aspectWidth=aw;
		aspectHeight=ah;
		
		transform = new LayerRenderer(geometry);
	}
	
	private void applyTransform() {
        // The renderer gets half of the scale values; for example, right after initFilters a
        // 720x405 layer gives it 360x202.5.
        transform.setSize(0.5f*scaleX, 0.5f*scaleY);
        transform.setPosition(centerX, centerY);
    }

    private boolean isValidRatio() {
        return Math.abs(ratioX) <= 1.0f && Math.abs(ratioX) > 0.0f &&
                        Math.abs(ratioY) <= 1.0f && Math.abs(ratioY) > 0.0f;
    }


	@Override
	protected final boolean isFrameReady() {
		synchronized(frameLock) {
			// Blocks with no timeout until initFilters has run. frameReady is never cleared, so
			// later calls return at once.
			while (!frameReady) {
				try {
					frameLock.wait();
				} catch (InterruptedException ignored) { }
			}
		}
		return frameReady;
	}
	
	
	@Override
	protected final int initFilters() {
		super.initFilters();
		
		transformMatrix = new float[16];
		//第一个视频
		textureIds[0] = FrameBuffer2.createTextureId();
		//显示第二个视频
		secondTextureIds[0] = FrameBuffer2.createTextureId();
		
		videoTexture= new SurfaceTexture(textureIds[0]);
    	videoTexture.setOnFrameAvailableListener(this);
    	
    	secondVideoTexture= new SurfaceTexture(secondTextureIds[0]);
    	// The second SurfaceTexture gets this listener only when no LayerCallback was given; the
    	// first one always has it.
    	if(frameListener==null){
    		//如果用户没有设置改接口,则用我自定义的实现.
    		secondVideoTexture.setOnFrameAvailableListener(this);	
    	}
    	
    	// Decoders are created only when both paths are non-null. Otherwise no decoder feeds the
    	// two surfaces.
    	if(firstVideoPath!=null && secondVideoPath!=null){
    		firstDecoder=new VideoDecoder(new Surface(videoTexture),firstVideoPath);
    		 if(firstDecoder.prepare()){
    			 firstDecoder.start(); 
    		 }else{
    			 Log.e("TwoVideoLayer","Video Layer decode video failed .may be not support this format!");
    		 }

    		
  		    // Any earlier second decoder is released before a new one replaces it.
  		    if(secondDecoder!=null){
  		    	secondDecoder.release();
  		    	secondDecoder=null;
  		    }
    	    secondDecoder=new VideoDecoder(new Surface(secondVideoTexture),secondVideoPath); 
    	    //是否第二段视频要循环
    	    secondDecoder.setLooping(effectVideoLoop);
    	    
   	    if(secondDecoder.prepare()){
   	    	secondDecoder.start();
   		 }else{
   			Log.e("TwoVideoLayer","Video Layer decode video failed .may be not support this format!"); 
   		 }
  		
    	}
    	
		//初始化按画布的大小,设计缩放和旋转比例等
        if (padWidth > 0 && padHeight > 0) {
        	 int w=padWidth;
        	 int h=padHeight;
        	 
        	 // Sizing runs only on the first call with a known pad size.
        	 if(sizeInitialized==false){	 
        			sizeInitialized=true;
        			
        		    final float imageRatio = (float) aspectWidth / aspectHeight;
        		    // Portrait aspects fill the pad height, landscape aspects fill the width, and
        		    // square aspects fill the shorter pad side. For example, 16:9 on a 720x1280
        		    // pad gives 720x405, and 9:16 on the same pad gives 720x1280.
        		    if (imageRatio < 1.0f) {
        		    	layerHeight=h;
        		    	layerWidth=(int)(aspectWidth*h/(float)aspectHeight);
                    } else if (imageRatio == 1.0f) {
                        if (w > h) {
                        	layerHeight=h;
                        	layerWidth=(int)(aspectWidth*h/(float)aspectHeight);
                        } else {
                        	layerWidth=w;
                        	layerHeight=(int)(aspectHeight*w/(float)aspectWidth);
                        } 
                    } else {
                    	layerWidth=w;
                    	layerHeight=(int)(aspectHeight*w/(float)aspectWidth);
                    }

        		    scaleX=layerWidth;
        		    scaleY=layerHeight;
        		    centerX=layerWidth/2.0f;
        		    centerY=layerHeight/2.0f;
        		    
        		    applyTransform();
        		   
        		    // For the 720x405 example on a 720x1280 pad, ratioX is 720/720 = 1 and ratioY
        		    // is 405/1280, about 0.316.
        		    ratioX=layerWidth;
    		    	ratioX=ratioX/w;
    		    	ratioY=layerHeight;
    		    	ratioY=ratioY/h;
    		      
    		    	transform.setDisplayRatio(ratioX, ratioY);
    		    
        		    // The projection spans the layer size, not the pad size, so positions and
        		    // sizes given to the renderer are in layer pixels.
        		    Matrix.orthoM(projectionMatrix, 0,
        				  0.0f, layerWidth, 
        	    	      0.0f, layerHeight,
        	    	     -1.0f, 1.0f);
       		 }
        	 
        	//一个是显示,一个是修饰
        	firstTarget=new FrameBuffer2(padWidth,padHeight);
        	secondTarget= new FrameBuffer2(padWidth,padHeight);
        	
        	compositeTarget=new FilterStage(padWidth,padHeight,padWidth,padHeight);
        
        	compositeTarget.setFilter(secondVideoFilter);
        	//默认第二个视频显示
        	secondVideoFilter.setSecondTexture(secondTarget.getTextureId());
       }

    	super.applyEffects();
    	 
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
		return 0;
	}

	@Override
	protected final void release() {
		super.release();
		
		// Decoders are released first, then the GL textures, frame buffers and SurfaceTextures.
		// Each reference is cleared, so a repeated release skips it.
		if(firstDecoder!=null){
	    		firstDecoder.release();
	    		firstDecoder=null;
	    }
		
		if(secondDecoder!=null){
    		secondDecoder.release();
    		secondDecoder=null;
		}
		
		if (textureIds[0] > 0) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds[0] = 0;
        }
		
		if (secondTextureIds[0] > 0) {
            GLES20.glDeleteTextures(1, secondTextureIds, 0);
            secondTextureIds[0] = 0;
        }
		
		if(firstTarget!=null){
			firstTarget.release();
			firstTarget=null;
		}
		if(secondTarget!=null){
			secondTarget.release();
			secondTarget=null;
		}
		if(compositeTarget!=null){
			compositeTarget.release();
			compositeTarget=null;
		}
		if(videoTexture!=null){
			videoTexture.release();
			videoTexture=null;
		}
		if(secondVideoTexture!=null){
			secondVideoTexture.release();
			secondVideoTexture=null;
		}
	}

	@Override
	protected final void drawContent() {
		// Latches the newest frame of both videos. Only the first video's transform matrix is
		// read, and the final draw uses it.
		videoTexture.updateTexImage();
		secondVideoTexture.updateTexImage();
		
		videoTexture.getTransformMatrix(transformMatrix);
        
	    hasNewFrame=false;
	}

	@Override
	protected final boolean isContentReady() {
		if(canRender()){
			// A layer that can't render always reports ready, and so does AUTO_FLUSH mode.
			// Otherwise readiness needs onFrameAvailable to have set hasNewFrame since the last
			// drawContent.
			if(updateMode==DrawPadUpdateMode.AUTO_FLUSH){
				return true;
			}else{ 
				synchronized (this) {
					return hasNewFrame;
				 }
			}
		}else{
			return true;
		}
	}


	@Override
	protected final void runAnimations() {
		if(skipFrame){
			return;
		}
		
		// Applies any request from setDisplayTexture2. Mode 1 points the filter's second input at
		// the second video's frame buffer, mode 2 passes -1 instead, and the request is then
		// cleared so it is applied only once.
		synchronized (displayLock) {
			 if(compositeTarget!=null && displayMode>0){
				 if(displayMode==1){
					 secondVideoFilter.setSecondTexture(secondTarget.getTextureId());	 
				 }else{
					 secondVideoFilter.setSecondTexture(-1);
				 }
				 displayMode=0;
			 }
		}
		if(canRender()){
			// Order matters: the first video must be in firstTarget and set as the layer texture
			// before compositeTarget renders it. secondTarget must also be filled before that
			// render, because the filter reads it as its second input.
			transform.drawToFrameBuffer(firstTarget, textureIds[0]);
			//这时第一个显示的是FBO.
			setTextureId(firstTarget.getTextureId());//第一个显示的是FBO,第二个是滤镜的显示.
			
			transform.drawToFrameBuffer(secondTarget, secondTextureIds[0]);
			compositeTarget.render(getTextureId());
		}
		super.runAnimations();
	}
	
	@Override
	protected final void updateContent() {
		if(skipFrame){
			return;
		}
		if(canRender()){
			// Draws the composite output, not getTextureId(), through the layer-sized projection
			// and the first video's texture matrix.
			transform.draw(effects, compositeTarget.getOutputTexture(),
					projectionMatrix, transformMatrix,null);
		}
	}

	@Override
	public float getPositionX() {
        // Converts the stored centre back to pad units along the axis the layer does not fill. For
        // example, a 720x1280 layer on a 1080x1280 pad with centerX 360 gives 360*1080/720 = 540.
        if (layerWidth < layerHeight) {
            float ratio = (float) padWidth / (float) layerWidth;
            return ratio * centerX;
        }
        return centerX;
    }

    @Override
    public float getPositionY() {
        // Undoes the y flip from setPosition, then scales to pad units for a landscape layer. With
        // a 720x405 layer on a 720x1280 pad, centerY 202.5 gives (405-202.5)*1280/405 = 640.
        float y = layerHeight - centerY;
        if (layerWidth > layerHeight) {
            return y * ((float)padHeight / (float)layerHeight);
        }
        return y;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }
	
	public SurfaceTexture getVideoTexture() {
		return videoTexture;
	}
	
	public SurfaceTexture getVideoTexture2() {
		   return secondVideoTexture;
    }
	
	/**
     * awaitNewImage wait for new image
     */
    @Override
    protected final boolean isLayerReady() {
    	// Returns true at once if the layer can't render, if a frame is pending, or if the first
    	// decoder has ended. Otherwise it waits on frameSignal for about 20 ms and returns false
    	// if no frame came, so the loop body runs at most once.
    	if(canRender()==false){
    		return true;
    	}
    	
    	if(frameAvailable==true){
    		return true;
    	}
    	if(firstDecoder==null || firstDecoder.isEnd()!=true){
	        synchronized (frameSignal) {
	            while (frameAvailable == false) {
	                try {
	                	frameSignal.wait(20);
	                	if (frameAvailable == false) {
	                		Log.w("TwoVideoLayer", tag + "[TwoVideoLayer]awaitFrameAvailable--->wait timed out,return false ");
	                		return false;
	                    }
	                } catch (InterruptedException e) {
	                	Log.w("TwoVideoLayer", tag + " awaitFrameAvailable--->InterruptedException,return false ");
	                    return false;
	                }
	            }
	        }
    	}
        return true;
    }
	
	
	@Override
	protected final void applyPendingFilter() {
        super.applyPendingFilter();
    }
	
	protected final boolean isFirstDecoderDone(){
    	if(firstDecoder!=null){
    		return firstDecoder.isEnd();
    	}else{
    		return false;
    	}
    }
    
    protected final boolean isAnyDecoderActive(){
    	// Needs both decoders to exist; then it is true if either one is still running.
    	if(firstDecoder!=null && secondDecoder!=null){
    		boolean firstRunning=firstDecoder.isRunning();
    		boolean secondRunning=secondDecoder.isRunning();
    		if(firstRunning || secondRunning){
    			return true;
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    
    @Override
    protected final boolean isFinished(){
        synchronized(this) {
            return finished;
        }
    }
    
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		 // Frames of the first video drive hasNewFrame and the callback. The callback fires only
		 // in ALL_VIDEO_READY mode and receives the SurfaceTexture's frame timestamp.
		 synchronized (this) {
			if( surfaceTexture==videoTexture){
				 //非主线程
				   long timestamp=surfaceTexture.getTimestamp();
				   skipFrame=false;
				   hasNewFrame=true;
				   //只有执行了解码过程的数据,才会同步并且给外面回调.
				   if(frameListener!=null && updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
					   frameListener.onFrame(this,timestamp);
	 		        }
			}
		}
		// Frames from either video clear skipFrame and raise frameAvailable, waking a waiter in
		// isLayerReady.
		skipFrame=false;
        synchronized (frameSignal) {
            frameAvailable = true;
            frameSignal.notifyAll();
        }
	}
	

    
  	protected final long getTimestamp(){
  		long stamp=-1;
  		// Returns the first decoder's timestamp, or -1 unless both decoders exist.
  		if(firstDecoder!=null && secondDecoder!=null){
  		 stamp=firstDecoder.getTimestamp();
  		 secondDecoder.getTimestamp();
  		}
  		return stamp;
  		
  	}

    /**
     * 设置要在视频上绘制的Bitmap
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap){
    	if(secondVideoFilter!=null && bitmap!=null){
    		secondVideoFilter.setBitmap(bitmap);
    	}
    }

	
	/**
	 * 是否要显示第二个视频的纹理.
	 * @param show  是否需要显示第二个视频的纹理
	 */
	public void setDisplayTexture2(boolean show){
		// Only records the request; the filter itself changes in the next runAnimations.
		synchronized (displayLock) {
			if(show){
				displayMode=1;
			}else{
				displayMode=2;
			}
		}
	}
	
    /**
     * 第2个视频是否要循环播放.
     * @param loop 是否循环,默认否
     */
    public void setEffectVideoLoop(boolean loop){
    	effectVideoLoop=loop;
    }
    	
	@Override
	public void setPosition(float x, float y) {
        // Takes pad coordinates and stores layer-space ones. The axis the layer fills is kept, the
        // other is divided by the pad-to-layer ratio, and y is flipped. For example, with a
        // 720x405 layer on a 720x1280 pad, (360, 640) gives centerX 360 and centerY 405 - 202.5 =
        // 202.5.
        if (layerWidth > layerHeight) {
            float ratio = (float)padHeight / (float)layerHeight;
            centerX = x;
            centerY = y / ratio;
        } else {
            float ratio = (float)padWidth / (float)layerWidth;
            centerX = x / ratio;
            centerY = y;
        }
        centerY = layerHeight - centerY;
        transform.setPosition(centerX, centerY);
    }
	
    public void setRotate0() {
        if (isValidRatio()) {
            transform.setRotation(0.0f);
            transform.setDisplayRatio(ratioX, ratioY);
        }
    }

    public void setRotate180() {
        // A half turn is expressed as rotation 0 with both display ratios negated.
        if (isValidRatio()) {
            transform.setRotation(0.0f);
            transform.setDisplayRatio(-ratioX, -ratioY);
        }
    }

    public void setRotate270() {
        if (isValidRatio()) {
            // Both quarter turns pass the two ratios swapped and negated; only the rotation angle
            // differs.
            transform.setRotation(270.0f);
            transform.setDisplayRatio(-ratioY, -ratioX);
        }
    }

    public void setRotate90() {
        if (isValidRatio()) {
            transform.setRotation(90.0f);
            transform.setDisplayRatio(-ratioY, -ratioX);
        }
    }
	

    @Override
    public void setScale(float s) {
        // These factors are relative to the layer size, while setScaledValue takes pixel sizes
        // directly. Either way applyTransform halves them, so s = 1 on a 720x405 layer gives the
        // renderer 360x202.5.
        scaleX = s * layerWidth;
        scaleY = s * layerHeight;
        applyTransform();
    }

    @Override
    public void setScale(float sx, float sy) {
        scaleX = sx * layerWidth;
        scaleY = sy * layerHeight;
        applyTransform();
    }
    
    @Override
    public void setScaledValue(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        applyTransform();
    }
    
    public void setSecondVideoMirror(Rotation rotation,boolean flipHorizontal, boolean flipVertical) {
    	if(secondVideoFilter!=null){
    		secondVideoFilter.setRotation(rotation,flipHorizontal,flipVertical);
    	}
	}
    
    public void setSecondVideoMirror(boolean flipHorizontal, boolean flipVertical) {
        	if(secondVideoFilter!=null){
        		// Always passes ROTATION_180 together with the flip flags.
        		secondVideoFilter.setRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical);
        	}
    	}

    
    public void setZoom(int type){
    	
    }
	
    
    protected final void updateFrameTexture() {
        // Clears frameAvailable before latching. A frame arriving during the update sets the flag
        // again, so it is picked up on the next call.
        if (frameAvailable) {
            synchronized(frameSignal) {
            	 frameAvailable = false;
            }
            videoTexture.updateTexImage();
            secondVideoTexture.updateTexImage();
            videoTexture.getTransformMatrix(transformMatrix); 
        }
    }
}
