package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an audio file to 16-bit stereo PCM at 44.1 kHz, whatever the file's rate and channels.
 * Source time counts the decoded samples from the last seek. Repeat ranges jump back when their end
 * is reached, stretch ranges play their part faster or slower (0.5..2), looping starts again at the end.
 */
public class AudioDecoder {
    private static final long TIMEOUT_US = 10000;
    public static final int OUT_RATE = 44100;

    private final String path;
    /** The file's reader and its audio decoder after prepare; AudioTrackMixer reads them raw. */
    MediaExtractor extractor;
    MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int inRate = OUT_RATE;
    private int inChannels = 2;
    private boolean inputDone;
    private boolean outputDone;
    private boolean looping;

    /** Decoded stereo samples (left, right, ...) not yet played, the first played at pos; baseFrames were dropped before them since the seek to seekUs. */
    private short[] pending = new short[0];
    private int pendingFrames;
    private double pos;
    private long seekUs;
    private long baseFrames;

    /** Each: {startUs, endUs, repeats left}. */
    private final List<long[]> repeats = new ArrayList<>();
    /** Each: {speed, startUs, endUs}. */
    private final List<double[]> stretches = new ArrayList<>();

    public AudioDecoder(String path) {
        this.path = path;
    }

    /** Opens the file's first audio track; false when there is none or it can't be decoded. */
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = MediaProbe.selectTrack(extractor, "audio/");
            if (format != null) {
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    inRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    inChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                return true;
            }
            Log.e("AudioDecoder", "no audio track in " + path);
        } catch (Exception e) {
            Log.e("AudioDecoder", "cannot decode " + path + ": " + e);
        }
        // Every failure path ends here. A null codec then makes seek return false and readFrame
        // return -1.
        release();
        return false;
    }

    /** Once source time endUs is reached, plays startUs..endUs count more times. */
    public void addRepeat(long startUs, long endUs, int count) {
        repeats.add(new long[]{startUs, endUs, count});
    }

    /** Plays source time startUs..endUs at that speed (2 = twice as fast); the last flag is unused. */
    public void setTimeStretch(float speed, long startUs, long endUs, boolean enable) {
        stretches.add(new double[]{speed, startUs, endUs});
    }

    /** Continues from that source time. */
    public boolean seek(long timeUs) {
        if (codec == null) {
            return false;
        }
        // SEEK_TO_PREVIOUS_SYNC may land before timeUs. flush drops buffers decoded from the old
        // position.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        inputDone = false;
        outputDone = false;
        // Undelivered samples are discarded, and the reported time restarts at timeUs.
        pendingFrames = 0;
        pos = 0;
        seekUs = timeUs;
        baseFrames = 0;
        return true;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Source time of the next sample to be played. */
    public long getPositionUs() {
        // Source time counts input frames at inRate. For example, seekUs 1000000 with baseFrames +
        // pos = 22050 at 44100 Hz gives 1500000.
        return seekUs + (long) ((baseFrames + pos) * 1000000 / inRate);
    }

    public boolean isEnd() {
        return outputDone && (int) pos >= pendingFrames;
    }

    /**
     * Fills out with the next stereo 16-bit samples.
     *
     * @return the number of bytes filled; less than out.length only at the end, -1 if nothing was left
     */
    public int readFrame(byte[] out) {
        if (codec == null) {
            return -1;
        }
        // 4 bytes per stereo 16-bit frame. One to three trailing bytes of out are never written.
        int frames = out.length / 4;
        int written = 0;
        while (written < frames) {
            // decodeMore can return without samples, on a timeout or a format change, so it is
            // repeated until samples arrive or the output ends.
            while ((int) pos >= pendingFrames && !outputDone) {
                decodeMore();
            }
            int index = (int) pos;
            if (index >= pendingFrames) {
                // The position check stops endless seek(0) calls when the file gives no samples at
                // all.
                if (looping && getPositionUs() > 0) {
                    seek(0);
                    continue;
                }
                break;
            }
            short left = pending[index * 2];
            short right = pending[index * 2 + 1];
            int offset = written * 4;
            // Low byte first: little-endian PCM.
            out[offset] = (byte) left;
            out[offset + 1] = (byte) (left >> 8);
            out[offset + 2] = (byte) right;
            out[offset + 3] = (byte) (right >> 8);
            written++;

            // Taken before pos advances, so a repeat fires only when this step crosses r[1].
            long timeUs = getPositionUs();
            // Nearest earlier sample, no interpolation. At 48000 Hz and speed 1, pos grows by
            // about 1.088 per output frame; speed 2 doubles that.
            pos += (double) inRate / OUT_RATE * speedAt(timeUs);
            for (long[] r : repeats) {
                // A range whose count reaches 0 plays through. At most one repeat fires per output
                // frame.
                if (r[2] > 0 && timeUs < r[1] && getPositionUs() >= r[1]) {
                    r[2]--;
                    seek(r[0]);
                    break;
                }
            }
        }
        // -1 only when not a single frame was written.
        return written == 0 ? -1 : written * 4;
    }

    private double speedAt(long timeUs) {
        for (double[] s : stretches) {
            // The first matching range wins; the end is exclusive.
            if (timeUs >= s[1] && timeUs < s[2]) {
                return s[0];
            }
        }
        return 1.0;
    }

    /** One decoding step: feeds one sample, appends what one output buffer gives to the pending samples. */
    private void decodeMore() {
        if (!inputDone) {
            // Once it reports the input has ended, no more samples are fed.
            inputDone = MediaProbe.feedSample(extractor, codec, TIMEOUT_US);
        }
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        // The output rate and channels can differ from the container's. append reads inChannels,
        // so they must be updated before the next buffer.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codec.getOutputFormat();
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                inRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                inChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            return;
        }
        if (index < 0) {
            return;
        }
        if (info.size > 0) {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // The slice limits reading to this buffer's valid bytes, and little-endian order makes
            // getShort read the PCM correctly.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            append(buffer.slice().order(ByteOrder.LITTLE_ENDIAN));
        }
        // Released even when empty, so the codec gets its buffer back.
        codec.releaseOutputBuffer(index, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
        }
    }

    /** Appends 16-bit PCM of inChannels channels as stereo (mono is doubled, extra channels dropped). */
    private void append(ByteBuffer pcm) {
        // A trailing partial frame is ignored.
        int frames = pcm.remaining() / (2 * inChannels);
        // Drop what was played already.
        int played = Math.min((int) pos, pendingFrames);
        if (played > 0) {
            System.arraycopy(pending, played * 2, pending, 0, (pendingFrames - played) * 2);
            pendingFrames -= played;
            pos -= played;
            baseFrames += played;
        }
        if ((pendingFrames + frames) * 2 > pending.length) {
            short[] bigger = new short[(pendingFrames + frames) * 2];
            System.arraycopy(pending, 0, bigger, 0, pendingFrames * 2);
            pending = bigger;
        }
        for (int i = 0; i < frames; i++) {
            short left = pcm.getShort();
            short right = inChannels > 1 ? pcm.getShort() : left;
            for (int c = 2; c < inChannels; c++) {
                pcm.getShort();
            }
            pending[(pendingFrames + i) * 2] = left;
            pending[(pendingFrames + i) * 2 + 1] = right;
        }
        pendingFrames += frames;
    }

    public void release() {
        if (codec != null) {
            try {
                // stop can throw in some codec states; release must still run.
                codec.stop();
            } catch (IllegalStateException e) {
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
