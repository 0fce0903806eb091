package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Camera recorder: an H.264 encoder with an input Surface and, after setAudioParam, an AAC track
 * fed by MicLine, both in one MP4. Where the codec gives no input Surface (the host has no
 * graphics), each drawn frame goes in as a blank buffer through queueBlankFrame.
 */
public class AudioSink {
    /** Set for video recorded for editing: every frame is a key frame. */
    public static boolean editModeVideo;

    private static final String TAG = "AudioSink";
    private static final long TIMEOUT_US = 10000;
    /** Empty polls (of TIMEOUT_US each) to wait for the end-of-stream buffer before giving up. */
    private static final int EOS_POLLS = 200;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean started;
    private boolean videoEnded;
    private boolean audioEnded;
    private long lastVideoPtsUs;
    private long lastAudioPtsUs;
    private byte[] blankFrame;
    /** Encoded video written before the muxer could start (the audio track was not known yet). */
    private final ArrayList<Object[]> pendingVideo = new ArrayList<Object[]>();
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    public AudioSink() {
    }

    /** Configures the video codec and opens the muxer; throws when either can't be had. */
    public void prepare(int width, int height, int bitrate, int frameRate, String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, editModeVideo ? 0 : 1);
        try {
            videoCodec = MediaCodec.createEncoderByType("video/avc");
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = videoCodec.createInputSurface();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
        if (inputSurface == null) {
            blankFrame = new byte[width * height * 3 / 2];
        }
    }

    /** The Surface to draw frames into; null where the codec has none. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Adds an AAC track (16-bit PCM in); without it the file has video only. */
    public void setAudioParam(int sampleRate, int channels, int bitrate) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "no audio encoder: " + e);
            if (audioCodec != null) {
                audioCodec.release();
            }
            audioCodec = null;
        }
    }

    public void start() {
        videoCodec.start();
        if (audioCodec != null) {
            audioCodec.start();
        }
        started = true;
    }

    /** Without an input Surface: queues one blank YUV frame with that time; with one, nothing. */
    void queueBlankFrame(long ptsUs) {
        if (blankFrame == null || !started) {
            return;
        }
        int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            drainEncoder(false);
            index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
        }
        if (index >= 0) {
            ByteBuffer buffer = videoCodec.getInputBuffer(index);
            int size = Math.min(blankFrame.length, buffer.capacity());
            buffer.clear();
            buffer.put(blankFrame, 0, size);
            videoCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
        }
    }

    /** Encodes one block of 16-bit PCM with the time of its first sample (MicLine's thread). */
    void writeAudio(byte[] pcm, int length, long ptsUs) {
        if (audioCodec == null || !started || audioEnded) {
            return;
        }
        int offset = 0;
        while (offset < length) {
            int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = audioCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), length - offset);
                input.put(pcm, offset, size);
                audioCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
                offset += size;
            }
            drainAudio(false);
        }
    }

    /** Writes the video output to the muxer; with endOfStream the input is ended and read to its end. */
    public void drainEncoder(boolean endOfStream) {
        if (!started || videoEnded) {
            return;
        }
        try {
            if (endOfStream) {
                if (inputSurface != null) {
                    videoCodec.signalEndOfInputStream();
                } else {
                    int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        videoCodec.queueInputBuffer(index, 0, 0, lastVideoPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }
            videoEnded = drain(videoCodec, videoInfo, true, endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "video encoder error: " + e);
        }
    }

    private void drainAudio(boolean endOfStream) {
        try {
            audioEnded = drain(audioCodec, audioInfo, false, endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "audio encoder error: " + e);
        }
    }

    /** One codec's output into the muxer; true once its end-of-stream buffer came out. */
    private synchronized boolean drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean video, boolean endOfStream) {
        int emptyPolls = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyPolls > EOS_POLLS) {
                    return false;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                } else {
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                }
                startMuxerIfReady();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec's setup data travels in the output format given to the muxer.
                    info.size = 0;
                }
                if (info.size != 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    if (video) {
                        lastVideoPtsUs = info.presentationTimeUs;
                        if (muxerStarted) {
                            muxer.writeSampleData(videoTrack, data, info);
                        } else {
                            byte[] copy = new byte[info.size];
                            data.get(copy);
                            pendingVideo.add(new Object[]{copy, info.presentationTimeUs, info.flags});
                        }
                    } else if (muxerStarted && info.presentationTimeUs >= lastAudioPtsUs) {
                        // The muxer wants audio times in order; a late block is dropped.
                        lastAudioPtsUs = info.presentationTimeUs;
                        muxer.writeSampleData(audioTrack, data, info);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    private void startMuxerIfReady() {
        if (!muxerStarted && videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (Object[] sample : pendingVideo) {
                byte[] bytes = (byte[]) sample[0];
                info.set(0, bytes.length, (Long) sample[1], (Integer) sample[2]);
                muxer.writeSampleData(videoTrack, ByteBuffer.wrap(bytes), info);
            }
            pendingVideo.clear();
        }
    }

    /** Ends both streams, writes what the codecs still hold and finishes the file. */
    public void stop() {
        if (!started) {
            return;
        }
        drainEncoder(true);
        if (audioCodec != null && !audioEnded) {
            int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                audioCodec.queueInputBuffer(index, 0, 0, lastAudioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainAudio(true);
            }
        }
        started = false;
        try {
            videoCodec.stop();
            if (audioCodec != null) {
                audioCodec.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "codec stop: " + e);
        }
        synchronized (this) {
            if (muxerStarted) {
                muxerStarted = false;
                try {
                    muxer.stop();
                } catch (Exception e) {
                    Log.w(TAG, "muxer stop: " + e);
                }
            }
        }
    }

    /** Stops if still running, then frees the codecs, the Surface and the muxer; safe to call twice. */
    public void release() {
        stop();
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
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
