package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/** Probes a media file and gives the next frame time of its video. */
public class MediaProbe {
    public BoxMediaInfo info;

    private final String path;
    private MediaExtractor extractor;
    private ByteBuffer sample;

    public MediaProbe(String path) {
        this.path = path;
        info = new BoxMediaInfo(path, false);
    }

    /** True when the file has a video track; its samples are then read in order by nextTimestampUs. */
    public boolean prepare() {
        // No video track, or a file info can't read, gives false with no extractor left open.
        if (!info.prepare() || !info.isHaveVideo()) {
            return false;
        }
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat format = selectTrack(extractor, "video/");
            if (format != null) {
                // Holds the largest sample the format declares, or 1 MiB (1048576 bytes) when it
                // declares none.
                sample = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
                return true;
            }
        } catch (Exception e) {
            Log.e("MediaProbe", "cannot read " + path + ": " + e.getMessage());
        }
        // Reached on failure only; later calls to nextTimestampUs then return -1.
        extractor.release();
        extractor = null;
        return false;
    }

    /** Selects the extractor's first track of that kind ("video/" or "audio/"); its format, or null if none. */
    static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        // Only the first matching track is selected, so samples read come from it alone.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /** Feeds the extractor's next sample to the decoder when an input buffer is free; true once the end of stream went in. */
    static boolean feedSample(MediaExtractor extractor, MediaCodec codec, long timeoutUs) {
        int index = codec.dequeueInputBuffer(timeoutUs);
        // No free buffer within the timeout: nothing is read, and the caller tries again.
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        if (size < 0) {
            // The end of stream goes in as an empty buffer with time 0.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    /** The time of the video's next frame in microseconds, then moves past it; -1 after the last. */
    public long nextTimestampUs() {
        if (extractor == null) {
            return -1;
        }
        // Times come in file order, which for video with B-frames need not ascend.
        long timeUs = extractor.getSampleTime();
        sample.clear();
        // The sample is read, not only skipped, so the extractor knows its size when advancing.
        if (timeUs < 0 || extractor.readSampleData(sample, 0) < 0) {
            // Released at the end; every later call returns -1.
            extractor.release();
            extractor = null;
            return -1;
        }
        extractor.advance();
        return timeUs;
    }
}
