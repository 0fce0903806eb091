package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Static GL, bitrate and stream helpers; an instance is an AAC encoder to a file. */
public class GlUtils {

    /** Rounds a size up to a multiple of 32 (the pads call this "align32"). */
    public static int alignSize(int size) {
        // Example: 540 becomes 544 and 1080 becomes 1088; 544 stays.
        return (size + 31) / 32 * 32;
    }

    /**
     * The bitrate to encode that many pixels with: a given bitrate is kept unless it is below
     * what the size needs, and 0 gives what the size needs.
     */
    public static int computeBitrate(int pixels, int bitrate) {
        // The steps at 960×544 and 1920×1088 match 32-aligned heights. For 1280×720 (921600
        // pixels) 3 Mbps is needed, so a given 5 Mbps is kept and 2 Mbps becomes 3.
        int needed;
        if (pixels <= 480 * 480) {
            needed = 1000 * 1000;
        } else if (pixels <= 640 * 480) {
            needed = 1500 * 1000;
        } else if (pixels <= 960 * 544) {
            needed = 2000 * 1000;
        } else if (pixels <= 1280 * 720) {
            needed = 3000 * 1000;
        } else if (pixels <= 1920 * 1088) {
            needed = 6000 * 1000;
        } else {
            needed = 8000 * 1000;
        }
        return Math.max(bitrate, needed);
    }

    public static void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /** Makes the thread's current EGL context current again on its draw and read surfaces. */
    public static void makeEglCurrent() {
        // Re-binds whatever display, surfaces and context are current now.
        EGL14.eglMakeCurrent(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
                EGL14.eglGetCurrentSurface(EGL14.EGL_READ), EGL14.eglGetCurrentContext());
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static void clearScreen() {
        // Clears to transparent black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Copies length bytes (-1: to the end) from offset in the input to the output; returns the
     * number of bytes copied.
     */
    public static long copyStream(InputStream in, long offset, long length, OutputStream out) throws IOException {
        long skipped = 0;
        // If the stream can't be skipped as far as the offset, nothing is copied and 0 is
        // returned.
        while (skipped < offset) {
            long n = in.skip(offset - skipped);
            if (n <= 0) {
                return 0;
            }
            skipped += n;
        }
        byte[] buffer = new byte[8192];
        long copied = 0;
        // Stops early when the stream ends, so the result can be below length; neither stream is
        // closed here.
        while (length < 0 || copied < length) {
            int want = length < 0 ? buffer.length : (int) Math.min(buffer.length, length - copied);
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            copied += n;
        }
        return copied;
    }

    /** GL state for drawing layers: no depth test, alpha blending. */
    public static void setupGlState() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Straight (not premultiplied) alpha blending.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * 10 ms per wait for a codec buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private boolean muxerStarted;
    private int sampleRate;
    private int channels;
    /**
     * Per-channel samples queued so far; each input's time is derived from it.
     */
    private long samplesWritten;

    public GlUtils() {
    }

    /** A configured AAC-LC encoder; a codec that can't be configured is released before the throw. */
    static MediaCodec createAacEncoder(int sampleRate, int channels, int bitrate) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        return codec;
    }

    /** Sets up an AAC-LC encoder writing an m4a at path; false if the codec or file can't be made. */
    public boolean prepare(int sampleRate, int channels, int bitrate, String path) {
        // sampleRate must be above 0: every timestamp divides by it.
        this.sampleRate = sampleRate;
        this.channels = channels;
        try {
            codec = createAacEncoder(sampleRate, channels, bitrate);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (IOException | RuntimeException e) {
            // Either part failing releases both, so codec and muxer are null again and encode and
            // stop do nothing.
            release();
            return false;
        }
    }

    public void start() {
        // Does nothing when prepare failed.
        if (codec != null) {
            codec.start();
        }
    }

    /** Encodes one block of 16-bit PCM; its time follows from the samples written before it. */
    public void encode(byte[] pcm) {
        if (codec == null) {
            return;
        }
        int offset = 0;
        while (offset < pcm.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // An input buffer may be smaller than the block, which then goes in over several.
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, size);
                // Example: at 44100 Hz stereo a 4096-byte block is 1024 samples, so the next
                // block's time is 23219 µs.
                codec.queueInputBuffer(index, 0, size, samplesWritten * 1000000L / sampleRate, 0);
                samplesWritten += size / (2 * channels);
                offset += size;
            }
            // Drained between inputs so pending output doesn't keep input buffers from coming
            // free.
            drain(false);
        }
    }

    /** Ends the stream, writes what the encoder still holds and closes the file. */
    public void stop() {
        // Needs a successful prepare and a start before it.
        if (codec == null) {
            return;
        }
        // Waits for a free input buffer, as encode() does, so the end of stream is never skipped.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        while (index < 0) {
            drain(false);
            index = codec.dequeueInputBuffer(TIMEOUT_US);
        }
        codec.queueInputBuffer(index, 0, 0, samplesWritten * 1000000L / sampleRate,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // The codec is only stopped here; release() must still be called.
        codec.stop();
        // Stopping a muxer that never started throws, hence the flag.
        if (muxerStarted) {
            muxer.stop();
            muxerStarted = false;
        }
    }

    public void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    private void drain(boolean endOfStream) {
        int idle = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, wait up to a second for the encoder to give out its last buffers.
                if (!endOfStream || ++idle > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the track's format is known, which the encoder
                // gives here.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; the muxer takes it from the
                    // output format.
                    bufferInfo.size = 0;
                }
                // Output that comes before the muxer started is dropped.
                if (bufferInfo.size > 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
