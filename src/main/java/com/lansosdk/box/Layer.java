/*
 * Base class for a layer that is composited onto a pad, holding its pad and content sizes,
 * visibility, a chain of filter stages, animations, colour and mask effects, and a transform for
 * position, rotation, mirror and scale. Subclasses report readiness and draw. setTextureId feeds
 * the incoming texture through each FilterStage in order and keeps the last stage's output. Filter
 * changes requested through switchFilterTo or switchFilterList are only stored under filterLock,
 * and they take effect when applyPendingFilter runs. initFilters creates the effects object once
 * and builds stages from the constructor's filter. Callbacks are posted through a handler bound to
 * the constructing thread's looper, or to the main looper.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * 所有图层的基类.
 * 
 * 主要是负责GL的绘制及滤镜处理 
 */
public abstract class Layer
{
	/**
	 * Visibility values accepted by setVisibility. canRender is true for the three values other
	 * than INVISIBLE, but only while the layer is not finished.
	 */
	public static final int VISIBLE=0;
	public static final int INVISIBLE = 4;
	public static final int VISIBLE_ONLY_PREVIEW=5;
	public static final int VISIBLE_ONLY_ENCODE=6;
	
	
	public static final float DEFAULT_ROTATE_PERCENT=0.0f;
	public static final int   DEFAULT_ZOOM_PERCENT=0;
	
	 
	/**
	 * layer/bitmap/video等的id标记, 多个调用方便处理
	 */
	public int mID =0;
	/**
	 * Read and written only under visibilityLock.
	 */
	private int visibility=VISIBLE;
	
	protected String  tag=null;
	/*所有layer放在pad中的宽度和高度;pad的宽度和高度*/
	protected int padWidth, padHeight;
	
	/**
	 * Used by applyEffects as the effects output size; this class never assigns layerWidth or
	 * layerHeight, so subclasses must set them.
	 */
	protected int layerWidth; 
	protected int layerHeight;

	 /*滤镜节点使用的内容宽度和高度,默认与pad相同*/
	protected int contentWidth, contentHeight;
	
	/**
	 * When transform is null, the position, rotation, mirror and scale setters do nothing, and the
	 * getters return 0 (or -1 for scale).
	 */
	protected LayerRenderer transform=null;
	/**
	 * Once true, isEncodeVisible, isPreviewVisible and canRender all return false whatever the
	 * visibility value.
	 */
	protected boolean finished=false;
	protected LayerEffects effects;
	/**
	 * Both constructors overwrite this initial value: the no-argument one with AUTO_FLUSH, the
	 * other with its argument.
	 */
	protected DrawPadUpdateMode updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;

	/**
	 * 每一个layer都有一个时间戳,运行动画时使用此值.
	 */
	protected long timestamp=0;
	/**
	 * Ordered chain of FilterStage objects, where each stage renders from the previous stage's
	 * output. It is null whenever no filter is set.
	 */
	private ArrayList filterNodes=null;
	
	/**
	 * After setTextureId this holds the last stage's output texture, or the input texture itself
	 * when there are no stages.
	 */
	private int textureId;
	
	protected onMVLayerEndListener  mvLayerEndListener=null;
	
	private Object visibilityLock=new Object();
	/**
	 * Holds the constructor's filter until initFilters turns it into stages; later filter changes
	 * do not use it.
	 */
	private ArrayList initialFilters=null;
	/**
	 * Guarded by animationLock; release sets it to null.
	 */
	private ArrayList animations;
	
	private Object animationLock=new Object();
	/**
	 * Set by requestRedraw and read-and-cleared by consumeRedraw, with no lock.
	 */
	private boolean redrawRequested=false;   //有未处理的场景需重绘
	
	private Object filterLock=new Object(); //切换滤镜的锁
	private int pendingFilterMode=0;        //0没有待切换的滤镜;1切换到单个滤镜,2切换到滤镜列表
	private ArrayList pendingFilters=null;  //缓存滤镜列表
	private GPUImageFilter pendingFilter=null;      //缓存滤镜
 
	
	/**
	 * Guarded by synchronized(this), the same monitor that markFinished uses.
	 */
	private int indexInDrawPad=0;
	onLayerAvailableListener availableListener=null;
	
	protected LayerHandler  handler;
	/**
	 * Pad and content sizes stay 0 until setSize is called; no initial filter is set.
	 */
	protected Layer(){
		 
		animations=new ArrayList();
		this.updateMode=DrawPadUpdateMode.AUTO_FLUSH;
		/*
		 * 尝试使用当前的Looper来做接受消息的回调.
		 */
		Looper   looper;
		// The chosen looper's thread is where messages from notifyLayerEnd and notifyAvailable are
		// handled; with a null handler those calls do nothing.
		if((looper =Looper.myLooper())!=null){ // 试着得到当前线程的Looper,不一定能得到
			handler = new LayerHandler(this,this,looper);
		}else if((looper=Looper.getMainLooper())!=null){ //试着得到主线程的Looper,也不一定行
			handler = new LayerHandler(this,this,looper);
		}else{
			handler =null;
		}
	}
	
	/**
	 * Content size starts equal to the pad size. A non-null filter becomes the single entry of
	 * initialFilters and is turned into a stage only when initFilters runs.
	 */
	protected Layer(int width, int height,
			GPUImageFilter filter, DrawPadUpdateMode updateMode) {

		this.padWidth = width;
		this.padHeight = height;
		
		this.contentWidth = this.padWidth;
		this.contentHeight = this.padHeight;
		
		animations=new ArrayList();
		this.updateMode=updateMode;
		
		 
		if(filter!=null){
			initialFilters=new ArrayList();
			initialFilters.add(filter);
		} 
		
		Looper   looper;
		if((looper =Looper.myLooper())!=null){ // 试着得到当前线程的Looper,不一定能得到
			handler = new LayerHandler(this,this,looper);
		}else if((looper=Looper.getMainLooper())!=null){ //试着得到主线程的Looper,也不一定行
			handler = new LayerHandler(this,this,looper);
		}else{
			handler =null;
		}
	}
	
	 
	 
	/**
	 * 
	 * @return 返回是否完成该layer的创建等.
	 */
	protected abstract boolean isLayerReady();
	protected abstract boolean isFrameReady();
	/**
	 * 得到当前layer的内容,准备GL环境,
	 * 需要GL线程调用
	 */
	protected abstract void updateContent();
	
	/**
	 * 内容是否准备完毕,准备完毕;则将图像送到GL等待绘制..
	 * @return
	 */
	protected abstract boolean isContentReady();
	/**
	 * 绘制当前layer到GL线程.
	 * 
	 * 此方法调用之前,确保绑定了GL环境
	 */
	protected abstract void drawContent(); 
	
	
	/**
	 * Adds stages only when filterNodes already exists, so callers create the list before calling
	 * it.
	 */
	private void addFilterGroup(GPUImageFilterGroup group) {
		if(filterNodes!=null &&  group!=null){
			// A filter group becomes two stages sized to the pad on both sides, unlike single
			// filters, which use the content size as input. The first stage takes the group's first
			// filter and the second its second filter, in that order.
			FilterStage fnode1=new FilterStage(padWidth, padHeight,padWidth,padHeight,102);
			fnode1.setFilter(group.getFilters().get(0));
			
			FilterStage fnode2=new FilterStage(padWidth, padHeight,padWidth,padHeight,102);
			fnode2.setFilter(group.getFilters().get(1));
			filterNodes.add(fnode1);
			filterNodes.add(fnode2);
		}
	}
	
	/**
	 * 首次调用时创建效果对象,并根据构造时传入的滤镜建立滤镜节点.
	 * @return 0
	 */
	protected int initFilters(){
		// The null check makes later calls return without rebuilding stages, even after setSize or
		// setContentSize.
		if(effects==null){
			effects=new LayerEffects();
			if(initialFilters!=null){
				filterNodes=new ArrayList();
				// A group goes through addFilterGroup; any other filter gets one stage that takes
				// content-size input and gives pad-size output.
				for(GPUImageFilter filter:(ArrayList<GPUImageFilter>)initialFilters){
					if(filter instanceof GPUImageFilterGroup){
						addFilterGroup((GPUImageFilterGroup) filter);
						continue;
					}
					FilterStage stage = new FilterStage(contentWidth, contentHeight,padWidth,padHeight,102); 
					stage.setFilter(filter); 
					filterNodes.add(stage);
				}
			}
		}
		// The result is 0 in every case.
		return 0;
	}
	
	
	/**
	 * 每次刷新时回调.
	 * @param myself
	 * @param timestampUS
	 */
	protected void onLayerTick(Layer myself,long timestampUS){}
	   
	   
	
	
	/**
	 * The content size is reset to the new pad size, so setContentSize must come after setSize to
	 * keep a different content size.
	 */
	protected final void setSize(int width, int height) {
		this.padWidth = width;
		this.padHeight = height;
		
		this.contentWidth = this.padWidth;
		this.contentHeight = this.padHeight; 
	}
	    
	protected final void setTextureId(int textureId) {
		// An input of -1 leaves the stored texture unchanged and runs no stage.
		if(textureId!=-1){
			this.textureId=textureId;
			if(filterNodes!=null && filterNodes.size()>0){
				// Each stage renders the current texture and replaces it with its own output. For
				// example, texture 5 through two stages ends as the second stage's output texture.
				for(int i=0;i<filterNodes.size();i++) {
					FilterStage  item=(FilterStage)filterNodes.get(i);
					item.render(this.textureId);
					this.textureId=item.getOutputTexture();
				}
			}
		}
	}
	 
	/**
	 * 设置contentWidth和contentHeight;
	 * @param width
	 * @param height
	 */
	protected final void setContentSize(int width, int height) {
		this.contentWidth = width;
		this.contentHeight = height;
	}
	 
	protected final void setTimestamp(long timestampUS){
		this.timestamp=timestampUS;
	}
	protected final int getTextureId(){
		return this.textureId;
	}
	 
	public static float getInsideWidth(int viewWidth,int viewHeight,int vw,int vh) {
		float comWidth=vw;
		// Only shrinks when the content area exceeds the view area. A source wider than the view
		// then takes the view width; otherwise the width is scaled by viewHeight/vh. For example,
		// view 720x1280 with source 1080x1920 gives 1080*1280/1920 = 720.
		if(vw*vh>viewWidth*viewHeight) { 
			 // vw*viewHeight > vh*viewWidth compares the aspect ratios vw/vh and
			 // viewWidth/viewHeight without dividing; true means the source is relatively wider
			 // than the view.
			 if(vw*viewHeight>vh*viewWidth) {
				 comWidth=viewWidth;
			 }else {
				 comWidth=comWidth*viewHeight/vh;
			 }
		}
		return comWidth;
	}
	public static float getInsideHeight(int viewWidth,int viewHeight,int vw,int vh) {
		// The height that goes with getInsideWidth: a source wider than the view is scaled by
		// viewWidth/vw, otherwise it takes the view height. For example, view 720x1280 with source
		// 1080x1920 gives 1280.
		float comHeight=vh;
		if(vw*vh>viewWidth*viewHeight) {  
			 // Same aspect test as getInsideWidth, so the width and height come from the same
			 // branch.
			 if(vw*viewHeight>vh*viewWidth) {
				 comHeight=comHeight*viewWidth/vw;
			 }else { 
				 comHeight=viewHeight;
			 }
		}
		return comHeight;
	}
	
	protected void applyMirror() {
		if(transform!=null)
		{
			transform.applyMirror();
		}
	}
	protected void resetMirror() {
		if(transform!=null)
		{
			transform.resetMirror();
		}
	}
	
	/**
	 * Has the same effect as resetMirror and resetLayerCoord.
	 */
	public void cancelLayerMirror(){
		
		if(transform!=null)
		   transform.resetMirror(); 
	}
	
	protected final void applyEffects(){ 
		if(effects!=null){
			// Needs effects, which exists only after initFilters, and layerWidth/layerHeight set
			// by a subclass.
			effects.setOutputSize(layerWidth, layerHeight,0); 
		}
	}
	 
	
	/**
	 * 添加动画,已添加的不重复添加
	 *
	 */
	public void addAnimation(Animation mAnimation){
		synchronized(animationLock){
		    // contains compares with equals, so adding the same animation again does nothing.
		    if(!animations.contains(mAnimation))
		    	animations.add(mAnimation);
		}
	}
	
	public void removeAnimation(Animation mAnimation){
		synchronized(animationLock){
		    if(animations.contains(mAnimation))
		    	animations.remove(mAnimation);
		}
	}
	public void removeAllAnimation(){
		synchronized(animationLock){
			animations.clear();
		}
	}
	//运行所有的动画..
	protected void runAnimations(){
		// Each animation runs with the layer's current timestamp, which setTimestamp sets before
		// this is called.
		synchronized(animationLock){  //有可能两个线程同时操作,所以这里加锁
			for(Animation mAnimation:(ArrayList<Animation>)animations){
				mAnimation.run(this, timestamp);
			}
		}
			
	}
	
	/**
	 * 设置滤镜列表,原有的滤镜节点会被释放;
	 * 列表为空时清除所有滤镜.
	 * @param filters
	 * @return
	 */
	protected final boolean setFilterList(List filters) {
		//先把原来的清理掉.
		if(filterNodes!=null && filterNodes.size()>0){
			// Old stages are torn down by destroying each stage's filter and then releasing the
			// stage; the list object is kept for reuse.
			Iterator iterator = filterNodes.iterator();
	        while(iterator.hasNext()){
	        	FilterStage   node=(FilterStage)iterator.next();
	        	GPUImageFilter oldFilter=node.getFilter();
	        	if(oldFilter!=null){
	        		oldFilter.onDestroy();
	        	}
	        	node.release();
	        }
			filterNodes.clear();
		}
		
		// A null or empty list sets filterNodes to null, so setTextureId passes the input texture
		// through unchanged.
		if(filters!=null && filters.size()>0){
			if(filterNodes==null){
				filterNodes=new ArrayList();
			}
			for(int i=0;i<filters.size();i++){
				GPUImageFilter filter  =(GPUImageFilter) filters.get(i);
				if(filter instanceof GPUImageFilterGroup ){
					addFilterGroup((GPUImageFilterGroup) filter);
				}else{
					// Same stage sizes as initFilters: content-size input, pad-size output.
					FilterStage stage = new FilterStage(contentWidth, contentHeight,padWidth,padHeight,102); 
					stage.setFilter(filter); 
					filterNodes.add(stage);
				}
			}
		}
		else{
			filterNodes=null;	
		}	
		return true;
	}
	
	/**
	 * Replaces every existing stage with one stage for this filter, or two stages for a group; a
	 * null filter leaves no stages. It always returns true.
	 */
	protected boolean setFilter(GPUImageFilter filter){
		if(filterNodes!=null && filterNodes.size()>0){
			Iterator iterator = filterNodes.iterator();
			
	        while(iterator.hasNext()){
	        	FilterStage   node=(FilterStage)iterator.next();
	        	GPUImageFilter oldFilter=node.getFilter();
	        	if(oldFilter!=null){
	        		oldFilter.onDestroy();
	        	}
	        	node.release();
	        }
			  filterNodes.clear();
		}
			
		if(filter!=null){
			if(filterNodes==null){
				filterNodes=new ArrayList();
			}
			if(filter instanceof GPUImageFilterGroup ){
				addFilterGroup((GPUImageFilterGroup) filter);
			}else{
				FilterStage stage = new FilterStage(contentWidth, contentHeight,padWidth,padHeight,102); 
				stage.setFilter(filter); 
				filterNodes.add(stage);
			}
		}
		else{
			filterNodes=null;	
		}
		return true;
    }
	
	
	
	/**
	 * After release, effects and filterNodes are null, so the colour and mask setters have no
	 * effect; animations is also null.
	 */
	protected void release(){
		
		if(animations!=null){
			animations.clear();
			animations=null;
		}
		
		if(effects!=null){
			effects.release();
			effects=null;
		}  
		
		if(filterNodes!=null && filterNodes.size()>0){
			Iterator iterator = filterNodes.iterator();
			
	        while(iterator.hasNext()){
	        	FilterStage   node=(FilterStage)iterator.next();
	        	GPUImageFilter filter=node.getFilter();
	        	if(filter!=null){
	        		filter.onDestroy();
	        	}
	        	node.release();
	        }
			  filterNodes.clear();
		}
		filterNodes=null;
	}

	public int getPadWidth() {
		return padWidth;
	}

	public int getPadHeight() {
		return padHeight;
	}
	
	/**
	 * 本LAYER在DrawPad中的索引位置(层位置)
	 * @return 返回索引值
	 */
	public int getIndexLayerInDrawPad() {
		synchronized(this){
	    	return indexInDrawPad;
		}
	}
	/**
	 * 设置本layer在DrawPad中的位置
	 * 
	 * @param index
	 */
	protected final void setIndexInDrawPad(int index){
		synchronized(this){
			indexInDrawPad=index;
		}
	}
	
	/**
	 * True for VISIBLE or VISIBLE_ONLY_ENCODE; isPreviewVisible is the matching test for
	 * VISIBLE_ONLY_PREVIEW.
	 */
	protected final boolean isEncodeVisible(){
		synchronized (visibilityLock) {
			return !finished && (visibility==VISIBLE_ONLY_ENCODE||visibility==VISIBLE);	
		}
	}
	protected final boolean isPreviewVisible(){
		synchronized (visibilityLock) {
			return !finished && (visibility==VISIBLE_ONLY_PREVIEW||visibility==VISIBLE);
		}
	}
	protected final boolean canRender(){
		synchronized (visibilityLock) {
			return !finished && (visibility==VISIBLE||visibility==VISIBLE_ONLY_PREVIEW||visibility==VISIBLE_ONLY_ENCODE);
		}
	}
	
	public int getId() {
		return mID;
	}
	public void setId(int id){
		mID=id;
	}
	
	public int getLayerWidth() {
		return layerWidth;
	}

	public int getLayerHeight() {
		return layerHeight;
	}

	
	public float getPositionX(){
		float ret=0;
		if(transform!=null){
			 ret= transform.getPositionX();
		}
		return ret;
	}
	
	
	
	/**
	 * 得到当前节点的Y坐标,左上角为0点,向下为Y正方向;
	 * @return
	 */
	public float getPositionY(){
		float ret=0;
		if(transform!=null){
			 // The transform measures Y upward from the bottom, so it is flipped against
			 // padHeight. With padHeight 1280 and transform Y 1080, this returns 200.
			 ret= padHeight-transform.getPositionY();
		}
		return ret;
	}
	
	/**
	 * 得到旋转角度
	 * 
	 * @return
	 */
	public float getRotation(){
		float ret=0;
		if(transform!=null){
			 ret= transform.getRotation();
		}
		return ret;
	}
	
 
	/**
	 * 得到X缩放值,未初始化时返回-1
	 * @return
	 */
	public float getScaleX(){
		// -1 marks a missing transform, as distinct from a real scale.
		float ret=-1;
		if(transform!=null){
			 ret= transform.getScaleX();
		}
		return ret;
	}
	
	/**
	 * 得到Y缩放值,未初始化时返回-1
	 * @return
	 */
	public float getScaleY(){
		float ret=-1;
		if(transform!=null){
			 ret= transform.getScaleY();
		}
		return ret;
	}
	
	public String getTAG() {
		return tag;
	}
	 
	public int getVisibility() {
		synchronized (visibilityLock) {
			return visibility;
		}
	}

	protected void markFinished()
	{
		// Locks on this, while the visibility checks that read finished lock visibilityLock.
		synchronized(this){
			finished=true;
		}
	}
	protected boolean isFinished()
	{
		return finished;
	}
	public void resetLayerCoord(){
		if(transform!=null){
			transform.resetMirror();
		}
	}
	/**
	 * 设置本layer的透明度 ,1为不透明,0为全透明
	 * 
	 */
	public void setAlphaPercent(float alpha)
	 {
		if(effects!=null){
			// Alpha is clamped to 0..1, and the call has no effect before initFilters has
			// created effects.
			if(alpha>1.0f){alpha=1.0f;}
			if(alpha<0){alpha=0.0f;}
			effects.setAlpha(alpha);
		}
	}
	
	/**
	 * 设置RGBA 颜色百分比,0到1.0
	 * 
	 * @param p
	 */
	public void setRGBAPercent(float p){  
		if(effects!=null){
			// All four channels get the same clamped value, so 0.5 also halves alpha; values above
			// 1 become 1 and negatives become 0.
			if(p>1.0f){p=1.0f;}
			if(p<0){p=0.0f;} 
			effects.setRed(p);
			effects.setGreen(p);
			effects.setBlue(p);
			effects.setAlpha(p);
		}
	} 
	/**
	 * 设置RED 颜色百分比,0到1.0
	 * 
	 * @param red
	 */
	public void setRedPercent(float red){
		
		if(effects!=null){
			if(red>1.0f){red=1.0f;}
			if(red<0){red=0.0f;} 
			effects.setRed(red); 
		}
	} 
	/**
	 * 设置GREEN 颜色百分比,0到1.0
	 * 
	 * @param green
	 */
	public void setGreenPercent(float green){
		
		if(effects!=null){
			if(green>1.0f){green=1.0f;}
			if(green<0){green=0.0f;} 
			effects.setGreen(green); 
		}
	}
	/**
	 * 设置BLUE 颜色百分比,0到1.0
	 * 
	 * @param blue
	 */
	public void setBluePercent(float blue){
		
		if(effects!=null){
			if(blue>1.0f){blue=1.0f;}
			if(blue<0){blue=0.0f;} 
			effects.setBlue(blue); 
		}
	}
	/**
	 * 设置圆形遮罩
	 * 
	 * @param radius
	 * @param center
	 */
	public void setVisibleCircle(float radius,PointF center ){
		
		if(effects!=null){
			effects.setVisibleCircle(radius, center);
		}
	}
	/**
	 * 圆形遮罩加边框
	 * @param radius
	 * @param left
	 * @param top
	 * @param width
	 * @param alpha
	 */
	public void setVisibleCircleeBorder(float radius ,float left ,float top ,float width ,float alpha ){
		if(effects!=null){
			effects.setVisibleCircleBorder(radius, left, top, width, alpha);
		}
	}
	
	/**
	 *按照传入的数值对Layer设置一个矩形遮罩,显示layer的一部分.
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setVisibleRect(float left,float top,float right,float bottom){
		if(effects!=null){
			effects.setVisibleRect(left, top, right, bottom);
		}
	}
	/**
	 * 矩形遮罩加边框
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param line_width:边框线宽
	 */
	public void setVisibleRectBorder(float left,float top,float right,float bottom,float line_width){
		if(effects!=null){
			effects.setVisibleRectBorder(left, top, right, bottom,line_width);
		}
	}
	/**
	 * 设置layer的位置,单位为像素,坐标左上角为(0,0)
	 * @param x
	 * @param y
	 */
	public void setPosition(float x, float y) {  
		if(transform!=null){
			// Converts from top-left origin to the transform's bottom-up Y. With padHeight 1280,
			// y=200 is stored as 1080, and getPositionY returns 200.
			y=padHeight-y;
			transform.setPosition(x, y);
		}
	}
	/**
	 * 设置图层旋转的角度
	 * @param angle
	 */
	public void setRotate(float angle) {
		if(transform!=null){
			transform.setRotation(angle);
		}
	} 
	/**
	 * 设置绕(x,y,z)轴的旋转角度
	 * 
	 * @param angle:旋转数值,单位是角度
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setRotate(float angle,float x,float y,float z){
		if(transform!=null){
			transform.setRotation(angle,x,y,z);
		}
	}
	public void setLayerMirror(boolean horizontal,boolean vertical){
		if(transform!=null){
			transform.setMirror(horizontal,vertical);
		}
	}
	
	
	
	public void setScale(float percent){

		if(transform!=null){
			// The percent scales the pad size, not the layer size: pad 720x1280 at 0.5 gives
			// 360x640.
			float scalex=padWidth*percent;
			float scaley=padHeight*percent;
			transform.setSize(scalex, scaley);
		}		
	} 
	/**
	 * 根据pad的宽高，对layer设置缩放；
	 * @param scalex
	 * @param scaley
	 */
	public void setScale(float scalex,float scaley){

		if(transform!=null){
			float w=padWidth*scalex;
			float h=padHeight*scaley;
			transform.setSize(w, h);
		}	
	}
	/*
	 * 直接设置缩放后的宽度和高度
	 */
	public void setScaledValue(float width,float height){
		
		// Values are passed as given, in pixels, with no relation to the pad size.
		if(transform!=null){
			transform.setSize(width, height);
		}
	}
	
	/**
	 * 设置标记
	 * @param tag
	 */
	public void setTAG(String tag) {
		this.tag = tag;
	}

	public void setVisibility(int v) {
		synchronized (visibilityLock) {
			// Any other value falls back to VISIBLE rather than being rejected; for example, 3
			// makes the layer visible.
			if(v==VISIBLE || v==INVISIBLE ||v==VISIBLE_ONLY_PREVIEW||v==VISIBLE_ONLY_ENCODE){
				this.visibility = v;	
			}else{
				this.visibility=VISIBLE;
			}  
		}
	}
 
	
	/**
	 * 缓存新的滤镜列表,在下次绘制前切换
	 */
	 public void switchFilterList(ArrayList filters){
		 // Only the reference is stored; the list is applied at the next applyPendingFilter. A
		 // later switchFilterTo or switchFilterList replaces this request, because only one
		 // pending mode is kept.
		 synchronized(filterLock){
			 pendingFilters=filters;
			 pendingFilterMode=2;
		 }
	}
	
	 public void switchFilterTo(GPUImageFilter filter){
		synchronized(filterLock){ 
			pendingFilter=filter;
			pendingFilterMode=1;
		}
	}
	/**
	 * 设置图层可用的监听.
	 * 
	 * @param listener
	 */
	public void setOnLayerAvailableListener(onLayerAvailableListener listener){
		availableListener=listener;
	}        
	
	
	/**
	 * 应用缓存的待切换滤镜
	 */
	protected void applyPendingFilter(){
		 // Mode 1 applies the single filter and mode 2 the list; everything is then cleared so
		 // that each request is applied once. A pending null filter or list removes all stages.
		 synchronized(filterLock){
			 if(pendingFilterMode>0){ 
				 if(pendingFilterMode==1){
					 setFilter(pendingFilter);
				 }else{
					 setFilterList(pendingFilters);
				 }
				 pendingFilterMode=0;
				 pendingFilters=null;
				 pendingFilter=null; 
			 }
		 }
	}  
	 
	/**
	 * 本Layer有内容需要进行绘制,采用此方法进行通知
	 */
	protected final void requestRedraw(){
			// No lock is used; repeated requests before consumeRedraw collapse into one.
			redrawRequested=true; 
	}
	/**
	 * 消耗掉本次绘制请求,设置为false,并返回原来的值
	 * 
	 * @return
	 */
	protected final boolean consumeRedraw(){
		// Returns true at most once per burst of requests, then false until requestRedraw is
		// called again.
		boolean value=redrawRequested;
		redrawRequested=false; 
		return value ; 
	}
	
	protected final void notifyLayerEnd(){
		if(handler!=null && availableListener!=null){
			// Posting instead of calling the listener directly runs the callback on the handler's
			// looper thread. Both notifications require availableListener to be set.
			handler.sendMessage(handler.obtainMessage(804));
		}
	}
	protected final void notifyAvailable(){
		if(handler!=null && availableListener!=null){
			handler.sendMessage(handler.obtainMessage(805));
		}
	}
}
