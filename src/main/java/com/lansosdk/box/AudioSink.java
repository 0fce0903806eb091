package com.lansosdk.box;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Camera recorder: a SurfaceVideoEncoder whose MP4 gets, after setAudioParam, an AAC track fed by
 * MicLine too. Where the codec gives no input Surface (the host has no graphics), each drawn frame
 * goes in as a blank buffer through queueBlankFrame.
 */
public class AudioSink extends SurfaceVideoEncoder {
    /** Set for video recorded for editing: every frame is a key frame. */
    public static boolean editModeVideo;

    private static final String TAG = "AudioSink";

    private MediaCodec audioCodec;
    private int audioTrack = -1;
    private boolean audioEnded;
    private long lastAudioPtsUs;
    /** Encoded video written before the muxer could start (the audio track was not known yet). */
    private final ArrayList<Object[]> pendingVideo = new ArrayList<Object[]>();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    public AudioSink() {
    }

    /** Configures the video codec and opens the muxer; throws, with both freed, when either can't be had. */
    @Override
    public void prepare(int width, int height, int bitrate, int frameRate, String path) throws IOException {
        // 0 asks for every frame as a key frame; set before the base prepare runs.
        keyFrameInterval = editModeVideo ? 0 : 1;
        try {
            super.prepare(width, height, bitrate, frameRate, path);
        } catch (IOException | RuntimeException e) {
            // Frees whatever was opened before the failure, then rethrows.
            release();
            throw e;
        }
    }

    /** Adds an AAC track (16-bit PCM in); without it the file has video only. */
    public void setAudioParam(int sampleRate, int channels, int bitrate) {
        try {
            // On failure audioCodec stays null and the file gets video only.
            audioCodec = GlUtils.createAacEncoder(sampleRate, channels, bitrate);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "no audio encoder: " + e);
            audioCodec = null;
        }
    }

    @Override
    public void start() {
        if (audioCodec != null) {
            audioCodec.start();
        }
        super.start();
    }

    /** Without an input Surface and once started: queues one blank YUV frame with that time. */
    @Override
    void queueBlankFrame(long ptsUs) {
        if (started && getInputSurface() == null) {
            super.queueBlankFrame(ptsUs);
        }
    }

    /** Encodes one block of 16-bit PCM with the time of its first sample (MicLine's thread). */
    void writeAudio(byte[] pcm, int length, long ptsUs) {
        if (audioCodec == null || !started || audioEnded) {
            return;
        }
        int offset = 0;
        // A block larger than an input buffer is split, and every piece carries the same ptsUs.
        // Draining between tries frees input buffers, and a timeout just retries.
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

    /** Writes the video output to the muxer; with endOfStream the video input is ended and read to its end. */
    public void drainEncoder(boolean endOfStream) {
        super.drain(endOfStream);
    }

    /** As the encoder's; ending the stream (stop() does) then ends the audio and reads it to its end too. */
    @Override
    public long drain(boolean endOfStream) {
        long ptsUs = super.drain(endOfStream);
        if (endOfStream && audioCodec != null && !audioEnded) {
            // End of stream is queued only if an input buffer frees within TIMEOUT_US; otherwise
            // audio is not ended.
            int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // Uses the last written audio time, so the end marker does not go back in time.
                audioCodec.queueInputBuffer(index, 0, 0, lastAudioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainAudio(true);
            }
        }
        return ptsUs;
    }

    private void drainAudio(boolean endOfStream) {
        try {
            // On an exception audioEnded keeps its value.
            audioEnded = drainOutput(audioCodec, audioInfo, endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "audio encoder error: " + e);
        }
    }

    /** Adds the track; the muxer starts, with the video kept so far, once video and audio (if any) have theirs. */
    @Override
    void addTrack(MediaCodec codec) {
        if (codec == audioCodec) {
            audioTrack = muxer.addTrack(codec.getOutputFormat());
        } else {
            trackIndex = muxer.addTrack(codec.getOutputFormat());
        }
        // The muxer starts only once the video track and, when audio is set, the audio track are
        // both added.
        if (!muxerStarted && trackIndex >= 0 && (audioCodec == null || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (Object[] sample : pendingVideo) {
                byte[] bytes = (byte[]) sample[0];
                // Entries are {bytes, presentation time as Long, flags as Integer}.
                info.set(0, bytes.length, (Long) sample[1], (Integer) sample[2]);
                muxer.writeSampleData(trackIndex, ByteBuffer.wrap(bytes), info);
            }
            pendingVideo.clear();
        }
    }

    /** Video before the muxer starts is kept for it; audio then is dropped, as is audio out of time order. */
    @Override
    void writeSample(MediaCodec codec, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (codec == audioCodec) {
            // Audio before the muxer starts is lost.
            if (muxerStarted && info.presentationTimeUs >= lastAudioPtsUs) {
                lastAudioPtsUs = info.presentationTimeUs;
                muxer.writeSampleData(audioTrack, data, info);
            }
        } else {
            lastPtsUs = info.presentationTimeUs;
            if (muxerStarted) {
                muxer.writeSampleData(trackIndex, data, info);
            } else {
                // Copied so the bytes stay valid after the codec buffer is released.
                byte[] copy = new byte[info.size];
                data.get(copy);
                pendingVideo.add(new Object[]{copy, info.presentationTimeUs, info.flags});
            }
        }
    }

    @Override
    void stopCodecs() {
        super.stopCodecs();
        if (audioCodec != null) {
            audioCodec.stop();
        }
    }

    /** Stops if still running, then frees both codecs, the Surface and the muxer; safe to call twice. */
    @Override
    public void release() {
        super.release();
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
    }
}
