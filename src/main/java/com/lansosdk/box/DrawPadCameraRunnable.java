/*
 * Runs a camera-driven drawing pad on its own thread: run() builds an EGL context on the display
 * Surface, opens a CameraLayer, and loops compositing every layer to the screen and, when
 * recording, into a video encoder. Callers on other threads never touch the layer list; their add,
 * remove, reorder and filter-switch requests are queued under separate locks and applied by
 * processPendingLayers on the draw thread. startDrawPad, startEncoding and releaseDrawPad share a
 * wait/notify handshake (awaitSignal and sendSignal) to report results across threads. Frame
 * timestamps come from the microphone, an external audio line or a frame counter, then pass
 * through a TimeStretcher. segmentStart and segmentStop only set flags; the loop turns them into
 * encoder start and stop threads.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class DrawPadCameraRunnable extends DrawPad implements Runnable
{
    public static boolean forceExtMini=false;

    /**
     * Created in run and released when run ends or startup fails; displayWindow and encodeWindow
     * are both built on it.
     */
    private EglCore eglCore;
    
    private WindowSurface displayWindow;
    /**
     * Set by setDisplaySurface; if it is still null when run starts, startup fails and
     * startDrawPad returns false.
     */
    private Surface displaySurface=null;
    
    /**
     * Set by sendSignal and cleared when awaitSignal begins; awaitSignal's looping wait uses it to
     * tell a real notification from a timeout.
     */
    private volatile boolean waitNotified=false;
    private final Object waitLock = new Object();
    
    /**
     * True only while run merges the temporary video with the recorded music; the looping wait in
     * awaitSignal keeps waiting in 2-second slices only while this holds.
     */
    private boolean mergingAudio=false;
    /**
     * Set only when an external AudioLine exists outside segment mode; run later merges this file
     * with recordedMusicPath into outputPath and deletes it.
     */
    private String tempVideoPath=null;
    
    private boolean useMic=false;
    private MicLine  micLine=null;
    
    /**
     * audioLine is created by setRecordExtraPcm or setRecordExtraMp3; audioMixer is created only
     * by setRecordExtraMp3, which plays the file into audioLine.
     */
    private AudioLine audioLine=null;
    private AudioTrackMixer audioMixer=null;
    
    /**
     * Filled by releaseEncoder from audioLine.stop() when music mixing is off; segmentStart clears
     * it.
     */
    private String recordedMusicPath=null;
    
    private boolean useFrontCamera=false;
    private GPUImageFilter cameraFilter=null;
    private CameraLayer cameraLayer;
 
    /**
     * Set true by run after the camera is previewing; the draw loop runs while it holds, and
     * releaseDrawPad or a stopped audio mixer clears it to end the loop.
     */
    private boolean running=false;
    private boolean startSucceeded=false;
    
    /**
     * True only when setEncoderEnable received positive width, height, bitrate and frame rate.
     */
    private boolean encoderEnabled;
    private String  outputPath=null;
    
    private Thread drawThread;
    
    /**
     * Passed to every layer created here; setUpdateMode does not change it.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;
    
    /**
     * Guards one pending filter switch; a later switch request overwrites an earlier one that the
     * draw thread has not applied yet.
     */
    private Object filterLock=new Object();
    private Layer filterSwitchLayer=null;
    private GPUImageFilter filterToSwitch=null;
    private ArrayList  filterList=null;
    /**
     * 1 means a single filter, 2 a filter list.
     */
    private int filterSwitchType=0;//0表示不用切换.

    
    /**
     * run swaps these so width is never smaller than height before building the default
     * CameraLayer.
     */
    private int cameraWidth=0;
    private int cameraHeight=0;
    
    private boolean editMode=false;
    /**
     * Period of the FrameTask timer; setEncoderEnable sets it to 1000 / frameRate with integer
     * division, so 30 fps gives 33 ms.
     */
    private long frameIntervalMs=40;
    
    /**
     * Nanoseconds; divided by 1000 wherever a microsecond value is needed.
     */
    private long timestamp=0;
    /**
     * Starts at -1 so a first frame stamped 0 still passes the strictly-greater check in
     * encodeRecordFrame.
     */
    private long lastEncodedTimestamp = -1;
  
    private boolean fullScreen=false;
    
    /**
     * Microseconds (currentTimeMillis * 1000); below zero means no start time has been taken yet.
     */
    private long audioStartTime=-1;
    private long extraAudioOffset=0;
    /**
     * Total paused time in microseconds, accumulated by resumeRecordDrawPad and subtracted from
     * music-timed frames.
     */
    private long pausedAudioOffset = 0;
    private long pauseTime=0;//暂停时间，用于更新pausedAudioOffset
     
    /**
     * Joined by waitEncoderStart and waitSegmentStop so callers do not act on a half-built or
     * half-released encoder.
     */
    private Thread encoderStartThread;
    private Thread encoderStopThread;
     
    boolean encoderStarting=false;
    boolean segmentStopping=false;
     
    /**
     * Both lists double as their own locks; they are filled from caller threads and drained on the
     * draw thread.
     */
    private ArrayList<Layer> pendingRemoveLayers;
    private ArrayList<Layer> pendingAddLayers;
    private boolean removeAllPending;
    
    /**
     * Each slot holds one request; a second request before the next loop pass replaces the first.
     */
    private Object layerOrderLock=new Object();
    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
    private LayerPositionChange pendingLayerChange=null;

    /**
     * Set once the encoder starts and not cleared afterwards; from then on awaitSignal uses its
     * looping wait instead of a single 500 ms wait.
     */
    private boolean encodeStarted =false;

    
    /**
     * Only allocates the pending queues; no thread starts until startDrawPad.
     */
    public DrawPadCameraRunnable(Context context, int padWidth,int padHeight) {
        super(context,padWidth, padHeight);
        pendingRemoveLayers=new ArrayList<Layer>();
        pendingAddLayers=new ArrayList<Layer>();
        
        encodeStarted=false;
    }
       
    /**
     * The preview pass calls requestRedraw before updateContent on each layer, the encode pass
     * (isRecord true) only updateContent; both hold this monitor, which also guards layers in
     * drawPreviewFrame and processPendingLayers.
     */
    private void processLayers(boolean isRecord){
    	synchronized(this){
	  		 for(Layer layer:layers){
	  			 if(!isRecord){
	  				 layer.requestRedraw();
	  			 }
	  			 layer.updateContent(); 
	  		 }
    	}
	       
    }
    
    
    private int encodeWidth,encodeHeight;
    private int encodeBitrate,encodeFrameRate;
    /**
     * Maps raw frame times to output times for speed changes; recreated by each startEncoding.
     */
    private TimeStretcher speedController=null;
    private AudioSink videoEncoder=null;
    private float encodeSpeed=1.0f;
    private Object segmentLock=new Object();
    /**
     * Set by segmentStop, consumed by run's loop to launch EncoderStopTask, and cleared by
     * releaseEncoder or segmentStart; while set, startEncoding refuses to start.
     */
    private boolean segmentStopPending=false;
    /**
     * When true, video goes straight to outputPath and run skips the final audio merge.
     */
    private boolean inSegment=false;
    private WindowSurface encodeWindow=null;
    
    /**
     * Returns false when no encoder exists or prepare throws, so startEncoding can retry at a
     * lower bitrate.
     */
    private boolean prepareEncoder(int bitrate){
    	// The flag on AudioSink is static and therefore shared by every AudioSink; this branch
    	// only ever sets it.
    	if(editMode){
    		AudioSink.editModeVideo=true;
    	}
        boolean ret=false;
        try
        {
        	if(videoEncoder!= null)
        	{
        		// With external audio outside segment mode the video goes to a temp file for a
        		// later merge; otherwise it goes directly to outputPath.
        		if(audioLine!=null && inSegment==false){//有外部音频且不在分段录制时,视频先编码到临时文件
        			tempVideoPath=FileUtils.createVideoTempPath();
        			videoEncoder.prepare(encodeWidth, encodeHeight, bitrate, encodeFrameRate, tempVideoPath);
        		}else{
        			videoEncoder.prepare(encodeWidth, encodeHeight, bitrate, encodeFrameRate, outputPath);
        		}
        		ret=true;
        	}
        } catch (Exception e)
        {
        	Log.e("lansosdk",e.toString());
            // The encoder is kept for startEncoding's retry at 75% bitrate; it drops it if that fails too.
            sendSignal();
            ret=false;
        }
        return ret;
    }
    /**
     * 当前是否在绘制线程中调用;
     * @return true表示当前线程就是绘制线程,分层可以直接添加;
     */
    private boolean isDrawThread(){
    	if(Thread.currentThread()==drawThread){
    		return true;
    	}else{
    		return false;
    	}
    }

    /**
     * 根据录制的码率,分辨率等信息,创建编码器和编码用的窗口;
     */
    final boolean startEncoding(){
    	boolean ret=false;
		// Starting needs an enabled encoder, no encoder already present, and no segment stop still
		// pending. In every other case it reports ERROR_ENCODER_START and wakes the waiting caller.
		if(encoderEnabled && videoEncoder==null && segmentStopPending==false){
        	  
			// A fresh TimeStretcher and AudioSink are built each time; prepare decides whether
			// they are kept.
			speedController=new TimeStretcher();
            videoEncoder=new AudioSink();

            boolean ve_success=prepareEncoder(encodeBitrate);
            // The retry uses 75% of the bitrate, e.g. 2,000,000 becomes 1,500,000.
            if(!ve_success)ve_success=prepareEncoder((int)( encodeBitrate*0.75f));
              
            // Failure drops both new objects, keeps recording paused so encodeRecordFrame stops
            // drawing into the encoder, and wakes any waiter.
            if(!ve_success){
            	videoEncoder=null;
            	sendProgress(ERROR_ENCODER_START);

            	speedController=null;
            	recordPaused=true;
            	
				sendSignal();
				ret=false;
			}else{
				  
            	// The encoder window shares eglCore with the display window, so one context can
            	// draw into either surface.
            	encodeWindow = new WindowSurface(eglCore, videoEncoder.getInputSurface(), false);
				// Without an encoder input Surface (no graphics) frames go in as buffers: AudioSink.queueBlankFrame.
				if(encodeWindow.createSurface() || videoEncoder.getInputSurface()==null){
	                  
					// Counters restart so each started encoder stamps from 0 and its first frame
					// passes the lastEncodedTimestamp check.
					recordPaused=false;
	                  
					frameCount=0;
					timestamp=0;
	                  
					lastEncodedTimestamp=-1;
					
					speedController.reset();
					speedController.setSpeed(encodeSpeed);

					// The timer fires FrameTask immediately and then every frameIntervalMs.
					frameTimer=new Timer();
					frameTimer.schedule(new FrameTask(this), 0, frameIntervalMs);
					 
					// The mic line is made on the first encoder start, at 44100 Hz, 2 channels,
					// 128000 bps; it is only started when encodeRecordFrame draws the first frame.
					if(useMic && micLine==null){
						videoEncoder.setAudioParam(44100, 2, 128000);
						micLine=new MicLine(false);
						micLine.setVolume(audioVolume);
						micLine.setAudioSink(videoEncoder);
						micLine.setSampleSpeed(encodeSpeed);
					}else if(audioLine !=null && inSegment==true){//有背景音乐,同时正在分段录制中,则复位帧数
						audioLine.resetFrameCount();
					}
	                   
					// When music continues across segments the mixer resumes and the audio clock
					// restarts at now, with no paused time carried over.
					if(mixingMusic && audioMixer!=null){
						audioMixer.resume();
						audioStartTime=System.currentTimeMillis()*1000;
						pausedAudioOffset=0;
					}
	                    
					videoEncoder.start();
					encodeStarted=true;
	                 
					// Wakes a caller blocked in awaitSignal.
					sendSignal();
					ret=true;
				}else{
					Log.e("lansosdk","create encoder surface error .!!!" );
					encodeWindow=null;
					sendProgress(ERROR_ENCODER_START);
					sendSignal();
	                  
					ret=false;
				}
			}
		}else{
			Log.w("lansosdk","encoder start is error, may be param error or encoder is running");
			sendProgress(ERROR_ENCODER_START);
			sendSignal();
			ret=false;
		}
		return ret;
     }
    
    /**
     * Called from segmentStop and releaseDrawPad; if join is interrupted the thread reference
     * stays set.
     */
    private void waitEncoderStart(){
	   	  if(encoderStarting && encoderStartThread!=null ){
	   		  try {
					encoderStartThread.join();
					encoderStartThread=null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	   	  }
    }
    private void waitSegmentStop(){
	   	  if(segmentStopping && encoderStopThread!=null){
	   		  try {
					encoderStopThread.join();
					encoderStopThread=null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	   	  }
    }
    
     /**
      * Under this monitor, releases audio sources, the frame timer, the encoder, the TimeStretcher
      * and the encode window. With mixingMusic on, audioLine and audioMixer survive (the mixer is
      * only paused) so the next segment keeps the same music; otherwise the line is stopped and
      * its output path kept in recordedMusicPath for run's merge.
      */
     final void releaseEncoder() {
         synchronized(this){
        	 if(micLine!=null){
         		micLine.stop();
         		micLine.release();
         		micLine=null;
         	 }

             if(mixingMusic){
         		if(audioMixer!=null){
         			audioMixer.pause();
         		}
         	}else{
         		if(audioLine !=null){
         			recordedMusicPath=audioLine.stop();
         			audioLine.release();
         			audioLine=null;
         		}
         		if(audioMixer!=null){
         			audioMixer.release();
         			audioMixer=null;
         		}
         	}
             if(frameTimer!=null){
            	 frameTimer.cancel();
            	 frameTimer=null;
             }
           
          
             if (videoEncoder != null) {
            	 videoEncoder.stop();
            	 videoEncoder.release();
            	 videoEncoder=null;
             }
            
             if (speedController != null) {
            	 speedController.release();
            	 speedController=null;
             }
             if (encodeWindow != null){
            	 encodeWindow.release();
            	 encodeWindow=null;
             }
        	 // Clearing the flag lets the next startEncoding proceed.
        	 segmentStopPending=false;
         }
 	 }    

    Object cameraLock=new Object();
    /**
     * encodeRecordFrame draws an encoder frame only while this is true and clears it after each
     * attempt; segmentStart sets it.
     */
    boolean needDrawFrame=false;
    private long frameCount=0;
	private long lastFrameTime=0;
    
    /**
     * 绘制线程内部调用: 启动编码器, 并把当前画面编码一帧.
     */
    private void encodeRecordFrame()
    {
        long frameTime=0;
        if(encoderEnabled && recordPaused==false){
        	// The encoder is started on a separate thread. While encoderStarting is true,
        	// encodeRecordFrame draws no frames into the encoder.
        	if (encodeWindow ==null && encoderStarting==false){
        		encoderStarting=true;
        		encoderStartThread=new Thread(new EncoderStartTask(this));
        		encoderStartThread.start();
        	}
                
        	synchronized(cameraLock){
        		if(needDrawFrame && refreshPaused==false && encoderStarting==false){
        			if(cameraLayer!=null && cameraLayer.isCameraOpened()){
        				boolean encoded=false;
	        			if(encodeWindow!=null) {
	        				// In the start and resume branches frameTime stays 0; only the steady
	        				// branch derives it from System.nanoTime and micLine's readTimestamp
	        				// and recordStartTime.
	        				if(micLine!=null){
	        					if(!micLine.isRecording() ){
	        						micLine.start();
	        						lastEncodedTimestamp=-1;
	        					}else if(micLine.paused){
	        						micLine.resume();
	        					}else{
	        						frameTime=(long)(System.nanoTime()-micLine.readTimestamp+2.3219956E07F*micLine.recordStartTime);
	        					}
	        				}else if(audioLine!=null){//录制有背景音乐的;
	        					// The first frame with external audio starts the line and takes
	        					// its start time as the audio clock origin.
	        					if(audioLine.isRecording()==false){  //第一次，如果没有录制的音乐，则开启录制.
	        						audioLine.start();
	        						lastEncodedTimestamp=-1;
	        						audioStartTime=audioLine.startTimeUs;
	        						pausedAudioOffset = 0;
	        					}else{  //已经录制了音乐,这里则进行时间同步;
	        						if(audioStartTime<0){//没有首次的时间戳.
	        							audioStartTime=audioLine.startTimeUs;
	        						}
	        			
	        						//如果开始时间不为0,说明音频已经开始录制;
	        						if(audioStartTime>0){
	    	        					// Wall-clock microseconds since the audio start, minus
	    	        					// paused time, times 1000 gives nanoseconds: 2,000,000 µs
	    	        					// elapsed with 500,000 µs paused gives 1.5e9 ns.
	    	        					frameTime=(System.currentTimeMillis()*1000-audioStartTime - pausedAudioOffset) *1000;
	    	        					// extraAudioOffset holds the seekMs given to
	    	        					// setRecordExtraMp3 and is added scaled by 1000.
	    	        					if(extraAudioOffset!=0){
	    	        						frameTime +=extraAudioOffset*1000;
	    	        					}
	    	        					// Once the music mixer has stopped, clearing running ends
	    	        					// the draw loop, so recording ends with the music.
	    	        					if(this.audioMixer!=null && audioMixer.isRunning()==false){
	    	        						this.running=false;//让线程停止.
	    	        					}
	        						}else{
	            						audioStartTime=audioLine.startTimeUs;
	        							Log.w("lansosdk","audio play is too slow. drop this frame");
	        						}
	        					}
	        				}else{
	    						// With no audio source, time comes from the frame count: at 25 fps
	    						// frame 50 gives 50 * 1000000 / 25 = 2,000,000 µs, then 2e9 ns; a
	    						// frame rate of 0 or less falls back to 25.
	    						if(encodeFrameRate<=0){
	    							frameTime=frameCount*1000000/25;
	    						}else{
	    							frameTime=frameCount*1000000/encodeFrameRate;
	    						}
	        					frameTime*=1000;
	        					frameCount++;
	        				}  
	        	
	        				if(speedController!=null){
	        					timestamp=speedController.adjustTimestamp(frameTime);
	        				}else{
	        					timestamp=frameTime;
	        				}
	          
	        				// Frames whose time is not strictly after the last encoded one are
	        				// dropped and logged below.
	        				if(timestamp>lastEncodedTimestamp){
								// The encoder surface is made current for this frame. The display
								// surface is made current again below, so the next preview draw
								// does not go into the encoder.
								encodeWindow.makeCurrent();  
								GlUtils.setViewport(encodeWidth, encodeHeight);	 
								LayerShader.buildLayer(0,0,0,0);
					
								// Progress and run time are reported in microseconds.
								notifyThreadProgress(timestamp/1000);
								sendRunTime(timestamp/1000);
								processLayers(true);	
								LayerShader.destoryLayer();
		             
								// Output already produced by the encoder is drained before the new
								// frame is submitted.
								videoEncoder.drainEncoder(false);
								lastEncodedTimestamp=timestamp;
								// The surface takes nanoseconds, queueBlankFrame microseconds.
								encodeWindow.setPresentationTime(timestamp);
								encodeWindow.swapBuffers();   
								videoEncoder.queueBlankFrame(timestamp/1000);
				
								displayWindow.makeCurrent();
								GlUtils.setViewport(padWidth, padHeight);
								encoded=true;
							}
	        			}
	        			if(!encoded){
	        				Log.e("lansosdk","encoder error; drop this frame!! current TimeStamp (NS):"+timestamp+" last :"+lastEncodedTimestamp);
	        			}
	        			// Cleared even when the frame was dropped, so one request gives at most
	        			// one attempt.
	        			needDrawFrame=false;
        			}
	            	// Skipped once the music-mixer branch has cleared running in this pass.
	            	if(running){
		            	renderOutFrame(timestamp/1000);
	            	}
        		}
        	}
        }else if(encodeWindow!=null && micLine!=null && !micLine.paused){
        	micLine.pause();
        }
    }
    
    /**
     * 这个是绘制线程内部调用的.
     */
    private void drawPreviewFrame()
    {
        if (displayWindow!= null && refreshPaused==false){
        	displayWindow.makeCurrent();
			GlUtils.setViewport(padWidth, padHeight);
			
			LayerShader.buildLayer(0,0,0,0);
		
			synchronized(this){
				for(Layer layer:layers){
					layer.runAnimations();
				}
			}
			// Reports microseconds since the first preview frame; the first frame, or one after
			// runTimeReset, reports 0 and restarts the clock.
			if(lastFrameTime!=0 && runTimeReset==false){
	     		 sendThreadProgress( (System.currentTimeMillis()-lastFrameTime)*1000  );
	     	}else{
	     			sendThreadProgress( 0);	
	     			lastFrameTime=System.currentTimeMillis();
	     			runTimeReset=false;
	     	}
			
			// Without an active encoder, timestamp stays at its last value, 0 before any encoding.
			for(Layer l: layers){
	    		l.setTimestamp(timestamp/1000);
	    	}
			processLayers(false);
			
			LayerShader.destoryLayer();
			// The snapshot is taken before swapBuffers, while the composited frame is still in the
			// back buffer.
			if(snapShotRequested){
				drawSnapShot();
			}
		    displayWindow.setPresentationTime(timestamp);
        	displayWindow.swapBuffers();  
        	
        }
    }
    
    private Timer frameTimer=null;
    /**
     * 绘制线程内部使用:
     * 添加一个Layer的时候,是在Run函数中添加的.
     */
    private void processPendingLayers()
    {
    	synchronized(pendingRemoveLayers){
        	// Walks backwards so remove(j) does not shift entries not yet visited.
        	for (int j = pendingRemoveLayers.size() - 1; j >= 0; j--){   		
        		Layer layer = pendingRemoveLayers.get(j);
                
                detachLayer(layer);
                layer.release();
                pendingRemoveLayers.remove(j);
             }
        	pendingRemoveLayers.clear();
             
        	if (removeAllPending)
            {
                clearLayers();
                removeAllPending=false;
            }
    	}
    	   	
    	synchronized(pendingAddLayers){
    		if(pendingAddLayers.size()>0){
	    		for (int m = 0; m < pendingAddLayers.size() ; m++){
	    			Layer layer=pendingAddLayers.get(m);
	    			// initFilters runs here on the draw thread, where the display EGL context is
	    			// current.
	    			layer.initFilters();
	    			addLayer(layer);
	            }
	    		pendingAddLayers.clear();
    		}
        }
    	
    	synchronized(layerOrderLock){  
    		   if(bringToBackLayer != null){
		           bringLayerToBack(bringToBackLayer);
		           bringToBackLayer = null;
		       }
			   if(bringToFrontLayer != null){
			           bringLayerToFront(bringToFrontLayer);
			           bringToFrontLayer = null;
			   }
			   if(pendingLayerChange != null){
			           moveLayer(pendingLayerChange);
			           pendingLayerChange = null;
			   }
        }
    
    	synchronized (filterLock){
			// Applies the single pending switch, then clears every field so it is not applied
			// again.
			if(filterSwitchLayer!=null && filterSwitchType>0){
				if(filterSwitchType==1){
					filterSwitchLayer.setFilter(filterToSwitch);
				}else{
					filterSwitchLayer.setFilterList(filterList);
				}
				filterSwitchType=0;
				filterSwitchLayer=null;
				filterList=null;
				filterToSwitch=null;
			}
    	}
    
		synchronized(this)
		{
	    	for(Layer layer:layers){
		    		layer.isContentReady();
		    		layer.drawContent();
		    }
		}
    }
    /**
     * Used only at the end of run; releases queued additions, queued removals and active layers,
     * each list walked backwards.
     */
    private void releaseAllLayers(){    
    	 if(pendingAddLayers.size()>0){
    		 for (int j =pendingAddLayers.size()-1; j >= 0; j--){   		
         		Layer layer =pendingAddLayers.get(j);
         		layer.release();
         		pendingAddLayers.remove(j);
              }
    		 pendingAddLayers.clear();
    	 }
         if(pendingRemoveLayers.size()>0){
      		for (int j =pendingRemoveLayers.size()-1; j >= 0; j--){   		
          		Layer layer =pendingRemoveLayers.get(j);
          		layer.release();
          		pendingRemoveLayers .remove(j);
               }
      		pendingRemoveLayers.clear();
      	 }
         if(layers.size()>0){
       		for (int j =layers.size()-1; j >= 0; j--){   		
           		Layer layer =layers.get(j);
           		layer.release();
           		layers .remove(j);
                }
       		layers.clear();
       	 }
    }
    /**
     * 分段停止时是否继续使用背景音乐;
     */
    private boolean mixingMusic=false;
    
   
    /**
     * Before the encoder has ever started, waits once for up to 500 ms; afterwards waits in
     * 2-second slices until notified, leaving early when a slice ends with no audio merge running.
     */
    private void awaitSignal(){
    	waitNotified=false;
    	synchronized(waitLock){
    		if(encodeStarted){//编码启动后,等待通知; 音频合并结束则退出等待
        		while(!waitNotified){
        			try {
            			waitLock.wait(2000);
            			if(!mergingAudio){
            				Log.i("lansosdk","record audio merge is false;...break");
            				break;
            			}
        			} catch (InterruptedException ie) {
        			}
        		}
    		}else{//当编码没有的时候, 只等一小段时间
    			try {
        			waitLock.wait(500);
    			} catch (InterruptedException ie) {
    			}
    		}
    	}
        
    }

    
    
    /**
     * Sets the flag under waitLock before notify, so the looping wait in awaitSignal sees it.
     */
    final void sendSignal()
    {
        synchronized (waitLock)
        {
        	waitNotified =true;
        	waitLock.notify();
        }
    }
 
     /**
     * 在主线程中使用addxxxLayer的处理方式:是添加到一个pending队列中,内部运行的时候,才加入到layer list中.
     * 这里在内部线程中使用addxxxLayer的时候,是直接添加的.
     */
    @Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap,GPUImageFilter filter) 
    {
    	// Unlike the canvas, GIF, MV, view and YUV variants, this one does not require running, so
    	// a layer can be queued before start.
    	BitmapLayer l=new BitmapLayer(bitmap, padWidth, padHeight, filter,updateMode);
    	if(isDrawThread()){
    		l.initFilters();
    		addLayer(l);
    	}else{
    		synchronized(pendingAddLayers){
        		pendingAddLayers.add(l);
    		}
    		l.isFrameReady();
    	}
        return l;
    }
 
	/**
	 * 增加一个canvas 分层;
	 * @return CanvasLayer
	 */
	@Override
	public CanvasLayer addCanvasLayer() 
	{
		// Returns null until run has set running.
		if(running){
			CanvasLayer v=new CanvasLayer(padWidth,padHeight,null,updateMode);
	    	if(isDrawThread()){
	    		v.initFilters();
	    		addLayer(v);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(v);
	    		}
	    		v.isFrameReady();
	    	}
	    	return v;
		}else
			return null;
	}

	/**
	 * 增加用户自定义的分层.
	 */
	public boolean addCustemLayer(Layer v) 
	{
	    	if(isDrawThread()){
	    		v.initFilters();
	    		addLayer(v);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(v);
	    		}
	    		v.isFrameReady();
	    	}
	    	return true;
	}

	/**
	 * 增加自定义数据的图层;
	 * @return DataLayer
	 */
	@Override
	public DataLayer addDataLayer(int width,int height) 
	{
		
		DataLayer v=new DataLayer(width,height,padWidth,padHeight,null,updateMode);
    	if(isDrawThread()){
    		v.initFilters();
    		addLayer(v);
    	}else{
    		synchronized(pendingAddLayers){
        		pendingAddLayers.add(v);
    		}
    		v.isFrameReady();
    	}
    	return v;
		
	}
	
	/**
	 * 增加gif图层;
	 * 
	 * @param gifResourceID gif图片的资源ID
	 * @return GifLayer 
	 */
	public GifLayer addGifLayer(int gifResourceID)
	{
		if(running){
			GifLayer l = new GifLayer(context,gifResourceID, padWidth, padHeight, null,updateMode);
	    	if(isDrawThread()){
	    		l.initFilters();
	    		addLayer(l);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(l);
	    		}
	    		l.isFrameReady();
	    	}
	    	return l;
		}else{
			return null;
		}
	}
	
	/**
	 * 在内部线程中使用addxxxLayer的时候,是直接添加的.
	 */
	public GifLayer addGifLayer(String path) 
	{
		if(running){
			GifLayer l = new GifLayer(path, padWidth, padHeight, null,updateMode);
	    	if(isDrawThread()){
	    		l.initFilters();
	    		addLayer(l);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(l);
	    		}
	    		l.isFrameReady();
	    	}
	    	return l;
		}else{
			return null;
		}
	}
	
	public MVLayer addMVLayer(String RGBpath, String alphaPath) 
	{
		if(running){
			MVLayer l=new MVLayer(RGBpath, alphaPath, false,false,padWidth, padHeight,updateMode);
	    	if(isDrawThread()){
	    		l.initFilters();
	    		addLayer(l);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(l);
	    		}
	    		l.isFrameReady();
	    	}
	    	return l;
		}else{
			Log.e("lansosdk", "add MVLayer error!");
			return null;
		}
	}
	 
	/**
	 * 增加视频分层.
	 * 
	 * @param decodeWidth 硬件解码的宽度
	 * @param decodeHeight 硬件解码的高度
	 * @param filter 视频添加的GPU滤镜,可以为null.
	 * @return VideoLayer
	 */
	public VideoLayer addVideoLayer(int decodeWidth,int decodeHeight,GPUImageFilter filter)
	{
		// The VideoLayer is made without a source path; decode size and filter come from the
		// arguments.
		VideoLayer l = new VideoLayer(context,null, null, decodeWidth, decodeHeight, padWidth, padHeight,filter,updateMode);
    	if(isDrawThread()){
    		l.initFilters();
    		addLayer(l);
    	}else{
    		synchronized(pendingAddLayers){
        		pendingAddLayers.add(l);
    		}
    		l.isFrameReady();
    	}
    	return l;
	}
	
	public ViewLayer addViewLayer() 
	{
		if(running){
			ViewLayer l=new ViewLayer(padWidth, padHeight, null, updateMode);
	    	if(isDrawThread()){
	    		l.initFilters();
	    		addLayer(l);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(l);
	    		}
	    		l.isFrameReady();
	    	}
	    	
	    	return l;
		}else{
			Log.e("lansosdk", "DrawPad is not running . add ViewLayer error!");
			return null;
		}
	}
	
	public YUVLayer addYUVLayer(int yuvWidth, int yuvHeight) 
	{
		if(running){
			YUVLayer l=new YUVLayer(context, yuvWidth, yuvHeight, padWidth, padHeight, null,updateMode);
	    	if(isDrawThread()){
	    		l.initFilters();
	    		addLayer(l);
	    	}else{
	    		synchronized(pendingAddLayers){
	        		pendingAddLayers.add(l);
	    		}
	    		l.isFrameReady();
	    	}
	    	return l;
		}else{
			return null;
		}
	}
	
	/**
	 * 移除某一个图层
	 * 
	 */
	@Override
	public void removeLayer(Layer layer) 
	{
		// A null layer is ignored; otherwise the layer is marked finished now, while detach and
		// release wait for the draw thread.
		if(layer!=null){
			layer.markFinished();
			synchronized(pendingRemoveLayers){
				pendingRemoveLayers.add(layer);
			}
		}
	}
	
	/**
	 * 移除所有的图层.
	 */
	@Override
	public void removeAllLayer() 
	{
		// Set under the same lock processPendingLayers uses to read and clear it.
		synchronized(pendingRemoveLayers){
			removeAllPending=true;
		}
	}

	
	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode, int fps) {
		// Only logs; layers keep being created with AUTO_FLUSH.
		Log.e("lansosdk", "setUpdateMode is not used");
	}
	
	/**
	 * 当前DrawPad是否是在运行状态.用于判断DrawPad是否正常开启;
	 * @return boolean
	 */
	public boolean isRunning(){
		return running;
	}
	

	/**
	 * 设置画面是否全屏.
	 * @param fill boolean
	 * 
	 */
	public void setFullScreen(boolean fill){
		fullScreen=fill;
	}
	
	/**
	 * start drawpad;
	 * @return 如果DrawPad正常启动,返回true. 否则返回false..
	 * 
	 */
	@Override
	public boolean startDrawPad() 
	{
		   // Starts the draw thread and blocks in awaitSignal; if already running, it returns the
		   // earlier result without starting another thread.
		   if(running==false){
			   setOutFrameEnabled(true);
			   new Thread(this).start();
	           awaitSignal();
		   }
		   return startSucceeded;
	}
	
	/**
	 * 设置摄像头参数
	 * 
	 * @param frontCamera 是否使用前置摄像头
	 * @param filter 摄像头的滤镜, 可以为空
	 * @param cameraDataWidth 摄像头采集的图像宽度
	 * @param cameraDataHeight 摄像头采集的图像高度
	 */
	public void setCameraParam(boolean frontCamera, GPUImageFilter filter,int cameraDataWidth,int cameraDataHeight) 
	{
		this.useFrontCamera=frontCamera;
		this.cameraFilter=filter;
		this.cameraWidth=cameraDataWidth;
		this.cameraHeight=cameraDataHeight;
	}
	/**
	 * @param cameraFrontFacing 是否是前置摄像头
	 * @param cameraExtFilter 摄像头使用的滤镜
	 * @param isExist 未使用
	 */
	public void setCameraParam(boolean cameraFrontFacing, GPUImageFilter cameraExtFilter,boolean isExist) 
	{
		this.useFrontCamera=cameraFrontFacing;
		this.cameraFilter=cameraExtFilter;
	}
	/**
	 * 获取摄像头的图层
	 * 
	 * @return CameraLayer
	 */
	public CameraLayer getCameraLayer()
	{
		return this.cameraLayer;
	}

	/**
	 * 设置显示用的Surface;
	 */
	public void setDisplaySurface(View view, Surface surface)
	{
		this.displaySurface=surface;
	}

	/**
	 * 设置编码层;
	 * <br>
	 * <strong>
	 *    如果调用了本方法之后, 需要调用startDrawPad()来开启;<br>
	 * </strong> 
	 * @param encodeWidth	编码视频的宽度
	 * @param encodeHeight	编码视频的高度
	 * @param bitrate	视频码率
	 * @param frameRate	帧率
	 * @param savePath	视频的保存路径
	 */
	public void setEncoderEnable(int encodeWidth ,int encodeHeight,int bitrate,int frameRate,String savePath) 
	{
		this.outputPath=savePath;
		this.encodeWidth=encodeWidth;
		this.encodeHeight=encodeHeight;
		this.encodeBitrate=bitrate;
		this.encodeFrameRate=frameRate;
		if(this.encodeWidth>0 && this.encodeHeight>0 && encodeBitrate>0 && encodeFrameRate>0){
			encoderEnabled=true;
			frameIntervalMs=1000/encodeFrameRate;
		}else{
			encoderEnabled=false;
			Log.w("lansosdk","set encoder enable error. may be some param is error.");
		}
	}
	
	/**
	 * 开始一个mp4视频的录制片段
	 * <br>
	 * 每次调用这个接口之后, 会开启一次新的视频录制, 路径为新的临时文件.
	 * <br>
	 * 调用了segmentStop后,会返回录制的视频存储路径
	 * 
	 */
    public void segmentStart(){
    	inSegment=true;
    	waitSegmentStop();
    	outputPath=FileUtils.createVideoTempPath();
    	recordedMusicPath=null;
    	segmentStopPending=false;
    	if(this.speedController!=null){
    		speedController.reset();
    	}
    	lastEncodedTimestamp=-1;
		if(this.videoEncoder==null && encodeWindow==null){
			synchronized(segmentLock){
	    		this.recordPaused=false;
			}
			needDrawFrame=true;
		}
    }
    /**
     * 停止一个视频片段的录制
     * 调用了本接口之后, 当前录制的视频Part就会完成视频的录制.
     * @return 返回存储的路径; 如果为null,则表示当前没有在合成中,或者没有合成视频,无需停止
     */
    public String segmentStop(){
    	waitEncoderStart();
    	inSegment=true;
		recordPaused=true;
    	String ret=null;
        if(videoEncoder != null && encodeWindow!=null)
        {
        	 if(micLine!=null){
          		micLine.stop();
          		micLine.release();
          		micLine=null;
          	 }
        	
        	 synchronized(segmentLock){
        		 if(audioLine !=null){
        			 mixingMusic=false;
        		 }
        		 segmentStopPending=true;
        	 }
        	ret=outputPath;
        }
    	return ret;
    }
    
    /**
	 * 停止一个视频片段的录制
	 * 调用了本接口之后, 当前录制的视频Part就会完成视频的录制.
	 * @param mergeMusic 是否合成背景音乐.
	 * @return 返回存储的路径; 如果为null,则表示当前没有在合成中,或者没有合成视频,无需停止
	 */
	public String segmentStop(boolean mergeMusic){
		 waitEncoderStart();
		 recordPaused=true;
		 inSegment=true;
       	 String ret=null;
           
	       if(videoEncoder!=null && encodeWindow!=null)
	       {
	       	 //这里先停止麦克风的录制
	       	 if(micLine!=null){
	        		micLine.stop();
	        		micLine.release();
	        		micLine=null;
	       	 }

	       	 synchronized(segmentLock){
	       		if(audioLine !=null){
		       		mixingMusic=mergeMusic;
	       		}
	        	 segmentStopPending=true;
	       	 }
	       	ret=outputPath;
	       }
	       return ret;
	 }
    
    /**
     * 停止主播放线程;
     */
    @Override
    public void stopDrawPad()  {
    	releaseDrawPad();
    }
    
    /**
     * Only clears running; releases no GL, layer or encoder resources.
     */
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	if(running){
    		running=false;
    	}
    	running=false;
    }
    
    @Override
	public void release(){
    	releaseDrawPad();
    }
 
	    /**
	     * 停止DrawPad;
	     */
		@Override
		public void releaseDrawPad() {
			waitEncoderStart();
			mixingMusic=false;
			
			if(running){
				running=false; 
				setOutFrameEnabled(false);
				waitSegmentStop(); 
				pauseRecordDrawPad();
				pauseRefreshDrawPad();
				awaitSignal();
			}
			drawPadBusy=false;
			running=false;
			inSegment=false;
		}
		
	    /**
	     * pause encoder and audio encode.
	     */
	    @Override
		public void pauseRecordDrawPad(){
	    	super.pauseRecordDrawPad();
	    	if(audioMixer!=null){
	    		 audioMixer.pause();
	    	}
	    	// Stored in microseconds for resumeRecordDrawPad.
	    	pauseTime=System.currentTimeMillis() *1000;
	    }

		/**
	     * resume encoder and audio encoder .
	     */
	    @Override
		public void resumeRecordDrawPad(){
	    	super.resumeRecordDrawPad();
	    	if(audioMixer!=null){ 
	    		 audioMixer.resume();
	    	}
	    	if(audioLine!=null){
	    		audioLine.updateLastNanoTime();
	    	}
	    	
	    	// Adds this pause to the total: paused at 10,000,000 µs, resumed at 13,000,000 µs with
	    	// 1,000,000 already stored gives 4,000,000.
	    	pausedAudioOffset =System.currentTimeMillis() *1000-pauseTime +pausedAudioOffset;
	    }
 
    public float getTouchX(float x) {
    	return x;
    }

    public float getTouchY(float y) {
    	return y;
    }

	private float audioVolume=1.0f;

	
	/**
	 * Applies to a live mic line at once and is kept for the one startEncoding creates.
	 */
	public void setAudioVolume(float volume){
		audioVolume=volume;
		if(micLine!=null){
			micLine.setVolume(audioVolume);
		}
	}
	
	/**
	 * Replaces any mic or earlier audio line with a new PCM line; unlike the MP3 variant, no mixer
	 * is created. Returns null when extraAudio is false.
	 */
	public AudioLine setRecordExtraPcm(boolean extraAudio, int channels,int samplerate,int aBitRate){
		AudioLine line=null;
		if(extraAudio){
			if(useMic){//录制了麦克风,则强行去掉麦克风.
				useMic=false;
				if(micLine!=null){
					micLine.release();
					micLine=null;
				}
			}
			if(audioLine !=null){
				audioLine.release();
				audioLine=null;
			}
			
			audioLine=new AudioLine(channels,samplerate,aBitRate);
			audioLine.prepare();
			line=audioLine;
		}
		return line;
	}
	
	 /**
     * 设置录制时的背景音乐;
     * @param mp3Path 背景音乐的文件.
     * @return 背景音乐可用时返回AudioLine, 否则返回null
     */
    public AudioLine setRecordExtraMp3(String mp3Path){
    	return setRecordExtraMp3(mp3Path, 0);
    }

    /**
     * Returns null when the file has no audio. An existing audio line is kept, so a second call
     * with another path reuses the first line and mixer. A seekMs of 0 leaves any earlier offset
     * in place.
     */
    public AudioLine setRecordExtraMp3(String mp3Path,long seekMs){
    	AudioLine line=null;
    	   BoxMediaInfo mi=new BoxMediaInfo(mp3Path, false);
           if(mi.prepare() && mi.isHaveAudio())
            {
               if(useMic){//录制了麦克风,则强行去掉麦克风.
           		useMic=false;
           		if(micLine!=null){
           			micLine.release();
           			micLine=null;
           		}
           	   }
               if(this.audioLine ==null){  
	               audioLine=new AudioLine(mi.aChannels,mi.aSampleRate,mi.aBitRate);   	 
				   audioLine.prepare();		

           		   audioMixer=new AudioTrackMixer(mp3Path, audioLine);
           		   audioMixer.prepare();
           	   } 
			   if(seekMs!= 0){
				   extraAudioOffset=seekMs;
			   }
			   line=this.audioLine;
            }
        return line;
    }
  
    
    /**
     * Turning the mic on releases an external audio line; the returned MicLine is null until
     * startEncoding creates it.
     */
    public MicLine setRecordMic(boolean record){
    	useMic=record;
    	if(useMic && audioLine !=null){
    		audioLine.release();
    		audioLine=null;
    	}
		return micLine;
    }
    public AudioLine  getAudioLine(){
    	return audioLine;
    }
    public MicLine  getMicLine(){
    	return micLine;
    }
    /**
     * Prefers the live line's output path; after release, falls back to the path saved by
     * releaseEncoder.
     */
    public String getMusicRecordPath(){
    	String ret=null;
    	if(audioLine !=null){
    		ret=audioLine.getOutputPath();
    	}else{
    		ret=recordedMusicPath;
    	}
    	return ret;
    }
	
    /**
     * Applies to the live TimeStretcher and mic, and is kept for the next startEncoding.
     */
    public void adjustEncodeSpeed(float speed){
		if(speedController!=null){
			speedController.setSpeed(speed);
		}
    	if(micLine!=null){
    		micLine.setSampleSpeed(speed);
    	}
    	encodeSpeed=speed;
    }
    

    /**
     * Draw thread body: sets up EGL and the camera, signals the result, loops until running is
     * cleared, then tears down and merges audio if needed. Each setup failure releases what it
     * built and signals so startDrawPad returns false.
     */
    @Override
	public void run(){
    	try{
    		
            if(checkPadSize){ 
            	encodeHeight=GlUtils.alignSize(encodeHeight);
            	encodeWidth=GlUtils.alignSize(encodeWidth);
            }

        	// Recorded first so isDrawThread lets add calls made from layer callbacks bypass the
        	// queue.
        	drawThread=Thread.currentThread();
        	
        	if(displaySurface==null){
        		startSucceeded=false;
        		sendSignal();
        		return;
        	}
			eglCore = new EglCore(null, 1);
			displayWindow = new WindowSurface(eglCore, displaySurface, false);
			startSucceeded=displayWindow.createSurface();
			
			if(!startSucceeded){
				if(eglCore!=null){
					eglCore.release();
					eglCore=null;
				}
				sendSignal();
				 return;
			}				
	
            // A layer given through setExtCameraLayer is used as is; otherwise one is built from
            // setCameraParam values or the pad size.
            if(cameraLayer==null){  //如果外部不传递这个CameraLayer;这里则新建默认的
            	if(this.cameraWidth>0 && this.cameraHeight>0){
            		if(cameraHeight>cameraWidth){//保证宽度不小于高度
            			int tmp=cameraHeight;
            			cameraHeight=cameraWidth;
            			cameraWidth=tmp;
            		}
            	cameraLayer=new CameraLayer(context,useFrontCamera,padWidth,padHeight,cameraWidth,cameraHeight,cameraFilter,DrawPadUpdateMode.AUTO_FLUSH);
            	}else{
            		cameraLayer=new CameraLayer(context,useFrontCamera,padWidth,padHeight,padWidth,padHeight,cameraFilter,DrawPadUpdateMode.AUTO_FLUSH);
            	}
            }
            cameraLayer.setCameraConfig(encodeFrameRate,fullScreen);
            
            frameCount=0; 
            displayWindow.makeCurrent();
            GlUtils.setViewport(padWidth, padHeight);
            GlUtils.setupGlState();
            // An exception here is handled like a failed camera open.
            try{
            	cameraLayer.initFilters();
            }catch(Exception e){
            	 //相机打开失败;
				if(eglCore!=null){
					eglCore.release();
					eglCore=null;
				}
				if(cameraLayer !=null){
					cameraLayer.release();
					cameraLayer=null;
				}
				startSucceeded=false;
				sendSignal();
				return ;
            }
            if(cameraLayer.isPreviewing()==false){
            	//相机打开失败;
				if(eglCore!=null){
					eglCore.release();
					eglCore=null;
				}
				if(cameraLayer !=null){
					cameraLayer.release();
					cameraLayer=null;
				}
				startSucceeded=false;
				sendSignal();
				Log.e("lansosdk","camera open error... not preview");
				return ;
            }else{
            	addLayer(cameraLayer);
            }
            // Set before signalling, so a caller that sees startDrawPad return true also sees
            // isRunning true.
            running=true;
            sendSignal();
			LayerShader.init();   
			for (;  running ; )
			{
				runLayers();
	            processPendingLayers();
			      
	            synchronized(segmentLock){
	            	// segmentStopping keeps one pending stop from launching a second thread.
	            	if(segmentStopPending==true && segmentStopping==false){
	         		   segmentStopping=true;
	          	   	   encoderStopThread=new Thread(new EncoderStopTask(this));
	          	   	   encoderStopThread.start();
	         	   }
	            }
	         	drawPreviewFrame();
	   		 	encodeRecordFrame();
	   		 	// A second pass picks up requests queued while this frame was drawn.
	   		 	processPendingLayers();
	   		 	GlUtils.sleep(1);
			}//end for loop

			
			if(videoEncoder !=null){
				videoEncoder.drainEncoder(false);
			}
			  
			LayerShader.release();
			running=false;
			// Encoder and layers are released before the windows and eglCore they were created on.
			releaseEncoder();
			releaseAllLayers();
			super.release();
			if (displayWindow != null)
			{
				displayWindow.release();
				displayWindow=null;
			}
			if(eglCore!=null){
				eglCore.release();
				eglCore=null;
			}
	
			// The stop thread must finish before its output files are merged.
			waitSegmentStop();
	        
	        // Merges only outside segment mode and only when both a temp video and a recorded
	        // music file exist.
	        if(tempVideoPath!=null  && recordedMusicPath!=null && inSegment==false){
		    	   
         	    mergingAudio=true;
				mergeAudioVideo(tempVideoPath, recordedMusicPath, outputPath, 0.0f);
            	FileUtils.deleteFile(tempVideoPath);
            	mergingAudio=false;
	        }else{
	  
	        	if(tempVideoPath!=null){
	        		Log.e("lansosdk", "not  merge audio-----");
	        	}

	        }
	           
	         // Cleared so a restart needs setDisplaySurface and setEncoderEnable again; the camera
	         // layer is rebuilt by the next run.
	         displaySurface=null;
	         encoderEnabled=false;
	         cameraLayer=null;
			 sendSignal();
			 sendCompletedMessage();
    	}catch(Exception e){
        			sendSignal();
        			e.printStackTrace();
        			sendProgress(ERROR_EXECUTE);
        			Log.e("lansosdk", "DrawPad run is error!!!");
    	}
    }
    
    
	/**
	 * Must be called before startDrawPad to replace the default camera layer; run still applies
	 * setCameraConfig to it.
	 */
	public void setExtCameraLayer(CameraLayer l){
		cameraLayer=l;
	}
	
	/**
	 * Applied on the next loop pass; shares one slot with swapTwoLayerPosition, so the later call
	 * wins.
	 */
	public void changeLayerLayPosition(Layer layer, int layertoPos){
		synchronized(layerOrderLock){
			pendingLayerChange = new LayerPositionChange(layer,layertoPos);
		}
	}	
	public void bringToBack(Layer layer) {
		synchronized(layerOrderLock){
			bringToBackLayer = layer;
		}	    		
	}
    
	public void bringToFront(Layer layer) {
		synchronized(layerOrderLock){
			 bringToFrontLayer = layer;
		}
	}
	
	/**
	 * Shares the pendingLayerChange slot with changeLayerLayPosition.
	 */
	public void swapTwoLayerPosition(Layer layerA, Layer layerB) {
		synchronized(layerOrderLock){
			pendingLayerChange = new LayerPositionChange(layerA,layerB);
		}
	    
	}


	/**
	 * Each layer's mirror is applied only around its own updateContent and then reset.
	 */
	@Override
	protected final void onDraw() 
	{ 
		  for(Layer layer:layers){
			   layer.applyMirror();
			   layer.updateContent(); 
			   layer.resetMirror();
		  }
	}

	/**
	 * Read by prepareEncoder when the next encoder is prepared.
	 */
	@Override
	public void setEditModeVideo(boolean isEditMode){
		this.editMode=isEditMode;
	}
	
	/**
	 * 替换滤镜为一个滤镜列表; <br>
	 * 注意: 需要在DrawPad线程运行起来以后, 才能调用有效。<br>
	 * 
	 * @param layer 待操作的图层
	 * @param switchToList  添加到图层的滤镜列表
	 */
	public void switchFilterList(Layer layer, ArrayList switchToList) 	{
		synchronized (filterLock) {
			if (layer != null ) {
				this.filterSwitchLayer = layer;
			    this.filterList=switchToList;
				this.filterSwitchType = 2;
			}
		}
	}
	
	/**
	 * 替换滤镜为另外一个的滤镜; <br>
	 * 注意: 需要在DrawPad线程运行起来以后, 才能调用有效。<br>
	 * 
	 * @param layer 待操作的图层
	 * @param switchTo 添加到图层的滤镜
	 * @return 成功失败
	 */
	public boolean switchFilterTo(Layer layer, GPUImageFilter switchTo) 
	{
		// Returns false only for a null layer; the switch itself happens on the next loop pass.
		boolean ret = true;
		synchronized (filterLock) {
			if (layer != null) {
				this.filterSwitchLayer = layer;
				this.filterToSwitch = switchTo;
				this.filterSwitchType = 1;
			} else {
				ret = false;
			}
		}
		return ret;
	} 
    
}
