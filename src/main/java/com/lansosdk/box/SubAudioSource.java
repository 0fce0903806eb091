package com.lansosdk.box;

/**
 * A track of an AudioPad: the part cutStartUs..cutEndUs of an audio file placed at startInMainUs of
 * the pad's timeline, or, without a file, silence of a given length (the pad's main track when the
 * video has no sound). Gives one frame of 1024 stereo samples per produceSamples call.
 */
public class SubAudioSource extends AudioSource {
    private final long startInMainUs;
    private final long cutEndUs;
    private final long silenceUs;
    /**
     * One frame: 1024 samples × 2 channels × 2 bytes = 4096 bytes.
     */
    private final byte[] frame = new byte[1024 * 4];
    private volatile boolean ended = false;

    /** A track decoded from path; cutEndUs 0 plays to the file's end. */
    SubAudioSource(AudioDecoder decoder, long startInMainUs, long cutStartUs, long cutEndUs) {
        this.decoder = decoder;
        this.startInMainUs = startInMainUs;
        this.cutEndUs = cutEndUs;
        this.silenceUs = 0;
        if (cutStartUs > 0) {
            decoder.seek(cutStartUs);
        }
    }

    /** Silence of that length. */
    SubAudioSource(long silenceUs) {
        this.startInMainUs = 0;
        this.cutEndUs = 0;
        this.silenceUs = silenceUs;
    }

    boolean isEnded() {
        return ended;
    }

    /** Dispatches the next frame; nothing once the track has ended. */
    @Override
    void produceSamples() {
        long t = nextTimeUs();
        if (ended) {
            return;
        }
        if (decoder == null) {
            // A silence track ends once its length is reached; silenceUs 0 ends at the first call.
            if (t >= silenceUs) {
                ended = true;
            } else {
                dispatchSamples(silenceBuffer, t);
            }
            return;
        }
        // Before its place on the timeline the track gives silence and its decoder is not read.
        if (t < startInMainUs) {
            dispatchSamples(silenceBuffer, t);
            return;
        }
        synchronized (repeatLock) {
            long sourceUs = decoder.getPositionUs();
            if (applyFreeze(sourceUs + playedTimeUs)) {
                dispatchSamples(silenceBuffer, t);
                return;
            }
            playedTimeUs = 0;
            // Checked against the decoder's position before reading, so a frame that starts before
            // cutEndUs is still played.
            if (cutEndUs > 0 && sourceUs >= cutEndUs) {
                ended = true;
                return;
            }
            int n = decoder.readFrame(frame);
            if (n <= 0) {
                ended = true;
                return;
            }
            // A short last read is padded with zeros, so every frame dispatched is the full 4096
            // bytes.
            for (int i = n; i < frame.length; i++) {
                frame[i] = 0;
            }
            // A disabled track still reads its frame, so it stays in step with the timeline while
            // silent.
            if (disabled) {
                dispatchSamples(silenceBuffer, t);
                return;
            }
            if (volume != 1) {
                for (int i = 0; i < frame.length; i += 2) {
                    // Little-endian 16-bit sample: the low byte is unsigned, and the high byte
                    // brings the sign through the shift. Bytes 0x00, 0x40 give 16384; at volume 2
                    // that clamps to 32767.
                    int s = (int) (((short) ((frame[i] & 0xff) | (frame[i + 1] << 8))) * volume);
                    s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                    // The byte casts keep the low and high 8 bits of the clamped sample.
                    frame[i] = (byte) s;
                    frame[i + 1] = (byte) (s >> 8);
                }
            }
            dispatchSamples(frame, t);
        }
    }

    void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }
}
