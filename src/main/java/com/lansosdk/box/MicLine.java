package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Microphone capture feeding an AudioSink: AudioRecord at 44.1 kHz, 16 bit, read in frames of 1024
 * samples on its own thread, with volume, speed (resampling) and pause/resume.
 */
public class MicLine {
    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_SAMPLES = 1024;

    /** True while paused: frames read are dropped and the clock stands still. */
    public volatile boolean paused;
    /** System.nanoTime() of the last frame read. */
    public volatile long readTimestamp;
    /** Frames of 1024 samples taken in so far (the recording's clock, 1024/44100 s each). */
    public volatile long recordStartTime;

    private final int channels;
    /**
     * Set from any thread and read by the read loop.
     */
    private volatile float volume = 1.0f;
    private volatile float speed = 1.0f;
    private AudioSink sink;
    private AudioRecord record;
    private Thread readThread;
    private volatile boolean recording;
    /** Samples (per channel) written to the sink, after the speed change. */
    private long samplesOut;

    /** @param mono record one channel instead of two */
    public MicLine(boolean mono) {
        channels = mono ? 1 : 2;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setAudioSink(AudioSink sink) {
        this.sink = sink;
    }

    /** Speed of the recording: 2.0 keeps every second sample, 0.5 doubles each. */
    public void setSampleSpeed(float speed) {
        // A speed of 0 or below is ignored, which also keeps resample from dividing by it.
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** Opens the microphone and starts reading on a new thread. */
    public void start() {
        // A second start while recording does nothing.
        if (recording) {
            return;
        }
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int frameBytes = FRAME_SAMPLES * 2 * channels;
        // Stereo example: a frame is 1024×2×2 = 4096 bytes; a minimum of 3528 gives 16384, one of
        // 20000 is rounded up to 20480.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // Room for at least four frames, in whole frames.
        int bufferSize = (Math.max(minSize, frameBytes * 4) + frameBytes - 1) / frameBytes * frameBytes;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (Exception e) {
            Log.e("MicLine", "microphone error: " + e);
            // The recorder is freed and recording stays false, so isRecording reports false.
            release();
            return;
        }
        recording = true;
        paused = false;
        readTimestamp = System.nanoTime();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(frameBytes);
            }
        });
        readThread.start();
    }

    private void readLoop(int frameBytes) {
        byte[] frame = new byte[frameBytes];
        while (recording) {
            // A read may return less than a frame; only n bytes are used. A result of 0 or less is
            // retried after 5 ms.
            int n = record.read(frame, 0, frameBytes);
            if (n <= 0) {
                GlUtils.sleep(5);
                continue;
            }
            // Paused frames are still read so the recorder keeps draining, but they are dropped
            // without advancing samplesOut, so times go on without a gap after resume.
            if (paused) {
                continue;
            }
            readTimestamp = System.nanoTime();
            recordStartTime++;
            byte[] out = resample(applyVolume(frame, n), n);
            if (sink != null && out.length > 0) {
                // The time counts output samples: after 44100 of them it is 1000000 µs, whatever
                // the speed.
                sink.writeAudio(out, out.length, samplesOut * 1000000L / SAMPLE_RATE);
            }
            // Counted even with no sink, so a sink set later gets times from the recording start.
            samplesOut += out.length / (2 * channels);
        }
    }

    /** Scales each 16-bit little-endian sample by the volume, clipped. */
    private byte[] applyVolume(byte[] pcm, int length) {
        // At 1.0 nothing changes; otherwise the read buffer itself is scaled in place.
        if (volume == 1.0f) {
            return pcm;
        }
        // Little-endian pairs; the signed high byte carries the sign. A trailing odd byte is left
        // alone.
        for (int i = 0; i + 1 < length; i += 2) {
            int v = (int) ((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * volume);
            // Example: 20000 at volume 2.0 is 40000, clipped to 32767.
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            pcm[i] = (byte) v;
            pcm[i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Picks samples at steps of the speed, so 1024 samples become 1024/speed. */
    private byte[] resample(byte[] pcm, int length) {
        int bytesPerSample = 2 * channels;
        int in = length / bytesPerSample;
        if (speed == 1.0f) {
            // Copied even at speed 1 because the read buffer is reused by the next read.
            byte[] copy = new byte[in * bytesPerSample];
            System.arraycopy(pcm, 0, copy, 0, copy.length);
            return copy;
        }
        // Example: 1024 samples give 512 at speed 2.0, 2048 at 0.5 and 682 at 1.5.
        int count = (int) (in / speed);
        byte[] out = new byte[count * bytesPerSample];
        for (int i = 0; i < count; i++) {
            // Clamped so rounding never reads past the last whole sample.
            int src = Math.min(in - 1, (int) (i * speed));
            System.arraycopy(pcm, src * bytesPerSample, out, i * bytesPerSample, bytesPerSample);
        }
        return out;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Stops reading and waits for the read thread. */
    public void stop() {
        // The loop checks the flag after each read, so join waits at most for the read in
        // progress.
        recording = false;
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
            }
            readThread = null;
        }
        // Stopped only after the read thread ended, so no read is running; the recorder is freed
        // by release().
        if (record != null) {
            record.stop();
        }
    }

    public void release() {
        // Stops first if still recording; also works after a failed start, when record is already
        // null.
        if (recording) {
            stop();
        }
        if (record != null) {
            record.release();
            record = null;
        }
    }
}
