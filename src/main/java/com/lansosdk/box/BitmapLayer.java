package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class BitmapLayer extends Layer {

	private final GeometryBuffer geometry = new GeometryBuffer(QuadCoords.RECTANGLE); // 用于显示内容.

	private final Object lock = new Object();
	private volatile boolean ready = false;
	private float[] mvpMatrix = new float[16];

	private Object bitmapLock = new Object();
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;

	private boolean useMipmap = false;
	private int bitmapTextureId;
	private boolean bitmapChanged;
	private boolean sizeInitialized = false;
	private boolean antiAlias = true; // 切换图片后生成纹理时使用.

	private SubLayerManager subLayerManager; // subLayerManager负责Opacitylayer,和AnimationLayer的全部动作

	public static boolean switchBitmapScaleEnable = false; // 切换图片后, 是否按新图片尺寸重新适配图层大小.

	/**
	 * 创建使用指定位图.
	 * 
	 * @param bitmap
	 *            不能为空
	 *
	 */
	public BitmapLayer(Bitmap bitmap) {
		this.bitmap = bitmap;
		// A null bitmap throws here, as the constructors read its size straight away.
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		useMipmap=false;
	}

	/**
	 * 指定大小初始化.
	 * 
	 * @param bitmap
	 * @param width
	 *            设置的宽
	 * @param height
	 *            设置的高
	 * @param updateMode
	 *            指此Layer是什么模式, 是主动设置 , 还是自动更新更新;
	 *
	 */
	public BitmapLayer(Bitmap bitmap, int width, int height, GPUImageFilter filter, DrawPadUpdateMode updateMode) {
		super(width, height, filter, updateMode);
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		useMipmap=false;
	}

	/**
	 * 指定大小初始化.
	 * 
	 * @param bitmap
	 * @param useMipmap
	 *            生成纹理时是否使用mipmap.
	 * 
	 * @param width
	 *            设置的宽
	 * @param height
	 *            设置的高
	 * @param updateMode
	 *            指此Layer是什么模式, 是主动设置调用updateframe 还是自动更新更新;
	 *
	 */
	public BitmapLayer(Bitmap bitmap, boolean useMipmap, int width, int height, GPUImageFilter filter, DrawPadUpdateMode updateMode) {
		super(width, height, filter, updateMode);
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		this.useMipmap=useMipmap;
	}
	
	private void fitToLayer(){
		int fbw =bitmapWidth;
		int fbh=bitmapHeight;
		float w = fbw;
		float h = fbh;
		// Only shrinks when the bitmap's area exceeds the pad's; a bitmap wider than the pad
		// fits its width, any other its height: a 1920x1080 bitmap on a 1280x720 pad fits to
		// 1280x720, a 1600x1200 one to 960x720. Smaller bitmaps keep their own size.
		if(fbw*fbh >padWidth*padHeight){ //面积大于容器时, 等比缩放到容器内.
			  if(fbw*padHeight>fbh*padWidth){
				  w=padWidth;
				  h=fbh*w/fbw;
			  }else{
				  h=padHeight;
				  w=fbw*h/fbh;
			  }
		}
		if (transform != null) {
			transform.setSize(w, h);
		}
		this.layerWidth=(int)(w);
		this.layerHeight=(int)(h);
		
		applyEffects();
	}
	
	@Override
	protected final boolean isFrameReady() {
		synchronized (lock) {
			ready = false;
			try {
				// Waits up to 500 ms for initFilters; false means the layer did not become ready
				// in time.
				lock.wait(500);
			} catch (Exception e) {
			}
		}
		return ready;
	}

	
	/**
	 * 添加子图层
	 * 
	 * @return 子图层, 尚未初始化时返回null
	 */
	public SubLayer addSubLayer() {
		if( subLayerManager!=null){
			return subLayerManager.addSubLayer();
		}else{
			return null;
		}
	}
	
	/**
	 * 添加子图层, 可指定是否使用主图层的滤镜.
	 * 
	 * @return 子图层, 尚未初始化时返回null
	 */
	 public SubLayer addSubLayerUseMainFilter(boolean mainFilter) { 
		 if( subLayerManager!=null){
				return subLayerManager.addSubLayerUseMainFilter(mainFilter);
			}else{
				return null;
			}
	  }	 
	
	@Override
	protected final int initFilters() {
		super.initFilters();

		if (bitmap != null) {
			if (transform == null) {
				transform = new LayerRenderer(geometry);
			}
			// -1 is passed to the loader as its second argument.
			bitmapTextureId = BitmapTextureLoader.loadTexture(bitmap,-1,useMipmap);
			
			if (padWidth > 0 && padHeight > 0 && !sizeInitialized) {
				// The orthographic matrix maps pad pixels to clip space, with the origin at the
				// bottom left.
				Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
				transform.setPosition(padWidth / 2f, padHeight / 2);
				
				fitToLayer();
				// Size is fitted only once; later pad changes do not refit unless
				// switchBitmapScaleEnable is set.
				sizeInitialized = true;
			}
		}
		
		// The sub-layer manager is created even when bitmap is null, so runAnimations and
		// updateContent can use it; a later call keeps it and its sub-layers.
		if(subLayerManager==null){
			subLayerManager=new SubLayerManager(padWidth,padHeight,3);
		}
		applyEffects();
		subLayerManager.setLayerSize(layerWidth, layerHeight); // 设置子图层的尺寸.
		
		synchronized (lock) {
			// Wakes a thread blocked in isFrameReady.
			ready = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	protected final void release() {
		super.release();
		if (subLayerManager != null) {
			subLayerManager.release();
			subLayerManager = null;
		}
	}

	@Override
	protected final void drawContent() {
	}

	@Override
	protected final boolean isContentReady() {
		return true;
	}

	@Override
	protected final void runAnimations() {
		synchronized (bitmapLock) {
			if (bitmapChanged && bitmap!=null) {
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				// The old texture is deleted on the GL thread before the new bitmap is uploaded.
				GLES20.glDeleteTextures(1, new int[] { bitmapTextureId }, 0);
				// The antiAlias flag is passed in the slot the initial upload used for useMipmap.
				bitmapTextureId = BitmapTextureLoader.loadTexture(bitmap,-1, antiAlias);

				if(switchBitmapScaleEnable){
					fitToLayer();
				}
			    bitmapChanged = false;
			}
		}
		
		super.runAnimations();
		setTextureId(bitmapTextureId);
		// Passes both the raw bitmap texture and the texture after the base layer's filter step.
		subLayerManager.updateTextures(bitmapTextureId, getTextureId());
	}

	@Override
	protected final void updateContent() {
        
        // Preview visibility is checked for a redraw, encode visibility otherwise.
        if(consumeRedraw()){ //如果可以绘制本Layer
			
        	if(isPreviewVisible()){
        		transform.draw(effects, mvpMatrix, getTextureId(),null);
        	}
			
		}else{
			if (isEncodeVisible()) {
				transform.draw(effects, mvpMatrix, getTextureId(),null);
			}
		}
        // Sub-layers are drawn after the main layer, so they appear on top.
        subLayerManager.drawSubLayers();
	}

	@Override
	protected final boolean isLayerReady() {
		return true;
	}

	@Override
	protected final void applyMirror() {
		super.applyMirror();
		if(subLayerManager!=null){
			subLayerManager.applyMirror();
		}
	}

	@Override
	protected final void resetMirror() {
		super.resetMirror();
		if(subLayerManager!=null){
			subLayerManager.resetMirror();
		}
	}
	
	@Override
	protected final void applyPendingFilter() {
		super.applyPendingFilter();
		if( subLayerManager!=null){
			subLayerManager.applyPendingFilter();
		}
	}
	
	
	
	
	/**
	 * 删除所有子图层
	 */
	public void removeAllSubLayer(){
		if(subLayerManager!=null){
			subLayerManager.removeAllSubLayers();
		}	
	}


	/**
	 * 删除指定的子图层
	 * 
	 * @param subLayer 要删除的子Layer;
	 */
	public void removeSubLayer(SubLayer subLayer) {
		if(subLayer!=null){
			if( subLayerManager!=null){
			    subLayerManager.removeSubLayer(subLayer);
			}
		}
	}
 
	
	@Override
	public void setScale(float mul) {
		if (transform != null) {
			// Scale is relative to the fitted layer size, not the current size, so calls do not
			// build on each other.
			float w = layerWidth * mul;
			float h = layerHeight * mul;
			transform.setSize(w, h);
		}
	}

	@Override
	public void setScale(float sx, float sy) {
		if (transform != null) {
			float w = layerWidth * sx;
			float h = layerHeight * sy;
			transform.setSize(w, h);
		}
	}
	
	/***
	 * 切换图片, 同时切换抗锯齿的模式;
	 * 
	 * @param newBitmap 新图片;
	 * @param antiAlias 新图片是否开启抗锯齿;
	 * 
	 * 参考:switchBitmap方法;
     *
	 */
	public void switchBitmap(Bitmap newBitmap,boolean antiAlias){
		synchronized (bitmapLock) {
			// Only marked here; the texture is replaced on the next runAnimations on the GL
			// thread.
			this.bitmap = newBitmap;
			bitmapChanged = true;
			this.antiAlias=antiAlias;
		}
	}
	
	/**
	 * 切换为新的图片.
	 * 
	 * 该方法为异步方法, 在下一帧绘制时生效.
	 * 
	 * @param newBitmap 新图片;
	 *
	 */
	public void switchBitmap(Bitmap newBitmap) {
		synchronized (bitmapLock) {
			this.bitmap = newBitmap;
			bitmapChanged = true;
		}
	}
}
