package com.lansosdk.box;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioSource {
	protected boolean disabled; // 是否disable掉本source
	protected int sampleRate = 44100;

	protected long timeUs = 0; // 下一帧的时间.
	protected long playedTimeUs = 0; // 这里播放到的时间.


	protected float volume = 1; // 音量.

	/**
	 * One frame of silence: 1024 stereo 16-bit samples is 4096 bytes.
	 */
	protected byte[] silenceBuffer = new byte[1024 * 4];
	protected AudioDecoder decoder = null;
	protected Object repeatLock = new Object();

	private Object inputLock = new Object();

	abstract void produceSamples();

	int frameIndex = 0;

	public AudioSource() {
		
		disabled = false;

		frameIndex = 0;

		// Java zero-fills new arrays; this loop only rewrites the same zeros.
		for (int i = 0; i < 1024 * 4; i++) {
			silenceBuffer[i] = 0;
		}
	}

	private List<IAudioSourceInput> inputs = new ArrayList<IAudioSourceInput>();
	protected final synchronized void addInput(IAudioSourceInput input) {
		synchronized (inputLock) {
			inputs.add(input);
		}
	}

	protected final synchronized void dispatchSamples(byte[] samples, long pts) {
		synchronized (inputLock) {
			for (IAudioSourceInput input : inputs) {
				input.samplesInput(samples, pts);
			}
		}
	}

	private ArrayList<TimeRange> freezeRanges = new ArrayList<TimeRange>();

	protected final boolean applyFreeze(long currentTime) {
		boolean changed = false;
		if (freezeRanges.size() != 0) {
			for (TimeRange range : freezeRanges) {
				if (range.enabled && currentTime >= range.startUs && currentTime <= range.endUs) {
					// Advances played time by one 1024-sample frame while frozen, written in
					// nanoseconds over the rate; at 44100 Hz that is 23219 in timeUs units.
					playedTimeUs = (long) ((1.024 * 1000 * 1000 * 1000) / sampleRate) + playedTimeUs;
					changed = true;
					break;
				}

				// A range is deactivated only when reached and passed in order; a range hit by
				// break is never checked for expiry.
				if (currentTime > range.endUs) {
					range.enabled = false;
				}
			}
		}
		return changed;
	}

	/**
	 * Add a TimeFreeze effect.
	 * 对音频做定格.
	 * @param us_start_time
	 * @param us_end_time
	 */
	public void addTimeFreeze(long us_start_time, long us_end_time) {
		freezeRanges.add(new TimeRange(us_start_time, us_end_time));
	}

	/**
	 * 对于一段声音,当播放到指定区域时,进行重复播放. 适用于对特定的声音播放重复播放.
	 * 
	 * @param start_us 开始重复的时间点
	 * @param duration_us 要播放的时间;
	 * @param repeatCount 重复次数
	 */
	public void addTimeRepeat(long start_us, long duration_us,int repeatCount){
		synchronized (repeatLock) {
			if(decoder !=null){
			   decoder.addRepeat(start_us,duration_us,repeatCount);
			}
		}
    }

	/**
	 * Add a TimeStretch for the audio, make it faster or slower.
	 * 
	 * @param us_start_time start time of audio.
	 * @param us_end_time end time of audio.
	 * @param scale factor to change the playback speed of the audio between the start time and the end time,
	 *  the range is 0.5 to 2; other values are ignored.
	 */
	public void addTimeStretch(long us_start_time, long us_end_time,float scale) {
        // Scales outside 0.5 to 2 are ignored without a log; with no decoder the request is
        // dropped.
        if(scale >=0.5f && scale<=2.0f){
	        synchronized (repeatLock) {
	        	if(decoder !=null){
	        		decoder.setTimeStretch(scale, us_start_time, us_end_time,false);
	        	}else{
	        		Log.i("mediasdk" ," ADS ERROR CODE 12548");
	        	}
			}
        }
	}

	protected final long nextTimeUs() {
		// Timestamp of frame N is N * 1024 / sampleRate seconds in us; frame 1 at 44100 Hz is
		// about 23219 us.
		return (long) ((1024 * frameIndex++) * 1E06 / sampleRate);
	}

	protected void resetFrameIndex() {
		frameIndex = 0;
	}

	public boolean seek(long timeUs) {
		if (decoder != null) {
			return decoder.seek(timeUs);
		}
		return false;
	}

	/**
	 * 暂时禁止掉本音频.
	 * 
	 * @param disabled
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
    
	/**
	 * 设置本DurationAudioSource是否循环.
	 * 
	 * 如果是单个音频,则就是循环播放
	 * if value is true, this audio source will be repeat when it reach end.
	 * 
	 * @param looping
	 */
	public void setLooping(boolean looping) {
		// setLooping(false) never reaches the decoder, so looping cannot be switched off here.
		if (looping && decoder != null) {
			decoder.setLooping(looping);
		} else {
			Log.e("aSource", "decoder maybe null;");
		}
	}

	/**
	 * Set audio source volume.
	 * 
	 * @param volume
	 *            0 means mute,1 means origin.
	 *            如果为0表示静音,为1表示原始声音.
	 */
	public void setVolume(float volume) {
		synchronized (repeatLock) {
			this.volume = volume;
		}
	}
}
