/*
 * Turns one audio input into a 16-bit stereo 44100 Hz PCM file at pcmPath. For a file item,
 * prepare reads the first audio track's metadata. convertToPcm then decodes that track to a
 * temporary raw file and resamples all of it. For a PCM item, the caller gives the rate, channels
 * and duration, and convertToPcm resamples the window startUs..startUs+durationUs straight from
 * the source file. sampleRate and channels from prepare (or from the decoder's reported output
 * format) set how the raw bytes are read. release deletes the result.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One audio input of an AudioConcatManager: an audio file, or a raw 16-bit PCM file. convertToPcm
 * writes it as 16-bit stereo PCM at 44100 Hz, the layout AudioTranscoder encodes.
 */
public class AudioItem {
    /**
     * resample maps output frame j to source frame j * rate / PCM_RATE.
     */
    private static final int PCM_RATE = 44100;

    public String path;
    /**
     * Set by convertToPcm even when the conversion fails; release clears it.
     */
    public String pcmPath;
    public String format;
    public String suffix;
    public int channels;
    /**
     * Used only by a PCM item, whose window starts here.
     */
    public long startUs;
    public long durationUs;

    private int sampleRate;
    private boolean loop;
    private final boolean isPcm;

    public AudioItem(String path) {
        this.path = path;
        this.isPcm = false;
    }

    /**
     * A raw PCM file has no header, so its rate, channel count and length come from the caller.
     */
    public AudioItem(String pcmPath, int sampleRate, int channels, long durationUs, boolean loop) {
        this.path = pcmPath;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.durationUs = durationUs;
        this.loop = loop;
        this.isPcm = true;
        this.format = "audio/raw";
        this.suffix = "pcm";
    }

    /** Reads the first audio track's format, channels and duration (PCM: the file exists); false if none. */
    public boolean prepare() {
        if (isPcm) {
            // Nothing is read from the file here; channels must be positive because resample
            // divides the byte length by it.
            return FileUtils.fileExists(path) && channels > 0;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = mime;
                    // getInteger throws when the key is absent; the catch below turns that into
                    // false.
                    channels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                        // Without a duration key, durationUs keeps its earlier value.
                        durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
                    }
                    suffix = suffixOf(mime, path);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AudioItem", "cannot read " + path + ": " + e);
        } finally {
            // Runs on every exit, including the return true inside the loop.
            extractor.release();
        }
        return false;
    }

    /** Output suffix of a stream copy: mp3 for MPEG audio, m4a for AAC, else the file's own. */
    private static String suffixOf(String mime, String path) {
        if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
            return "mp3";
        }
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            return "m4a";
        }
        // For example, "clip.ogg" gives "ogg"; a path with no dot gives "m4a".
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? path.substring(dot + 1) : "m4a";
    }

    /**
     * Writes pcmPath: the decoded audio (a PCM item: its part from startUs for durationUs, from
     * the start again when loop is set) as 16-bit stereo at 44100 Hz, in the box's temp dir.
     */
    public void convertToPcm() {
        pcmPath = FileUtils.newFilePath(LanSoEditorBox.getTempFileDir(), ".pcm");
        try {
            if (isPcm) {
                // Times become frame indexes at the source rate, e.g. startUs 1,500,000 at 48000
                // Hz gives frame 72000.
                resample(path, sampleRate, channels, startUs * sampleRate / 1000000L,
                        durationUs * sampleRate / 1000000L, loop, pcmPath);
            } else {
                String raw = FileUtils.newFilePath(LanSoEditorBox.getTempFileDir(), ".raw");
                try {
                    decode(raw);
                    // The decoded file holds only the wanted audio, so all of it is converted,
                    // from frame 0 to the end, with no wrap.
                    resample(raw, sampleRate, channels, 0, -1, false, pcmPath);
                } finally {
                    FileUtils.deleteFile(raw);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; pcmPath may then name a partial or missing file.
            Log.e("AudioItem", "cannot convert " + path + " to pcm: " + e);
        }
    }

    /** Decodes the first audio track to a 16-bit PCM file; sampleRate and channels follow the decoder. */
    private void decode(String dst) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            extractor.setDataSource(path);
            MediaFormat trackFormat = MediaProbe.selectTrack(extractor, "audio/");
            if (trackFormat == null) {
                throw new IOException("no audio track");
            }
            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(trackFormat, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Grown to the largest output buffer seen and reused for every copy.
            byte[] chunk = new byte[0];
            boolean inputDone = false;
            // Ends only on the end-of-stream flag; once feedSample returns true, no more input is
            // fed but output is still drained.
            while (true) {
                if (!inputDone) {
                    inputDone = MediaProbe.feedSample(extractor, codec, 10000);
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                // The decoder's output rate or channel count may differ from the track's, and
                // resample must read the raw file with the decoder's layout.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (outIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                        if (chunk.length < info.size) {
                            chunk = new byte[info.size];
                        }
                        buffer.position(info.offset);
                        buffer.get(chunk, 0, info.size);
                        out.write(chunk, 0, info.size);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // codec is still null if setup failed before the decoder was created.
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Writes frameCount frames (-1: to the end) of a 16-bit PCM file from firstFrame on, as stereo
     * at 44100 Hz (nearest sample; mono doubled, channels past two dropped).
     */
    private static void resample(String src, int rate, int ch, long firstFrame, long frameCount,
                                 boolean wrap, String dst) throws IOException {
        // A trailing partial frame is not counted, e.g. 1,000,001 bytes of stereo give 250,000
        // frames.
        long total = new File(src).length() / (2L * ch);
        if (frameCount < 0) {
            // max keeps the count at 0 when firstFrame lies past the end.
            frameCount = Math.max(0, total - firstFrame);
        }
        // 96000 frames at 48000 Hz give 88200 output frames.
        long outCount = frameCount * PCM_RATE / rate;
        byte[] frame = new byte[2 * ch];
        DataInputStream in = null;
        long next = 0; // index of the frame the stream reads next
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            for (long j = 0; j < outCount; j++) {
                // The source frame is truncated rather than rounded: at 48000 Hz, j = 100 maps to
                // 4,800,000 / 44100, which is frame 108.
                long s = firstFrame + j * rate / PCM_RATE;
                if (s >= total) {
                    // Without wrap the output stops short here; with wrap a source of 1000 frames
                    // maps 1005 to 5.
                    if (!wrap || total == 0) {
                        break;
                    }
                    s %= total;
                }
                // frame still holds frame next - 1, so a repeat of it, as in upsampling, needs no
                // read; going further back reopens the stream.
                if (in == null || s < next - 1) {
                    if (in != null) {
                        in.close();
                    }
                    in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
                    next = 0;
                }
                // Reads forward until frame holds source frame s.
                while (next <= s) {
                    in.readFully(frame);
                    next++;
                }
                // Left comes from the first channel; right comes from the second, or repeats the
                // first for mono, and channels past two are skipped.
                out.write(frame, 0, 2);
                out.write(frame, ch > 1 ? 2 : 0, 2);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /** Removes the PCM file convertToPcm wrote. */
    public void release() {
        // Deleting the file here ties its lifetime to this item.
        FileUtils.deleteFile(pcmPath);
        pcmPath = null;
    }
}
