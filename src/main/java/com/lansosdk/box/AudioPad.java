package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio timeline: a main track and sub tracks, mixed as 16-bit PCM (added, clipped) frame by frame on
 * a thread and AAC-encoded to the AudioFilter path. The output is as long as the main track.
 */
public class AudioPad {
    private static final String TAG = "AudioPad";

    private final Context context;
    private SubAudioSource mainSource;
    private final List<SubAudioSource> subSources = new ArrayList<>();
    private AudioFilter audioFilter;
    private GlUtils encoder;
    private onAudioPadThreadProgressListener progressListener;

    /**
     * One step is 1024 stereo 16-bit frames = 4096 bytes.
     */
    private final byte[] mixBuffer = new byte[1024 * 4];
    private boolean mainDelivered;
    private Thread thread;
    private volatile boolean running;

    public AudioPad(Context context) {
        this.context = context;
    }

    /** Silence of that many seconds as the main track. */
    public AudioSource addMainAudio(float seconds) {
        mainSource = new SubAudioSource((long) (seconds * 1000000));
        listenMain();
        return mainSource;
    }

    /** durationUs of the file from startUs as the main track; null if the file has no decodable audio. */
    public AudioSource addMainAudio(String path, long startUs, long durationUs) {
        AudioDecoder decoder = new AudioDecoder(path);
        if (!decoder.prepare()) {
            return null;
        }
        // An end of 0 means the file's end.
        mainSource = new SubAudioSource(decoder, 0, startUs, durationUs > 0 ? startUs + durationUs : 0);
        listenMain();
        return mainSource;
    }

    private void listenMain() {
        mainSource.addInput((samples, ptsUs) -> {
            // The main block overwrites the whole buffer; sub blocks are then added onto it.
            System.arraycopy(samples, 0, mixBuffer, 0, mixBuffer.length);
            mainDelivered = true;
        });
    }

    public SubAudioSource addSubAudio(String path) {
        return addSubAudio(path, 0, 0, 0);
    }

    /** The file's part cutStartUs..cutEndUs (0: to its end) mixed in from startInMainUs; null on failure. */
    public SubAudioSource addSubAudio(String path, long startInMainUs, long cutStartUs, long cutEndUs) {
        AudioDecoder decoder = new AudioDecoder(path);
        // Subs cannot join while mixing runs. On failure the decoder is freed here.
        if (running || !decoder.prepare()) {
            decoder.release();
            return null;
        }
        SubAudioSource sub = new SubAudioSource(decoder, startInMainUs, cutStartUs, cutEndUs);
        sub.addInput((samples, ptsUs) -> mix(mixBuffer, samples));
        subSources.add(sub);
        return sub;
    }

    /** Adds src to dst sample by sample (16-bit little-endian), clipping to the 16-bit range. */
    static void mix(byte[] dst, byte[] src) {
        int n = Math.min(dst.length, src.length);
        // A trailing odd byte is left as is.
        for (int i = 0; i + 1 < n; i += 2) {
            // The signed high byte shifted by 8 gives the sign; the low byte is masked.
            int a = (short) ((dst[i] & 0xff) | (dst[i + 1] << 8));
            int b = (short) ((src[i] & 0xff) | (src[i + 1] << 8));
            // For example, 30000 + 10000 clips to 32767.
            int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, a + b));
            dst[i] = (byte) s;
            dst[i + 1] = (byte) (s >> 8);
        }
    }

    public void setAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
        progressListener = listener;
    }

    public void setAudioFilter(AudioFilter filter) {
        audioFilter = filter;
    }

    /** Sets up the AAC encoder writing to the AudioFilter path. */
    public boolean prepare() {
        if (mainSource == null || audioFilter == null) {
            return false;
        }
        encoder = new GlUtils();
        if (!encoder.prepare(AudioDecoder.OUT_RATE, 2, 128000, audioFilter.path)) {
            Log.e(TAG, "audio encoder cannot be set up for " + audioFilter.path);
            encoder = null;
            return false;
        }
        return true;
    }

    /** Starts mixing and encoding on a thread. */
    public void start() {
        if (encoder == null || thread != null) {
            return;
        }
        running = true;
        encoder.start();
        thread = new Thread(this::mixAll, "AudioPad");
        thread.start();
    }

    private void mixAll() {
        long timeUs = 0;
        while (running) {
            // The main source must go first because it overwrites mixBuffer. No main block ends
            // the output, so it is as long as the main track.
            mainDelivered = false;
            mainSource.produceSamples();
            if (!mainDelivered) {
                break;
            }
            for (SubAudioSource sub : subSources) {
                sub.produceSamples();
            }
            encoder.encode(mixBuffer);
            // 1024000000 / 44100 = 23219 µs per step, truncated, so progress runs slightly behind.
            timeUs += 1024 * 1000000L / AudioDecoder.OUT_RATE;
            if (progressListener != null) {
                progressListener.onProgress(this, timeUs);
            }
        }
        encoder.stop();
        running = false;
    }

    /** Waits until all of the main track is mixed and encoded. */
    public void joinSampleEnd() {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /** Stops mixing (the file ends where it got to) and frees the decoders and the encoder. */
    public void release() {
        // The loop stops after its current step, then the thread is joined before anything is
        // freed.
        running = false;
        joinSampleEnd();
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (mainSource != null) {
            mainSource.release();
            mainSource = null;
        }
        for (SubAudioSource sub : subSources) {
            sub.release();
        }
        subSources.clear();
    }
}
