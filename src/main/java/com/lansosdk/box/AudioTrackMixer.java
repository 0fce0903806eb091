package com.lansosdk.box;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes background music and feeds its PCM to an AudioLine in getFrameSize() blocks, at the pace
 * the music plays, while the line is recording and the mixer is not paused. isRunning() turns false
 * at the end of the music.
 */
public class AudioTrackMixer {
    private static final long TIMEOUT_US = 10000;

    /** Opens the music; its raw decoder output is what goes to the line. */
    private final AudioDecoder source;
    private final AudioLine line;
    private Thread thread;
    private volatile boolean released;
    private volatile boolean paused;
    private volatile boolean finished;
    private long frameDurationNs;

    public AudioTrackMixer(String path, AudioLine line) {
        source = new AudioDecoder(path);
        this.line = line;
    }

    /** Opens the music's audio track and its decoder and starts feeding; false if it can't be decoded. */
    public boolean prepare() {
        if (!source.prepare()) {
            // thread is still null here, so release only frees the decoder.
            release();
            return false;
        }
        int bytesPerSample = 2 * line.getChannels();
        // For example, 4096 bytes in stereo at 44100 Hz is 1024 frames, or 23219954 ns.
        frameDurationNs = line.getFrameSize() / bytesPerSample * 1000000000L / line.getSampleRate();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                feed();
            }
        });
        thread.start();
        return true;
    }

    private void feed() {
        byte[] frame = new byte[line.getFrameSize()];
        int filled = 0;
        boolean inputDone = false;
        long nextPushNs = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Takes the decoder directly, so the line gets the raw decoder output without
        // AudioDecoder's stereo 44.1 kHz conversion.
        MediaCodec codec = source.codec;
        try {
            while (!released && !finished) {
                if (paused || !line.isRecording()) {
                    GlUtils.sleep(5);
                    // Reset so pacing restarts from now after a pause instead of pushing blocks to
                    // catch up.
                    nextPushNs = 0;
                    continue;
                }
                if (!inputDone) {
                    inputDone = MediaProbe.feedSample(source.extractor, codec, TIMEOUT_US);
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out < 0) {
                    // Timeouts and format changes land here; a format change is ignored.
                    continue;
                }
                ByteBuffer data = codec.getOutputBuffer(out);
                data.position(info.offset);
                data.limit(info.offset + info.size);
                // Checking released lets release return without finishing this buffer.
                while (data.hasRemaining() && !released) {
                    int n = Math.min(data.remaining(), frame.length - filled);
                    data.get(frame, filled, n);
                    filled += n;
                    if (filled == frame.length) {
                        // Each block waits for its turn, so the music goes in as fast as it plays.
                        long now = System.nanoTime();
                        if (nextPushNs == 0) {
                            nextPushNs = now;
                        } else if (nextPushNs > now) {
                            // The split keeps the nanosecond part below 1000000, as Thread.sleep
                            // requires.
                            Thread.sleep((nextPushNs - now) / 1000000, (int) ((nextPushNs - now) % 1000000));
                        }
                        nextPushNs += frameDurationNs;
                        // The same array is refilled for the next block.
                        line.pushAudioData(frame);
                        filled = 0;
                    }
                }
                codec.releaseOutputBuffer(out, false);
                // A partial block left at the end is never pushed.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    finished = true;
                }
            }
        } catch (Exception e) {
            Log.e("AudioTrackMixer", "music decode error: " + e);
            finished = true;
        }
    }

    /** False once the music has played to its end (or failed). */
    public boolean isRunning() {
        return !finished;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        released = true;
        // Joining from the feeding thread itself would never return. Joining first keeps the
        // decoder in use until feed stops.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
        source.release();
    }
}
