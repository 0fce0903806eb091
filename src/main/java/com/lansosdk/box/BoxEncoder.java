package com.lansosdk.box;

public class BoxEncoder {

	private long encoderHandle = 0;

	/**
	 * native 编码器初始化.
	 * 
	 * @param path 文件保存路径
	 * @param videoWidth 视频桢图像宽度
	 * @param videoHeight 视频桢图像高度
	 * @param videoBitRate 视频编码比特率
	 * @param videoFrameRate 视频编码帧率
	 * @param audioChannels 音频通道个数
	 * @param audioSampleRate 音频采样率
	 * @param audioBitRate 音频编码比特率
	 * @return 编码器句柄, 失败时为0
	 */
	private native long encoderInit(String path, int videoWidth, int videoHeight, int videoBitRate, int videoFrameRate,
			int audioChannels, int audioSampleRate, int audioBitRate);

	private native long encoderRelease(long handler);

	private native int encoderWriteVideoFrame(long handler, byte[] data, long timestamp);

	private native int encoderWriteAudioFrame(long handler, byte[] data, long timestamp);

	public final void release() {
		if (encoderHandle != 0) {
			// Zeroing the handle afterwards makes repeated release calls harmless.
			encoderRelease(encoderHandle);
		}
		encoderHandle = 0;
	}

	public final void writeAudio(byte[] buffer, long timestamp) {
		// Writes are dropped silently before init or after release.
		if (encoderHandle != 0) {
			encoderWriteAudioFrame(encoderHandle, buffer, timestamp);
		}
	}

	/**
	 * width, height and frame rate are not used; video values are sent as 0, so only audio is set
	 * up.
	 */
	public final boolean init(String path, int width, int height, int nFrameRate) {
		int audioChannels = 2;
		// Audio is fixed at stereo, 44100 Hz and 64000 bps.
		int audioSampleRate = 44100;
		int audioBitRate = 64000;

		int videoWidth = 0;
		int videoHeight = 0;
		int videoBitRate = 0;
		int videoFrameRate = 0;

		encoderHandle = encoderInit(path, videoWidth, videoHeight, videoBitRate, videoFrameRate, audioChannels, audioSampleRate,
				audioBitRate);
		
		if (encoderHandle != 0) {
			return true;
		} else {
			return false;
		}
	}
}
