/*
 * Native entry points for a video decoder and an audio decoder. Each init call takes a file path
 * and returns a long handle that the end-check, decode and release calls then take.
 */
package com.lansosdk.box;

public class BoxAVDecoder {

	public static native long decoderInit(String path);

	public static native boolean decoderIsEnd(long handler);

	public static native long decoderFrame(long handler, long currentTimeUs, int[] buffer);

	public static native int decoderRelease(long handler);
	
	public static native long audioInit(String path);
	
	public static native boolean audioIsEnd(long handler);
	
	public static native int audioDecode(long handler,long currentTimeMs,byte[] buffer);
    
	public static native int audioRelease(long handler);
}
