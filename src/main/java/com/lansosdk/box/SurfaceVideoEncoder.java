package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder with an input Surface, written to an MP4 file. The caller draws into
 * getInputSurface(). Where the codec gives no input Surface (the host has no graphics), frames are
 * queued as blank input buffers instead.
 */
public class SurfaceVideoEncoder {
    /**
     * Each dequeue waits at most 10 ms.
     */
    static final long TIMEOUT_US = 10000;
    /** Empty polls (of TIMEOUT_US each) to wait for the end-of-stream buffer before giving up. */
    private static final int EOS_POLLS = 200;

    public boolean started;

    private final String tag = getClass().getSimpleName();
    private MediaCodec codec;
    private Surface inputSurface;
    MediaMuxer muxer;
    /**
     * -1 until the output format is known and the track added.
     */
    int trackIndex = -1;
    boolean muxerStarted;
    /** Seconds between key frames. */
    int keyFrameInterval = 1;
    private boolean endSignaled;
    private boolean outputEnded;
    /**
     * Returned by drain; keeps the time of the last frame written.
     */
    long lastPtsUs;
    private byte[] blankFrame;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public SurfaceVideoEncoder() {
    }

    /** Configures the codec and opens the muxer; throws when the codec or the file can't be had. */
    public void prepare(int width, int height, int bitrate, int frameRate, String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface colour format: input is drawn into the Surface, not copied into buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Must come after configure and before start.
        inputSurface = codec.createInputSurface();
        if (inputSurface == null) {
            // YUV 4:2:0 takes 1.5 bytes per pixel: 1280×720 gives 1,382,400 bytes, all zero.
            blankFrame = new byte[width * height * 3 / 2];
        }
        // The muxer can only start once the codec reports its output format (see addTrack).
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** The Surface to draw frames into; null where the codec has none (frames then go as buffers). */
    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        // Sets started, which drain and stop check; prepare must have run.
        codec.start();
        started = true;
    }

    /** Without an input Surface: queues one blank YUV frame with that time as the frame's input. */
    void queueBlankFrame(long ptsUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            // Every input buffer is waiting for its output to be taken.
            drain(false);
            // One retry only; if no buffer is free then either, the frame is dropped.
            index = codec.dequeueInputBuffer(TIMEOUT_US);
        }
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            // Capped at the buffer's capacity so put never overflows; a smaller buffer gets a cut
            // frame.
            int size = Math.min(blankFrame.length, buffer.capacity());
            buffer.clear();
            buffer.put(blankFrame, 0, size);
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        }
    }

    /**
     * Writes the encoded output to the muxer. With endOfStream the input is ended first and the
     * output read to its end.
     *
     * @return -2 on a codec or muxer error, otherwise the time of the last frame written in us
     */
    public long drain(boolean endOfStream) {
        // Before start, or once the end-of-stream buffer came out, nothing is read and the last
        // time is returned.
        if (!started || outputEnded) {
            return lastPtsUs;
        }
        try {
            if (endOfStream && !endSignaled) {
                // Set before signalling, so the end of input is sent at most once.
                endSignaled = true;
                if (inputSurface != null) {
                    codec.signalEndOfInputStream();
                } else {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // An empty buffer carrying the end flag at the last written time; if no
                        // input buffer is free it isn't sent, and draining gives up after the
                        // empty polls.
                        codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }
            outputEnded = drainOutput(codec, bufferInfo, endSignaled);
        } catch (Exception e) {
            Log.e(tag, "encoder error: " + e);
            // -2 tells an error apart from a time; outputEnded stays false.
            return -2;
        }
        return lastPtsUs;
    }

    /**
     * Hands a codec's output to writeSample until it has none, or after its end was signalled,
     * until the end-of-stream buffer; true once that came out. Locked, as AudioSink's audio is
     * drained on another thread.
     */
    synchronized boolean drainOutput(MediaCodec codec, MediaCodec.BufferInfo info, boolean endOfStream) {
        int emptyPolls = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without an end signalled, the first empty poll returns. After it, 200 × 10 ms,
                // about 2 s, of empty polls are allowed.
                if (!endOfStream || ++emptyPolls > EOS_POLLS) {
                    return false;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(codec);
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec's setup data travels in the output format given to the muxer.
                    info.size = 0;
                }
                // Setup buffers (size set to 0 above) and empty buffers are released without
                // writing.
                if (info.size != 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    writeSample(codec, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                // Checked after writing and releasing, as the end flag can come on a buffer that
                // carries a frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    /** The codec's output format is known: adds its track and starts the muxer. */
    void addTrack(MediaCodec codec) {
        trackIndex = muxer.addTrack(codec.getOutputFormat());
        muxer.start();
        muxerStarted = true;
    }

    /** Writes one encoded frame, once the muxer runs. */
    void writeSample(MediaCodec codec, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples coming before the output format is known are not written.
        if (muxerStarted) {
            muxer.writeSampleData(trackIndex, data, info);
            lastPtsUs = info.presentationTimeUs;
        }
    }

    /** Ends the stream, stops the codec and finishes the file; later calls do nothing. */
    public void stop() {
        if (started) {
            // Drains to the end before stopping, so the last frames reach the file.
            drain(true);
            started = false;
            try {
                stopCodecs();
            } catch (Exception e) {
                Log.w(tag, "codec stop: " + e);
            }
        }
        // Locked like drainOutput, so the muxer isn't stopped while another thread writes a
        // sample.
        synchronized (this) {
            if (muxerStarted) {
                muxerStarted = false;
                try {
                    muxer.stop();
                } catch (Exception e) {
                    Log.w(tag, "muxer stop: " + e);
                }
            }
        }
    }

    /** Stops the codec (stop() calls it once the stream is ended). */
    void stopCodecs() {
        codec.stop();
    }

    /** Stops if still running, then frees the codec, its Surface and the muxer; safe to call twice. */
    public void release() {
        // Stops first, so the file is finished before the codec and muxer are freed.
        stop();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
