/*
 * Joins MP4 files into one MP4 by copying compressed samples from MediaExtractor into a
 * MediaMuxer, without decoding. concatVideo resets the shared state, opens the muxer and feeds
 * each source to appendSource with a running time offset. appendSource registers tracks through
 * addTrack, which starts the muxer once, and then writes video samples and then audio samples
 * shifted by that offset. The muxer, the track indices and muxerStarted are shared fields, so one
 * instance handles one concatenation at a time. checkFirstFrameIsKey is a separate static check.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class VideoConcat {
	private MediaMuxer muxer;
	private boolean muxerStarted = false;
	private MediaFormat trackFormat;
	private String mimeType;
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	private String outputPath = null;
	 
	 
	/**
	 * Returns the new time offset: the largest adjusted timestamp written from this source, or the
	 * same offset if it has no video track; -1 if the source cannot be opened.
	 */
	private long appendSource(String src, long timeOffset) {

		long presentationTime = 0;
		long lastVideoPresentTimeUs = 0;
		MediaExtractor videoExtractor = new MediaExtractor();
		try {
			videoExtractor.setDataSource(src);
		} catch (Exception e) {
			Log.e("VideoConcat", "error path" + e.getMessage());
			videoExtractor.release();
			return -1;
		}

		int audioInputTrack = -1;
		int videoInputTrack = -1;
		int maxBufSize = 0;

		// Every source adds its tracks, but addTrack keeps only the first video and first audio
		// index; later formats are ignored. A video track without a max input size reads into a
		// 1 MB buffer.
		for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
			try {
				trackFormat = videoExtractor.getTrackFormat(i);
				mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
				if (mimeType.startsWith("video/")) {
					videoInputTrack = i;
					maxBufSize = trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
							? trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20;
					addTrack(trackFormat, true);
				} else if (mimeType.startsWith("audio/")) {
					audioInputTrack = i;
					addTrack(trackFormat, false);
				}
				 
			} catch (Exception e) {
				Log.e("VideoConcat", " read error " + e.getMessage());
			}
		}

		// A source with video and no audio starts the muxer with only a video track. After that,
		// addTrack refuses audio, so no later source adds sound.
		if (audioInputTrack == -1 && videoInputTrack >= 0) {
			if (videoTrackIndex >= 0 && !muxerStarted) {
				muxer.start();
				muxerStarted = true;
			}
		}
		
		ByteBuffer buf = ByteBuffer.allocate(maxBufSize);

		if (videoInputTrack >= 0) {
			videoExtractor.selectTrack(videoInputTrack);
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			videoBufferInfo.presentationTimeUs = 0;

			long lastSampleTimeUs = -1;
			while (true) {
				buf.position(0); // the extractor fills from the buffer's position
				int sampleSize = videoExtractor.readSampleData(buf, 0);
				if (sampleSize < 0) {
					break;
				} else {
					presentationTime = videoExtractor.getSampleTime();

					// Only samples with a strictly later time than the last kept one are written.
					// For example, times 0, 33366, 33366, 66733 write three samples and drop the
					// repeat; with timeOffset 5000000 the first is written at 5000000.
					if (presentationTime > lastSampleTimeUs) {
						int flags = videoExtractor.getSampleFlags();
						videoBufferInfo.offset = 0;
						videoBufferInfo.size = sampleSize;
						// The extractor's flags are passed through, so key frames stay marked in
						// the output.
						videoBufferInfo.flags = flags;
						lastVideoPresentTimeUs = timeOffset
								+ presentationTime;
						videoBufferInfo.presentationTimeUs = lastVideoPresentTimeUs;
						lastSampleTimeUs = presentationTime;
						muxer.writeSampleData(videoTrackIndex, buf,
								videoBufferInfo);
					} else {
						Log.w("VideoConcat",
								"current presentation time < last presentation time. drop this video frame");
					}
					videoExtractor.advance();
				}
			}
			videoExtractor.unselectTrack(videoInputTrack);
		}

		// 没有视频轨道时不处理音频,时间偏移不变.
		if (videoInputTrack < 0) {
			videoExtractor.release();
			return timeOffset;
		}
		
		long lastPresentTimeUs = 0;
		
		// Audio is written only if the output has an audio track, added before the muxer
		// started.
		if (audioInputTrack != -1 && audioTrackIndex >= 0) {
			videoExtractor.selectTrack(audioInputTrack);
			MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
			audioBufferInfo.presentationTimeUs = 0;
			
			long lastAudioSampleTime=-1;
			boolean isFirst = true;
			while (true) {
				buf.position(0);
				int sampleSize = videoExtractor.readSampleData(buf, 0);
				// The first 2-byte sample read from the audio track is skipped. isFirst is cleared
				// only then, so at most one such sample is dropped.
				if (isFirst && sampleSize == 2) {
					isFirst = false;
					// now process next
					videoExtractor.advance();
					continue;
				}
				if (sampleSize < 0) {
					break;
				} else {
					presentationTime = videoExtractor.getSampleTime();
					if(presentationTime>lastAudioSampleTime){
						// Audio samples are written with flags left at 0 from the new BufferInfo.
						audioBufferInfo.offset = 0;
						audioBufferInfo.size = sampleSize;
						lastPresentTimeUs = timeOffset + presentationTime;
						audioBufferInfo.presentationTimeUs = lastPresentTimeUs;
						lastAudioSampleTime=presentationTime;
						muxer.writeSampleData(audioTrackIndex, buf, audioBufferInfo);
					}else{
						Log.w("VideoConcat", "last frame presentation > current frame presentation.drop this audio frame");
					}
					
					videoExtractor.advance();
				}
			}
			videoExtractor.unselectTrack(audioInputTrack);
		}

		videoExtractor.release();
		// The next source starts at this value. For example, if video ends at 4966666 us and audio
		// at 4980000 us, the next source's sample at time 0 is written at 4980000.
		return Math.max(lastVideoPresentTimeUs, lastPresentTimeUs);
	}
 
	/**
	 * The track added is the trackFormat field, which appendSource sets to the same format just
	 * before each call. The first video format and the first audio format each get a muxer track,
	 * and audio is accepted only before the muxer starts. The muxer starts as soon as both indices
	 * exist.
	 */
	private void addTrack(MediaFormat format, boolean isVideo) {
		if (format == null) {
			return;
		}
		if (isVideo && videoTrackIndex == -1) {
			videoTrackIndex = muxer.addTrack(this.trackFormat);
		} else if (!isVideo && audioTrackIndex == -1 && !muxerStarted) {
			audioTrackIndex = muxer.addTrack(this.trackFormat);
		}
		if (videoTrackIndex >= 0 && audioTrackIndex >= 0 && !muxerStarted) {
			muxer.start();
			muxerStarted = true;
			Log.i("VideoConcat", "mediamuxer started ...");
		}
	}

	/**
	 * 判断视频的第一帧是否是关键帧. 
	 */
	public static boolean checkFirstFrameIsKey(String src) {
 
		MediaExtractor videoExtractor = new MediaExtractor();
		try {
			videoExtractor.setDataSource(src);
		} catch (Exception e) {
			Log.e("VideoConcat", "error path" + e.getMessage());
		}

		int videoInputTrack = -1;
		int maxBufSize = 0;
		
		MediaFormat trackFormat;
		for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
			try {
				trackFormat = videoExtractor.getTrackFormat(i);
				String	mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
				if (mimeType.startsWith("video/")) {
					videoInputTrack = i;
					maxBufSize = trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
							? trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20;
				}
			} catch (Exception e) {
				Log.e("VideoConcat", " read error " + e.getMessage());
			}
		}
		 
		ByteBuffer buf;
		boolean ret=false;
		if (videoInputTrack != -1) {
			buf = ByteBuffer.allocate(maxBufSize);
			videoExtractor.selectTrack(videoInputTrack);
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			videoBufferInfo.presentationTimeUs = 0;
			
			videoExtractor.readSampleData(buf, 0);
			
			int flag=videoExtractor.getSampleFlags();
			// Compares the whole flag value, so a first sample with the sync bit plus any other
			// flag gives false. A source with no video track also gives false.
			if(flag==MediaExtractor.SAMPLE_FLAG_SYNC){
				ret=true;
			}else{
				ret=false;
			}
			videoExtractor.release();
		}else{
			Log.e("VideoConcat","not found video track. get frist frame key  error");
		}
		return ret;
	}
	

	 
	/***
	 * 将mp4视频连接起来:
	 * 如果输入的视频中有音频和没有音频的,则以第一个视频为主,如果第一个视频是没有音频的,则最终视频也是没有音频的.
	 * @param srcList  待处理的视频列表.
	 * @param dst       输出的视频地址.
	 * @return 输出地址为空或无法写入、有源文件无法打开、或没有写入任何视频时返回false
	 */
	public boolean concatVideo(List<String> srcList, String dst) {
		// Resetting the shared fields lets one instance be reused for another concatenation.
		muxerStarted = false;
		videoTrackIndex = -1;
		audioTrackIndex = -1;

		if (dst == null) {
			return false;
		}
		// Any existing file at dst is deleted before the muxer opens it.
		FileUtils.deleteFile(dst);

		outputPath = dst;

		try {
			muxer = new MediaMuxer(outputPath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		long timeOffset = 0;
		// An empty list writes nothing, so the muxer never starts and false is returned.
		for (String src : srcList) {
			timeOffset = appendSource(src, timeOffset);
			// appendSource returns -1 only when a source can't be opened; the muxer is then
			// released before returning.
			if (timeOffset < 0) {
				releastMuxer();
				return false;
			}
		}

		releastMuxer();
		// The muxer starts only once a video track is added.
		return muxerStarted;
	}

	public void releastMuxer() {
		// Clearing muxer makes a second call do nothing.
		if (muxer != null) {
			// stop is called only if the muxer started; it throws otherwise.
			if (muxerStarted) {
				muxer.stop();
			}
			muxer.release();
			muxer = null;
		}
	}
}
