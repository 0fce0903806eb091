package com.lansosdk.box;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/** Encodes a 16-bit stereo PCM file (as AudioItem writes it) to an AAC m4a. */
public class AudioTranscoder {
    private static final int CHANNELS = 2;
    /**
     * 1024 samples × 2 bytes × 2 channels, so each read asks for 4096 bytes.
     */
    private static final int FRAME_BYTES = 1024 * 2 * CHANNELS; // 1024 samples a frame

    public AudioTranscoder() {
    }

    /** False if the encoder can't be made or the PCM can't be read. */
    public boolean transcode(String pcmPath, String dstPath, int sampleRate, int bitrate) {
        GlUtils encoder = new GlUtils();
        if (!encoder.prepare(sampleRate, CHANNELS, bitrate, dstPath)) {
            return false;
        }
        encoder.start();
        try (FileInputStream in = new FileInputStream(pcmPath)) {
            byte[] frame = new byte[FRAME_BYTES];
            int n;
            while ((n = in.read(frame)) > 0) {
                byte[] block = frame;
                // A short read, usually the last one, is copied to an array of exactly n bytes so
                // no stale bytes from the previous frame get encoded.
                if (n < frame.length) {
                    block = new byte[n];
                    System.arraycopy(frame, 0, block, 0, n);
                }
                encoder.encode(block);
            }
            return true;
        } catch (IOException e) {
            Log.e("AudioTranscoder", "cannot read " + pcmPath + ": " + e);
            return false;
        } finally {
            // This runs on success and on a read failure alike, always after start().
            encoder.stop();
            encoder.release();
        }
    }
}
