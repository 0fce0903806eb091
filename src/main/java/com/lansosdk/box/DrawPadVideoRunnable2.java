/*
 * Renders a source video through a stack of GL layers on its own thread, encodes each composed
 * frame, and then combines the encoded video with audio into outputPath. The constructors probe
 * the source and build the main audio source. Callers may then add time edits, sub audio and
 * layers before startDrawPad. startDrawPad starts run() on a new thread and blocks until run
 * signals success or failure. Layer, order and filter changes made from other threads are queued
 * and applied by processPendingOps between frames. Release, stop and cancel clear running and wait
 * for the thread's last signal.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class DrawPadVideoRunnable2 extends DrawPad implements Runnable{
	/**
	 * Source media path; the FileParameter constructor takes it from fileParameter.dataSource.
	 */
	private final String path;
	private BoxMediaInfo mediaInfo;
	private int bitrate=0;
	/**
	 * Replaced in run by the probed frame rate; renderFrame uses it only when the frame timer is
	 * off.
	 */
	private float frameRate=25;

	/**
	 * Guards pendingPositionChange, bringToBackLayer and bringToFrontLayer, which callers set and
	 * processPendingOps consumes.
	 */
	private Object layerLock = new Object();


	/**
	 * Guarded by the pendingRemoveLayers monitor, not by layerLock.
	 */
	private boolean pendingRemoveAll;
	private ArrayList pendingRemoveLayers;
	private ArrayList pendingAddLayers;
	private AudioPad audioPad = null;
	/**
	 * Set by any successful addSubAudio; run uses it to decide whether the audio pad is kept.
	 */
	private boolean hasSubAudio = false;
	private AudioSource mainAudioSource = null;

    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
	private LayerPositionChange pendingPositionChange = null;

	/**
	 * Guards the four filter fields below; filterMode 0 means nothing pending, 1 a single filter,
	 * 2 a filter list.
	 */
	private Object filterLock=new Object();
	private int filterMode=0;
	private Layer filterLayer=null;
	private ArrayList filterList=null;
	private GPUImageFilter filterObject=null;
	private VideoLayer mainVideoLayer;

	private GPUImageFilter filter = null;

	private final String outputPath;

	private VideoEncoder encoder = null;

	/**
	 * A value above zero shortens the silent main audio, offsets the main audio, and selects the
	 * VideoLayer constructor with a start offset.
	 */
	private long startTimeUs = 0;
	/**
	 * Value returned by startDrawPad once run has signalled.
	 */
	private boolean encodeStarted = false;

	private final static String TAG = LanSoEditorBox.LOG_TAG;

	private FileParameter fileParameter;
	private String tempVideoPath = null;
	private String tempAudioPath = null;

    private final Object signalLock = new Object();
    private volatile boolean signaled = false;

    /**
     * Set true here and in initMedia, and nothing in this class sets it false, so frame times come
     * from syncTimeUs.
     */
    private boolean useFrameTimer = true;
    private FrameClock frameTimer = new FrameClock(TAG);
    /**
     * Latest decode time of the main video layer; hasSyncTime marks a value not yet rendered.
     */
    private long syncTimeUs = -1;
    private boolean hasSyncTime = false;
    private Thread renderThread;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * Last positive time reported by drainOutput or finish, used as the -t duration of the final
     * mux.
     */
    private long lastTimeUs = 0;
    private boolean running = false;
    private boolean cancelled = false;
    
    
	/**
	 * Edit ranges are read once in run before the loop starts, so ranges added after startDrawPad
	 * returns are not applied.
	 */
	private List timeStretches = new ArrayList();//时间变速。
	private List timeFreezes = new ArrayList();//时间冻结
	private List timeRepeats = new ArrayList();//时间重复播放
	
	 private int videoWidth;
    private int videoHeight;

    /**
	 * 
	 * @param path
	 * @param width 编码的宽度
	 * @param height 编码的高度
	 * @param mBitRate 编码的码率,如果输入0,则自动计算.
	 * @param filter 设置的特效.
	 */
	public DrawPadVideoRunnable2(Context context,String path,int width,int height, int mBitRate,GPUImageFilter filter,String videoOutputPath) {
		super(context, width, height);

		this.path = path;
		this.pendingRemoveLayers = new ArrayList();
		this.pendingAddLayers = new ArrayList();

		this.filter = filter;

		this.filterList = null;
		this.bitrate = mBitRate;
		this.outputPath = videoOutputPath;

		// Probing here builds the audio pad at construction, so setIngoreAudio, addSubAudio and
		// getMainAudioSource work before startDrawPad.
		initMedia();
	}

	/**
	 * 从指定的开始时间处理视频.
	 * @param path
	 * @param videoStartUs 视频开始时间,单位us
	 * @param width 编码的宽度
	 * @param height 编码的高度
	 * @param mBitRate 编码码率
	 * @param filter 设置的特效
	 */
	public DrawPadVideoRunnable2(Context context,String path,long videoStartUs, int width,int height, int mBitRate,GPUImageFilter filter,String videoOutputPath) {
		super(context, width, height);

		this.path = path;
		this.pendingRemoveLayers = new ArrayList();
		this.pendingAddLayers = new ArrayList();

		this.filter = filter;
		this.bitrate = mBitRate;
		this.outputPath = videoOutputPath;
		
		// Must be set before initMedia, which uses it to offset the main audio.
		this.startTimeUs = videoStartUs;

		initMedia();
	}

	/**
	 * Leaves startTimeUs at 0, so run builds the main VideoLayer from fileParameter.
	 */
	public DrawPadVideoRunnable2(Context context,FileParameter fileParameter,int width,int height,int mBitRate,GPUImageFilter filter,String videoOutputPath) {
		super(context, width, height);

		this.path = fileParameter.dataSource;
		this.pendingRemoveLayers = new ArrayList();
		this.pendingAddLayers = new ArrayList();

		this.fileParameter = fileParameter;

		this.filter = filter;
		this.bitrate = mBitRate;
		this.outputPath = videoOutputPath;
		
		this.startTimeUs = 0;

		initMedia();
	}

	/**
	 * Builds ffmpeg-style arguments: input 0 is audioPath and input 1 is videoPath, the audio of
	 * input 0 and video of input 1 are mapped, both streams are copied without re-encoding,
	 * aac_adtstoasc is applied to audio, and the output is overwritten. Returns the editor's
	 * result code; run passes the source path as audioPath so the source's own sound is used.
	 */
	private static int mergeAudioVideo(String videoPath,String audioPath,String outputPath)
	{	
		List<String> commands = new ArrayList<String>();
		commands.add("-i");
		commands.add(audioPath);
        commands.add("-i");
        commands.add(videoPath);
		commands.add("-map");
		commands.add("0:a");
		commands.add("-map");
		commands.add("1:v");
		
		commands.add("-acodec");
		commands.add("copy");
		commands.add("-vcodec");
		commands.add("copy");
		
		
        commands.add("-absf");
        commands.add("aac_adtstoasc");
        
        commands.add("-y");
        commands.add(outputPath);

        int outcode=1;
        
        String[] command = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            command[i] = commands.get(i);
        }

        BoxVideoEditor editor=new BoxVideoEditor();
        outcode=editor.executeVideoEditor(command);
        return outcode;
        
	}
	/**
	 * renderThread is null until run starts, so before then every add* call queues its layer.
	 */
	private boolean isRenderThread(){
        return Thread.currentThread() == renderThread;
    }

	/**
	 * With no audio in the source, the main audio is silence lasting the video time after the
	 * start offset: vDuration 10 s and startTimeUs 2,000,000 give 8 s. Otherwise the source's
	 * audio is used from startTimeUs, with aDuration in seconds turned to microseconds, so 12.5 s
	 * becomes 12,500,000.
	 */
	private void initMedia() {
		useFrameTimer = true;

		mediaInfo = new BoxMediaInfo(path, false);
		mediaInfo.prepare();

		audioPad = new AudioPad(context);
		if (!mediaInfo.isHaveAudio()) {
//			因为没有音频，则添加静音轨道。时长是视频的时长
			float vstart =  startTimeUs/1000000f;
			float audio2VideoDuration = (mediaInfo.vDuration) - vstart;
			mainAudioSource = audioPad.addMainAudio(audio2VideoDuration);
		} else {
			// 音频时长转换成us
			mainAudioSource = audioPad.addMainAudio(path, startTimeUs,
					(long) (mediaInfo.aDuration * 1000 * 1000));
		}
	}
	
	 /**
	  * Blocks until signalReady. Callers clear the flag before they start or stop the render
	  * thread, so a signal sent before this call is not lost. Interrupts are swallowed and the
	  * wait continues.
	  */
	 private void waitForSignal() {
        synchronized (signalLock) {
            // The loop re-checks the flag, so a spurious wakeup does not end the wait early.
            while (!signaled) {
                try {
                    signalLock.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * notify wakes a single waiter; the thread blocked in startDrawPad, release, releaseDrawPad or
     * cancelDrawPad is the one waiting.
     */
    private void signalReady() {
        synchronized (signalLock) {
            signaled = true;
            signalLock.notify();
        }
    }

    /**
     * Lets a caller blocked in startDrawPad return false, and reports the error ERROR_EXECUTE.
     */
    private void onStartFailed() {
        encodeStarted = false;
        sendProgress(ERROR_EXECUTE);
        signalReady();
    }

    /**
     * Runs on the render thread once per loop pass, in a fixed order: removals, then additions,
     * then one position change, then back, then front, then a filter swap. Each group holds only
     * its own lock, so callers on other threads block only briefly.
     */
    private void processPendingOps() {
        synchronized (pendingRemoveLayers) {
            // A remove-all drops every attached layer and discards any queued single removals.
            if (pendingRemoveAll) {
				clearLayers();
				
                pendingRemoveLayers.clear();
                pendingRemoveAll = false;
            }
            if (pendingRemoveLayers.size() > 0) {
                // Walking backwards keeps remove(i) from shifting entries not yet visited.
                for (int i = pendingRemoveLayers.size() - 1; i >= 0 ; i--) {
                    Layer l = (Layer) pendingRemoveLayers.get(i);
                    detachLayer(l);
                    l.release();
                    pendingRemoveLayers.remove(i);
                }
                pendingRemoveLayers.clear();
            }
        }
        synchronized (pendingAddLayers) {
            if (pendingAddLayers.size() > 0) {
                for (int i = 0; i < pendingAddLayers.size(); ++i) {
                    Layer l = (Layer) pendingAddLayers.get(i);
                    // initFilters runs here because the encoder's GL context is current on this
                    // thread.
                    l.initFilters();
                    addLayer(l);
                }
                pendingAddLayers.clear();
            }
        }
        synchronized (layerLock) {
            // At most one position change is applied per pass; changeLayerPosition and
            // swapTwoLayerPosition drop new requests while one is pending.
            if (pendingPositionChange != null) {
                moveLayer(pendingPositionChange);
                pendingPositionChange = null;
            }
            if(bringToBackLayer != null){
                bringLayerToBack(bringToBackLayer);
                bringToBackLayer = null;
            }
            if(bringToFrontLayer != null){
                bringLayerToFront(bringToFrontLayer);
                bringToFrontLayer = null;
            }
        }
        
        synchronized(filterLock){
        	if(filterMode>0 && filterLayer!=null)
        	{
        		if(filterMode==1)
        		{
        			filterLayer.setFilter(filterObject);
        		}else{
        			filterLayer.setFilterList(filterList);
        		}
        		// Clearing all four fields after use stops the same filter from being applied
        		// again on the next pass.
        		filterLayer=null; filterMode=0; filterList=null; filterObject=null;
        	}
        }
    }
    
    /**
     * Releases queued additions, queued removals and attached layers, in that order; run calls it
     * after the loop and on the exception path.
     */
    private void releaseAllLayers() {
        if (pendingAddLayers.size() > 0) {
            for (int i = pendingAddLayers.size() - 1; i >= 0 ; i--) {
                Layer l = (Layer) pendingAddLayers.get(i);
                l.release();
                pendingAddLayers.remove(i);
            }
            pendingAddLayers.clear();
        }
        if (pendingRemoveLayers.size() > 0) {
            for (int i = pendingRemoveLayers.size() - 1; i >= 0 ; i--) {
                Layer l = (Layer) pendingRemoveLayers.get(i);
                l.release();
                pendingRemoveLayers.remove(i);
            }
            pendingRemoveLayers.clear();
        }
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0 ; i--) {
                Layer l = layers.get(i);
                l.release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * Starts the video encoder before the audio pad.
     */
    private void startEncode() {
		encoder.startEncoding();

		if (audioPad != null) {
			audioPad.start();
		}
	}

    /**
     * recordPaused and refreshPaused come from DrawPad; either one stops frames from being driven
     * in run.
     */
    private boolean isPaused() {
        return recordPaused || refreshPaused;
    }

	public void adjustEncodeSpeed(float speed){
		// 空实现
	}

	/**
	 * Returns without rendering when recording is paused or when the frame clock declines
	 * syncTimeUs. Without the timer the time is frameCount times 1,000,000 divided by frameRate:
	 * frame 50 at 25 fps gives 2,000,000 µs, and a zero frame rate falls back to dividing by 25.
	 */
	private void renderFrame() {
        if (recordPaused) {
        	 return;
        }
        if (useFrameTimer && !frameTimer.shouldDrawFrame(syncTimeUs)){ //不够一帧的时间.则不处理.
            return;
        }

		long drawPadTime;
		if(useFrameTimer){
			drawPadTime = syncTimeUs;
		}else{
			drawPadTime = frameCount * 1000000L;
            if(frameRate!=0){
                drawPadTime = (long)(drawPadTime/(frameRate));
            }else{
                drawPadTime = (drawPadTime/25);
            }
		}
		
		// Counts rendered frames even while the timer supplies the time.
		frameCount++;//这个是用来计算每一帧时间的.结合帧率使用.
		
		// All layers get the same time before progress callbacks, so callbacks see a consistent
		// frame time.
		for (Layer l : layers) {
            l.setTimestamp(drawPadTime);
        }

        notifyThreadProgress(drawPadTime);			
        sendRunTime(drawPadTime);

        // buildLayer and destoryLayer bracket the animation and content updates of all layers.
        LayerShader.buildLayer(0, 0, 0, 0);
        synchronized (this) {
            if(encoder != null){
                for (Layer layer : layers) {
                    layer.runAnimations();
                    layer.updateContent();
                }

            }
        }
        LayerShader.destoryLayer();

        // The composed frame is encoded with drawPadTime as its time, then handed to
        // renderOutFrame.
        if(encoder != null){
			encoder.encodeFrame(drawPadTime);
		}
        
        renderOutFrame(drawPadTime); 
		
	}
	 /**
	  * Every add* method follows this pattern: on the render thread the layer is set up and
	  * attached now; otherwise it is queued and processPendingOps attaches it on the next loop
	  * pass.
	  */
	 @Override
	    public BitmapLayer addBitmapLayer(Bitmap bitmap, GPUImageFilter filter) {

	        BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);
	        if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	        return layer;
	    }
	 
	    @Override
	    public CanvasLayer addCanvasLayer() {
	        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);
	        if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	        return layer;
	    }

	    @Override
	    public DataLayer addDataLayer(int width, int height) {
	        DataLayer layer = new DataLayer(width, height, padWidth, padHeight, null, updateMode);
	        if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	        return layer;
	    }	    
	    public GifLayer addGifLayer(int resId) 
	    {
	    	GifLayer layer = new GifLayer(context,resId, padWidth, padHeight,null,updateMode);
	    	if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	    	return layer;
	    }
	    
	    public GifLayer addGifLayer(String path) 
	    {
	    	GifLayer layer = new GifLayer(path, padWidth, padHeight,null,updateMode);
	    	if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	    	return layer;
	    }
	    
	    public MVLayer addMVLayer(String filePath, String maskFilePath)
	    {
	        MVLayer layer = new MVLayer(filePath, maskFilePath, true, false,padWidth, padHeight, updateMode);
	    	
	    	if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	    	return layer;
	    }
	    
	    public MVLayer addMVLayer(String filePath, String maskFilePath,boolean withUncompressData) 
	    {
	 	   MVLayer layer = new MVLayer(filePath, maskFilePath, true,withUncompressData, padWidth, padHeight, updateMode);
	    	if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	    	return layer;
	    }
	    
	    public YUVLayer addYUVLayer(int width, int height) {
	    	YUVLayer layer = new YUVLayer(context,width, height, padWidth, padHeight,null,updateMode);
	    	if (isRenderThread()) {
	            layer.initFilters();
	            addLayer(layer);
	        } else {
	            synchronized (pendingAddLayers) {
	                pendingAddLayers.add(layer);
	            }
	            layer.isFrameReady();
	        }
	        return layer;
	    }
	
	/**
	 * A range is kept only when end is above zero and above start: (2.0, 1,000,000, 3,000,000) is
	 * kept, and (2.0, 3,000,000, 1,000,000) is ignored.
	 */
	public void addTimeStretch(float rate,long cutStartTime,long cutEndTime){
		 
		if(cutEndTime>0 && cutEndTime>cutStartTime){
			timeStretches.add(new TimeRange(cutStartTime,cutEndTime,rate));
		}
	}
	/**
	 * Replaces the whole list, dropping ranges added earlier; run casts each element to TimeRange
	 * and skips a null list.
	 */
	public void addTimeStretch(List timeStretchList){
		this.timeStretches=timeStretchList;
	}
	
	/**
	 * Unlike addTimeStretch, no range check is done here.
	 */
	public void addTimeFreeze(long timeStart,long timeEnd){
		timeFreezes.add(new TimeRange(timeStart,timeEnd));
	}
	public void addTimeFreeze(List timeFreezeList){
		 this.timeFreezes=timeFreezeList;
	}
	public void addTimeRepeat(long cutStartTime,long cutEndTime,int rate){
		timeRepeats.add(new TimeRange(cutStartTime,cutEndTime,rate));
	}
	public void addTimeRepeat(List timeRepeatList){
		this.timeRepeats=timeRepeatList;
	}
	/**
	 * Only sets a flag; layers are cleared on the next processPendingOps pass.
	 */
	@Override
	public void removeAllLayer() {
		synchronized (pendingRemoveLayers) {
            pendingRemoveAll = true;
        }
	}

	/**
	 * The first request wins until it is applied; later calls in between are ignored.
	 */
	public void changeLayerPosition(Layer layer, int index) {
        synchronized (layerLock) {
            if (pendingPositionChange == null) {
                pendingPositionChange = new LayerPositionChange(layer, index);
            }
        }
	}

	/**
	 * Mirroring is set before and reset after each layer's content update, so it affects only that
	 * update.
	 */
	@Override
	protected final void onDraw() {
        for (Layer layer : layers) {
            layer.applyMirror();
            layer.updateContent();
            layer.resetMirror();
        }
	}

	

	/**
	 * A second call before the next loop pass replaces the first; only the last layer is moved.
	 */
	public void bringToBack(Layer bottomLayer){
        synchronized (layerLock) {
            bringToBackLayer = bottomLayer;
        }
    }

    public void bringToFront(Layer topLayer){
        synchronized (layerLock) {
            bringToFrontLayer = topLayer;
        }
    }

    public void swapTwoLayerPosition(Layer layerA,Layer layerB) {
        synchronized (layerLock) {
            if (pendingPositionChange == null) {
                pendingPositionChange = new LayerPositionChange(layerA, layerB);
            }
        }
	}

	/**
	 * A null layer is ignored; a later request replaces an unapplied earlier one, whether single
	 * or list.
	 */
	public void switchFilterTo(Layer layer, final GPUImageFilter filter) {
		synchronized (filterLock) {
			if (layer == null) {
				return;
			}
			filterLayer=layer;
			filterMode=1;
			filterObject=filter;
			filterList=null;
		}
	}
	public void switchFilterList(Layer layer, ArrayList filterList) {
		synchronized (filterLock) {
			if (layer == null) {
				return;
			}
			filterLayer=layer;
			filterMode=2;
			this.filterList=filterList;
			this.filterObject=null;
		}
	}
	
	/**
	 * 设置音频处理进度的监听.
	 * @param listener
	 */
	public void setAudioProgressListener(onAudioPadThreadProgressListener listener)
	{
		// Has no effect once the audio pad is gone, either from setIngoreAudio or because run
		// dropped it.
		if(audioPad!=null)
		{
			audioPad.setAudioPadThreadProgressListener(listener);
		}
	}
	  /**
	 * 获得主音频的AudioSource
	 * @return
	 */
	public AudioSource getMainAudioSource()
	{
		return this.mainAudioSource;
	}
	
	/**
	 * 添加子音频
	 * @param subAudioPath
	 * @return  
	 */
	public AudioSource addSubAudio(String subAudioPath)
	{
		// Returns null when the audio pad no longer exists; success marks hasSubAudio, so run
		// keeps the pad.
		SubAudioSource audio=null;
		if(audioPad!=null)
		{
		     audio=audioPad.addSubAudio(subAudioPath);
			if(audio!=null)
			{
				hasSubAudio=true;
			}
		}
		return audio;
	}

	/**
	 * 添加某一段子音频
	 * @param subAudioPath 音频路径
	 * @param mainAudioStartTimeUs 添加到主音频中的起始时间
	 * @param subAudioCutDuration        截取音频的时长,us. 
	 * @return
	 */
	public AudioSource addSubAudio(String subAudioPath,long mainAudioStartTimeUs,long subAudioCutDuration)
	{
		SubAudioSource audio=null;
		if(audioPad!=null)
		{
			// The cut starts at 0 and the duration is passed as the end time: a 3,000,000 µs
			// duration cuts 0 to 3,000,000.
			audio=audioPad.addSubAudio(subAudioPath, mainAudioStartTimeUs,0,subAudioCutDuration);
			if(audio!=null)
			{
				hasSubAudio=true;
			}
		}
		return audio;
	}
	
	/**
	 * 添加某一段子音频
	 * @param subAudioPath 音频路径
	 * @param mainAudioStartTimeUs 添加到主音频中的起始时间
	 * @param subAudioCutStartTimeUs 截取音频的起始时间,
	 * @param subAudioCutDurationUs   这一段音频截取的时长 
	 * @return
	 */
	public AudioSource addSubAudio(String subAudioPath,long mainAudioStartTimeUs,long subAudioCutStartTimeUs,long subAudioCutDurationUs)
	{
		SubAudioSource audio=null;
		if(audioPad!=null)
		{
			// The duration becomes an end time: start 1,000,000 with duration 2,000,000 gives an
			// end of 3,000,000.
			audio=audioPad.addSubAudio(subAudioPath, mainAudioStartTimeUs,subAudioCutStartTimeUs,subAudioCutStartTimeUs+subAudioCutDurationUs);
			if(audio!=null)
			{
				hasSubAudio=true;
			}
		}
		return audio;
	}
    @Override
	public void setUpdateMode(DrawPadUpdateMode mode, int fps) {

        // Both arguments are ignored; updateMode stays ALL_VIDEO_READY.
        synchronized (this) {
            // 不修改更新模式
        }
    }

	@Override
    public void release() {
        // Stops the loop and waits for run's last signal; unlike releaseDrawPad it neither marks
        // the run cancelled nor deletes temp files.
        if(running){
            signaled = false;
            running = false;
            waitForSignal();
        }
        running = false;
    }

	@Override
	public boolean startDrawPad() {

		// Starts a new thread only when not running; otherwise it returns the current
		// encodeStarted at once.
		if (!running) {
            setOutFrameEnabled(true);
            signaled = false;
            new Thread(this).start();
			waitForSignal();
		}
		return encodeStarted;
	}
	@Override
	public void stopDrawPad() {
		releaseDrawPad();
	}
	
	/**
	 * Passing true starts with refresh paused, so run skips encoding and frame driving until the
	 * flag is cleared.
	 */
	public boolean startDrawPad(boolean refreshPaused) {
        this.refreshPaused = refreshPaused;
        return startDrawPad();
    }

	@Override
	public void releaseDrawPad() {
        // While running, this marks the run cancelled, so run skips the final mux and the
        // completion message. After a normal finish it only deletes the temp video and audio
        // files.
        if (running) {
            setOutFrameEnabled(false);
            signaled = false;
            running = false;
            cancelled = true;
            waitForSignal();
        }
        drawPadBusy = false;
        running = false;
        FileUtils.deleteFile(tempAudioPath);
		FileUtils.deleteFile(tempVideoPath);
	}

	public void cancelDrawPad() {
        // Same steps as releaseDrawPad: the running loop is abandoned and temp files are removed.
        if (running) {
            // 如果合成已经开始,则直接放弃编码即可.
            setOutFrameEnabled(false);
            signaled = false;
            running = false;
            cancelled = true;

            waitForSignal();
        }
        drawPadBusy = false;
        running = false;
        FileUtils.deleteFile(tempAudioPath);
		FileUtils.deleteFile(tempVideoPath);
	}

    /**
     * 忽略音频,只在未运行时有效.
     */
	public void setIngoreAudio(){
		// With the pad gone, run still copies the source's own audio into the output when the
		// source has audio.
		if (audioPad != null && ! isRunning()) {
			audioPad.release();
			audioPad = null;
		}
	}

	public boolean isRunning(){
		return running;
	}
	@Override
	public void run() {

		// Fails before any setup; onStartFailed reports the error and lets startDrawPad return
		// false.
		if (path == null || outputPath == null) {
			Log.e(TAG,"path is null! error");
			onStartFailed();
			return;
		}
		frameRate = mediaInfo.vFrameRate;
		// A zero bitrate, width or height from the probe is treated as an unusable source.
		if((mediaInfo.vBitRate==0) || (mediaInfo.vCodecHeight==0) ||(mediaInfo.vCodecWidth==0)){
			Log.e(TAG,"mVideoInfo is error");
			onStartFailed(); 
			return;
		}
		
		try {

            // Pad size is aligned before the encoder is set up, so the encoder and viewport use
            // the aligned size.
            if (checkPadSize) {
				padWidth = GlUtils.alignSize(padWidth);
				padHeight = GlUtils.alignSize(padHeight);
			}
            // From here on, add* calls made on this thread attach layers immediately instead of
            // queueing them.
            renderThread = Thread.currentThread();
              
            // A bitrate of 0 from the caller, or checkBitRate, makes GlUtils derive it from the
            // pad's pixel count.
            if(checkBitRate || (bitrate==0)){
			    bitrate = GlUtils.computeBitrate(padWidth* padHeight,bitrate);
            }
			 
			encoder = new VideoEncoder();
			encoder.prepare();
			// With no sub audio added, the audio pad is dropped, and any original audio is copied
			// in later by mergeAudioVideo; a source's sound that is time-edited or starts later
			// stays in the pad, so the edited sound is merged.
			if (!hasSubAudio && audioPad != null && !(mainAudioSource != null && mediaInfo.isHaveAudio()
					&& (startTimeUs > 0 || (timeStretches != null && !timeStretches.isEmpty())
					|| (timeFreezes != null && !timeFreezes.isEmpty())
					|| (timeRepeats != null && !timeRepeats.isEmpty())))) {
				audioPad.release(); audioPad = null;
			}


            // When audio will be combined later, video is encoded to a temp file; otherwise
            // straight to outputPath.
            if(audioPad!=null || mediaInfo.isHaveAudio()){
                tempVideoPath = FileUtils.createVideoTempPath();
                encodeStarted = encoder.setup(padWidth, padHeight, bitrate,
                        (int)mediaInfo.vFrameRate,  tempVideoPath);

            }else{
            	encodeStarted = encoder.setup(padWidth, padHeight, bitrate,
            			(int)mediaInfo.vFrameRate, outputPath);
			}

            // On setup failure it signals with encodeStarted false, so startDrawPad returns false
            // without an error callback.
            if(!encodeStarted){
                signalReady();
                return;
            }
			// Makes the encoder's context current, which the GL calls and filter setup below need.
			encoder.makeCurrent();

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // On API 21 and up a 90 or 270 rotation swaps the size, so a 1920x1080 codec rotated
            // 90 gives 1080x1920. Below that the size is kept and the layer is rotated later.
            if (mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    videoWidth = mediaInfo.vCodecHeight;
                    videoHeight = mediaInfo.vCodecWidth;
                }else{
                    videoWidth = mediaInfo.vCodecWidth;
                    videoHeight = mediaInfo.vCodecHeight;
                }
            } else {
                videoWidth = mediaInfo.vCodecWidth;
                videoHeight = mediaInfo.vCodecHeight;
            }

            if (startTimeUs > 0) {
                mainVideoLayer = new VideoLayer(context, path, startTimeUs, videoWidth, videoHeight,
                        padWidth, padHeight, filter, updateMode);
            }
            else if(fileParameter!=null)
            {
                mainVideoLayer = new VideoLayer(context, fileParameter,padWidth, padHeight,filter,updateMode);
            }
            else {
                mainVideoLayer = new VideoLayer(context, path, 0, videoWidth, videoHeight,
                        padWidth, padHeight, filter, updateMode);
            }  
            // Each edit range goes to both the video layer and the main audio source, so the sound
            // follows the edited timing.
            if(timeStretches!=null){
            	Iterator it=timeStretches.iterator();
      	       while(it.hasNext())
      	       {
      	    	   TimeRange range=(TimeRange)it.next();
      	    	   mainVideoLayer.addTimeStretchForExecute(range.timeRate, range.startUs, range.endUs);
                   //设置播放视频的同时,播放音频.
               	if(mainAudioSource!=null)
               	{
               		mainAudioSource.addTimeStretch(range.startUs, range.endUs, range.timeRate);
               	}
        	    }
            }

            if(timeFreezes!=null){

                Iterator<TimeRange> it=timeFreezes.iterator();
                while(it.hasNext())
                {
                    TimeRange range=it.next();
                    mainVideoLayer.addTimeFreezeForExecute(range.startUs, range.endUs);
                    //设置播放视频的同时,播放音频.
                    if(mainAudioSource!=null)
                    {
                        mainAudioSource.addTimeFreeze(range.startUs, range.endUs);
                    }
                }
            }

        	if(timeRepeats!=null){

        		 Iterator<TimeRange> it=timeRepeats.iterator();
        	       while(it.hasNext())
        	       {
        	    	   TimeRange range=it.next();
        	    	   mainVideoLayer.addTimeRepeatForExecute(range.startUs, range.endUs, range.loopCnt);
                       //设置播放视频的同时,播放音频.
                   	if(mainAudioSource!=null)
                   	{
                   		mainAudioSource.addTimeRepeat(range.startUs, range.endUs, range.loopCnt);
                   	}
            	    }
        	}

        	// Filters are set up after the edits are added and before the layer is attached.
        	mainVideoLayer.initFilters();
            if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Rotates by the remaining angle: 90 gives 270, and 270 gives 90.
                mainVideoLayer.setRotate(360 - mediaInfo.vRotateAngle);
            }

            // The pad writes its mixed sound to a temp file through AudioFilter and must be
            // prepared before startEncode starts it.
            if (audioPad != null) {
                tempAudioPath = FileUtils.createAudioTempPath();
                AudioFilter audioFilter = new AudioFilter(tempAudioPath);
                audioPad.setAudioFilter(audioFilter);
                audioPad.prepare();
            }

            addLayer(mainVideoLayer);
            // While paused, encoding is deferred; the loop starts it once the pause ends.
            if (!isPaused() && encoder != null) {
                startEncode();
            }
            // These are set before signalReady, so startDrawPad returns true and isRunning already
            // reports true.
            running = true;
            encodeStarted = true;
            cancelled = false;
            signalReady();

            GlUtils.setViewport(padWidth,  padHeight);
            GlUtils.setupGlState();
            LayerShader.init();

            lastTimeUs = 0;

            // Ends when the main layer finishes decoding or running is cleared by release, stop,
            // cancel or a drain result of -2.
            while (!(mainVideoLayer.isDecodeEnded() ) && running) {

                /**
                 * 如果正在refresh或者刷新,则不予驱动
                 */
                if(!isPaused()){
                    if(encoder!=null && !encoder.isStarted()) startEncode();

                    for (Layer layer : layers) {
                        if(layer instanceof VideoLayer){ //如果正在等待.等待缓冲区数据!
                            // Spins until each video layer's canDecodeMore returns false.
                            while( ((VideoLayer)layer).canDecodeMore()){}
                        }
                    }

                    for (Layer layer : layers) {
                        if (layer instanceof VideoLayer) {
                            long t = ((VideoLayer) layer).getDecodeTimeUs();
                            // Only the main layer's non-negative decode time drives syncTimeUs;
                            // other video layers follow it.
                            if (t >= 0 && layer == mainVideoLayer) {
                                syncTimeUs = t;
                                hasSyncTime = true;
                            }
                        }
                        if (layer instanceof MVLayer ) {
                        	((MVLayer)layer).updatePlayback();
            			}
                        if (layer instanceof GifLayer ) {
                        	((GifLayer)layer).advanceFrame();
            			}
                    }


                    // A frame is composed only when the main layer has a new time and is ready. In
                    // every other case the encoder output is still drained so it does not back up.
                    if (hasSyncTime) {
                        boolean mainVideoReady=false;

                        if(mainVideoLayer!=null){
                            mainVideoReady=mainVideoLayer.isLayerReady();
                            mainVideoLayer.updateFrameIfNeeded();
                        }

                        if (mainVideoReady) {
                            for (Layer layer : layers) {
                                if (layer == mainVideoLayer) {
                                    continue;
                                }
                                if (layer instanceof VideoLayer) {
                                    ((VideoLayer) layer).isLayerReady();
                                    ((VideoLayer)layer).updateFrameIfNeeded();
                                }
                                if (layer instanceof CanvasLayer) {
                                    ((CanvasLayer) layer).drawContent();
                                }
                            }
                            /**
                             * 渲染总的画面
                             */
                            renderFrame();

                            if( encoder!=null){
                                long time=encoder.drainOutput(mainVideoLayer.isDecodeEnded());
                                // A drain result of -2 ends the loop as cancelled (no merge, no
                                // completion message) and reports ERROR_EXECUTE.
                                if(time==-2){
                                    sendProgress(ERROR_EXECUTE);
                                    running=false;
                                    cancelled=true;
                                }
                                // Only positive drain times are kept as the output duration.
                                if(time>0){
                                    lastTimeUs  =time;
                                }
                            }
                            // Cleared so the same decode time is not rendered twice.
                            hasSyncTime = false;

                        }else{
                            if(encoder!=null){
                                encoder.drainOutput(mainVideoLayer.isDecodeEnded());
                            }
                        }
                    }else{
                        if(encoder!=null){
                            encoder.drainOutput(mainVideoLayer.isDecodeEnded());
                        }
                    }

                }
                // Layers run and pending operations are applied on every pass, even when paused.
                runLayers();
                processPendingOps();
            }

            LayerShader.release();


            /**
             * 结束总的编码.
             */
            if (encoder != null) {
                // finish flushes the encoder; a positive result becomes the final duration.
                long time = encoder.finish();
                if (time > 0) {
                    lastTimeUs = time;
                }
            }
            releaseAllLayers();
            if(encoder!=null) {
                encoder.release(); encoder = null;
            }
            
            // On cancel the sound is dropped. Otherwise the temp video and temp audio are copied
            // into outputPath, trimmed to lastTimeUs in seconds when that exceeds 1 s: 8,400,000
            // gives -t 8.4, and 900,000 adds no -t.
            if (audioPad != null && mainAudioSource != null) {
                if (cancelled) {
                    audioPad.release();
                    audioPad = null;
                } else {
                    audioPad.joinSampleEnd();
                	
                	List<String> commands = new ArrayList<String>();
                	commands.add("-i");
                	commands.add(tempVideoPath);
                	commands.add("-i");
                	commands.add(tempAudioPath);

                    if(lastTimeUs>0){
                        float lastTime=(lastTimeUs)/1000000f;

                        if(lastTime>1){// 如果合成的时间大于1秒,才行合成时间.
                            commands.add("-t");
                            commands.add( String.valueOf(lastTime));
                        }
                    }
                    commands.add("-vcodec");
                    commands.add("copy");

                    commands.add("-acodec");
                    commands.add("copy");

                    commands.add("-y");
                    commands.add(outputPath);

                    String[] command = new String[commands.size()];
                    for (int i = 0; i < commands.size(); i++) {
                    			command[i] = commands.get(i);
                    }

                    BoxVideoEditor editor=new BoxVideoEditor();
                    editor.executeVideoEditor(command);
                }
            }
            //没有单独处理音频时,把原视频的音频合并到输出中.
            if (audioPad==null && mediaInfo.isHaveAudio() && !cancelled) {         
            	mergeAudioVideo(tempVideoPath,path,outputPath);
       }
            // Releases the pad after the mux, whichever branch ran.
            if(audioPad!=null)
            {
    			audioPad.release();
    			audioPad=null;
            }
			
            // running is cleared before the final signal, so a waiting caller sees the loop as
            // stopped.
            running = false;
            if (! cancelled) { 
                sendCompletedMessage();
            }
            signalReady();
			
            // Reset so a later start is not treated as cancelled.
            cancelled = false;

        } catch (Exception e) {
            Log.e(TAG,"DrawPad run is error!!!");
            LayerShader.release();
            releaseAllLayers();
            if (encoder != null) {
                encoder.release(); encoder = null;
            }
            if (audioPad != null) {
                audioPad.release(); audioPad = null;
            }
            running = false;
			e.printStackTrace();

            onStartFailed();
        }
	}
	
	

    @Override
	public void removeLayer(Layer layer) {
		if (layer != null) {
			// The layer is marked finished at once; it is detached and released on the next
			// processPendingOps pass.
			layer.markFinished();
			
            synchronized (pendingRemoveLayers) {
                pendingRemoveLayers.add(layer);
            }
		}
	}
	
    /**
     * Count of rendered frames; renderFrame uses it for the time when the frame timer is off.
     */
    private long frameCount = 0;
	
		public VideoLayer getMainVideoLayer()
	    {
			return mainVideoLayer;
	    }
		
		public VideoLayer addVideoLayer(String filePath,GPUImageFilter filter)
		{
		    VideoLayer layer = null;
	        BoxMediaInfo info = new BoxMediaInfo(filePath, false);
	        // Returns null unless the pad is running and the file probes successfully.
	        if (running && info.prepare()) {
	        	int width  = 0;
          		int height = 0;
          		
          		if (info.vRotateAngle == 90 || info.vRotateAngle == 270)
	      		{
	      		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	      		  {
	      			width = info.vCodecHeight;
	      			height = info.vCodecWidth;
	      		  }else
	      		  {
	      			width = info.vCodecWidth;
	      			height = info.vCodecHeight;
	      		  }
	      		}else
	      		{
      	    		width = info.vCodecWidth;
	      			height = info.vCodecHeight;
	      		}
	    
	    		layer = new VideoLayer(context, null, filePath, width, height, padWidth, padHeight,filter,updateMode); 
	            if (isRenderThread()) {
	                layer.initFilters();
	                addLayer(layer);
	            } else {
	                synchronized (pendingAddLayers) {
	                    pendingAddLayers.add(layer);
	                }
	                layer.isFrameReady();
	            }
	            // Below API 21 this layer is rotated by its own angle, while the main layer in run
	            // is rotated by 360 minus the angle.
	            if ((info.vRotateAngle == 90 || info.vRotateAngle == 270)
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if(info.vRotateAngle == 90)
                    	layer.setRotate(90);
                    else if(info.vRotateAngle == 270)
                    	layer.setRotate(270);
                }
	            // The file's sound is added as sub audio, which returns null if the audio pad is
	            // already gone.
	            if(info.isHaveAudio())
	            {
	            	addSubAudio(filePath);
	            }
	            
	        }
	        return layer;
		}
		
		
		/**
		 * run reads bitrate once at start, so later changes have no effect; 0 makes run compute a
		 * bitrate.
		 */
		public void setEncoderBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
}
