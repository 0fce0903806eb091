/*
 * Records pushed PCM frames into an m4a file through an encoder and a writer thread. prepare
 * creates the temporary output path, the encoder, a fresh semaphore and an AudioWriterThread.
 * start launches that thread and sets recording. pushAudioData then copies each frame of exactly
 * frameSize bytes into dataQueue and advances a timestamp derived from the frame count. stop
 * clears recording, releases the semaphore, joins the writer, then stops and releases the encoder.
 * lock guards frameCount, ptsNs and lastNanoTime between the pushing thread and getCurrentPTSNS.
 */
package com.lansosdk.box;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioLine {
	volatile AtomicBoolean recording = new AtomicBoolean(false); // 是否可以推流数据.
	Semaphore semaphore = new Semaphore(1); // 停止录制时释放.

	private final int frameSize;
	private String outputPath; // 输出路径.
	GlUtils encoder;
	private AudioWriterThread writerThread = null; // 写线程.
	protected long startTimeUs = -1; // 首次推入数据时的系统时间, 微秒.

	private int sampleRate = 44100; // 默认声音采样率.
	private int bitRate = 64000; // 默认声音码率
	private int channels = 2; // 默认AAC为 双声道.

	private long frameCount = 0;
	private boolean prepared = false; // 默认是没有初始化的.

	LinkedBlockingQueue<AudioFrame> dataQueue = new LinkedBlockingQueue<AudioFrame>(); // 输入buffer队列.

	private long ptsNs = 0;//纳秒.
	private float frameDurationNs; // 每帧所占用的时间.
	private long lastNanoTime;
	private final Object lock = new Object();
	
	private onAudioLineStartedListener startedListener=null;
	
	
	 
	public AudioLine(int channelCount,int sampleRate,int bitRate){
		if(channelCount==2){
			// A frame is 1024 samples at two bytes per sample per channel: 1024*2*2 = 4096 bytes
			// for stereo, and 2048 for any other channel count.
			this.frameSize=4096;
		}else{
			this.frameSize=2048;
		}
		this.channels=channelCount;
		this.bitRate=bitRate;
		this.sampleRate=sampleRate;
		
	}
	
	protected final String getOutputPath(){
		return this.outputPath;
	}
	
	protected final void resetFrameCount(){
		this.frameCount=0;
	}
	
	protected final void updateLastNanoTime(){
		 this.lastNanoTime=System.nanoTime();
	}

	/**
	 * 得到AudioLine的码率.
	 * 
	 * @return
	 */
	public int getBitRate() {
		return this.bitRate;
	}
	
	/**
	 * 得到AudioLine的声音通道数目.
	 * 
	 * @return
	 */	
	public int getChannels(){
		return this.channels;
	}
	
	/**
	 * 获取当前的时间戳, 单位纳秒.
	 * 
	 * 如果没有调用过pushAudioData,则返回0;
	 * @return
	 */
	public long getCurrentPTSNS(){
		synchronized (lock) {
			long currentPtsNs=0;
			if(frameCount!=0){
				  long delta=System.nanoTime()-lastNanoTime;
				  Log.i("mediasdk","delta is---->"+delta);
				  // The result extrapolates from the last frame's pts by the wall-clock time since
				  // that push. For example, after 3 frames at 44100 Hz, ptsNs is about 69.66 ms,
				  // and the elapsed delta is added to that.
				  currentPtsNs=delta+ptsNs;
			}
			return currentPtsNs;
	   }
	}
	
	public int getFrameSize() {
		return this.frameSize;
	}
	

	
	public int getSampleRate() {
		return this.sampleRate;
	}
	
	/**
	 * 判断是否正在录制中.
	 * 
	 * @return
	 */
	public boolean isRecording() {
		return recording.get();
	}
	
	
	/**
	 * 准备.
	 * 
	 * 这里所有的初始化工作, 只在首次及每次stop之后执行一次.
	 */
    public void prepare() {
    	
    	synchronized(this){
	    	if(!prepared){
	    		this.outputPath=FileUtils.newTempPath("m4a");
	    		encoder = new GlUtils();
	    		encoder.prepare(sampleRate, channels, bitRate, this.outputPath);
                encoder.start();
                semaphore = new Semaphore(1); // the last writer thread ended holding the old one's permit.
    			
    			prepared = true;
    			Log.i("mediasdk","save m4a file is:"+this.outputPath);
    			
    			//每帧1024个采样, 先算出每帧的毫秒数, 再乘以1000*1000转为纳秒;
    			frameDurationNs = (1024f /(sampleRate/1000f))*1000*1000; 
    			
    			writerThread=new AudioWriterThread(this);    			
    		}
    	}
	}
    
	/**
	 * 推入音频数据.
	 * 
	 * 数据长度必须等于getFrameSize(), 否则忽略.
	 * 
	 * @param audioData
	 */
	public void pushAudioData(byte[] audioData) {
		if (startTimeUs == -1) {
			// startTimeUs is set on the first call even when not recording or when the data is
			// rejected.
			startTimeUs = System.currentTimeMillis() * 1000L;
		}
		if (isRecording() && audioData != null) {
			
			// Frames of any other length are dropped silently, and frameCount does not advance.
			if(audioData.length==this.frameSize){
				long timeMs = System.currentTimeMillis();
				
				synchronized (lock) {
					frameCount++;
					ptsNs = (long)(frameCount * frameDurationNs);
		        	lastNanoTime=System.nanoTime();
		        }
				
				// The data is copied so the caller may reuse its buffer once the call returns.
				byte[] copy = new byte[audioData.length];
				System.arraycopy(audioData, 0, copy, 0, audioData.length);
				AudioFrame frame = new AudioFrame(timeMs, copy);
				
				dataQueue.add(frame);
			}
		}
	}
	
	
	
	/**
	 * 停止录制, 并清空输出路径.
	 */
	public void release(){
	    if(recording.get()){
	    	stop();
	    }
        // outputPath is cleared here, so the recorded file's path must be taken from stop's return
        // value.
        outputPath=null;
	}
	
	/**
	 * 设置当AudioLine开始时的监听, 可以以此控制音视频同步.
	 * 
	 * 
	 * @param l
	 */
	public void setOnAudioLineStartedListener(onAudioLineStartedListener l){
		startedListener=l;
	}
	
	
	/**
	 * 开始录制推流模式,只是将 音频输入数据buffer 写入到队列中.
	 */
	public void start() {
		
		if (!prepared) {
			prepare();
		}
		if (isRecording())
			return;

		
		// A Thread can be started only once; stop() clears prepared, so a start after it prepares
		// a new file, encoder and writer thread.
		writerThread.start();
		recording.set(true);
		
		// frameCount restarts at 0, so timestamps count from this start.
		frameCount=0;  //一开始清空.
		
		
		if(startedListener!=null){
			startedListener.onStarted(this);
		}
	}


	public String stop() {
		String result = null;
		if (recording.get()) {
			try {
				recording.set(false);//这里后,audiowriterThread会发生run的false了;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The permit is released in finally, so it is given back even if clearing the flag
				// throws.
				semaphore.release();
			}
		}

		frameCount=0;
		// The writer thread finishes the queue before the encoder is stopped and released.
		if (writerThread != null) { // 等待Writer线程完成.
			try {
				writerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		prepared = false;

		// stop returns the path only when the file exists on disk; otherwise it returns null.
		if (FileUtils.fileExists(outputPath)) {
			result = outputPath;
		}
		return result;
	}
}
