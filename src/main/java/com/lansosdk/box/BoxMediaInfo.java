/*
 * Reads a media file's first video track and first audio track into the public fields. It uses
 * MediaExtractor for the track formats and then, for video only, MediaMetadataRetriever to fill
 * values the formats left at 0. Call prepare() before reading any field: until then every field is
 * 0 and both has-track flags are false. number() reads a format key whatever numeric type the
 * extractor stored it as, and getWidth/getHeight swap the stored size for 90° and 270° rotation.
 */
package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/** Tracks, sizes, rates and durations of a media file; durations in seconds. */
public class BoxMediaInfo {
    public int vWidth;
    public int vHeight;
    /**
     * prepare sets these equal to vWidth and vHeight; nothing in this class makes them differ.
     */
    public int vCodecWidth;
    public int vCodecHeight;
    /**
     * Degrees; the container's rotation tag, when present, replaces the track format's
     * KEY_ROTATION value.
     */
    public int vRotateAngle;
    public int vBitRate;
    public float vFrameRate;
    /**
     * Microseconds divided by 1,000,000, so 2,500,000 µs becomes 2.5 s; 0 means neither source
     * gave a duration.
     */
    public float vDuration;
    public float aDuration;
    public int aChannels;
    public int aSampleRate;
    public int aBitRate;

    protected final String path;
    private final boolean log;
    /**
     * Once set, these make prepare skip later tracks of the same kind, so only the first is read.
     */
    private boolean haveVideo;
    private boolean haveAudio;

    public BoxMediaInfo(String path, boolean log) {
        this.path = path;
        this.log = log;
    }

    /** Reads the first video and first audio track; false when the file has neither. */
    public boolean prepare() {
        // A null path fails before any field is touched.
        if (path == null) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // A track without a mime type is ignored rather than treated as an error.
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") && !haveVideo) {
                    haveVideo = true;
                    vCodecWidth = vWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    vCodecHeight = vHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    vRotateAngle = (int) number(format, MediaFormat.KEY_ROTATION);
                    vBitRate = (int) number(format, MediaFormat.KEY_BIT_RATE);
                    vFrameRate = number(format, MediaFormat.KEY_FRAME_RATE);
                    vDuration = number(format, MediaFormat.KEY_DURATION) / 1000000f;
                } else if (mime.startsWith("audio/") && !haveAudio) {
                    haveAudio = true;
                    aChannels = (int) number(format, MediaFormat.KEY_CHANNEL_COUNT);
                    aSampleRate = (int) number(format, MediaFormat.KEY_SAMPLE_RATE);
                    aBitRate = (int) number(format, MediaFormat.KEY_BIT_RATE);
                    aDuration = number(format, MediaFormat.KEY_DURATION) / 1000000f;
                }
            }
        } catch (Exception e) {
            Log.e("BoxMediaInfo", "cannot read " + path + ": " + e.getMessage());
            return false;
        } finally {
            extractor.release();
        }
        // Audio-only files skip the retriever, so their video fields stay 0.
        if (haveVideo) {
            readMetadata();
        }
        if (log) {
            Log.i("BoxMediaInfo", path + " video " + vWidth + "x" + vHeight + " rotate " + vRotateAngle
                    + " " + vFrameRate + "fps " + vDuration + "s, audio " + aSampleRate + "Hz x" + aChannels
                    + " " + aDuration + "s");
        }
        // True when at least one track of either kind was found.
        return haveVideo || haveAudio;
    }

    /** Rotation, bitrate, duration and frame rate the track formats leave out, from the container. */
    private void readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null) {
                vRotateAngle = Integer.parseInt(rotation);
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Bitrate, duration and frame rate are taken from the container only when the track
            // format left them at 0.
            if (vBitRate == 0 && bitrate != null) {
                vBitRate = Integer.parseInt(bitrate);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (vDuration == 0 && duration != null) {
                // The retriever gives milliseconds, so "2500" becomes 2.5 s.
                vDuration = Long.parseLong(duration) / 1000f;
            }
            String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            // Runs after the duration fill so that a container duration can be used; for example,
            // 150 frames over 5.0 s gives 30 fps, and the vDuration > 0 test avoids dividing by
            // zero.
            if (vFrameRate == 0 && frames != null && vDuration > 0) {
                vFrameRate = Integer.parseInt(frames) / vDuration;
            }
        } catch (Exception e) {
            Log.w("BoxMediaInfo", "no metadata for " + path + ": " + e.getMessage());
        } finally {
            // Release has its own try so that an exception there is logged instead of escaping
            // from prepare.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w("BoxMediaInfo", "release: " + e.getMessage());
            }
        }
    }

    /** A format value stored as int, long or float; 0 when absent. */
    private static float number(MediaFormat format, String key) {
        if (!format.containsKey(key)) {
            return 0;
        }
        // MediaFormat getters throw ClassCastException when the stored type differs, so a duration
        // stored as long fails getInteger and is then read by getLong.
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
            try {
                return format.getLong(key);
            } catch (ClassCastException e2) {
                return format.getFloat(key);
            }
        }
    }

    public boolean isHaveAudio() {
        return haveAudio;
    }

    public boolean isHaveVideo() {
        return haveVideo;
    }

    /** Width as displayed, after rotation. */
    public int getWidth() {
        // For example, 1920x1080 stored with rotation 90 reports width 1080 and height 1920; any
        // other angle, including 180, keeps the stored order.
        return (vRotateAngle == 90 || vRotateAngle == 270) ? vHeight : vWidth;
    }

    /** Height as displayed, after rotation. */
    public int getHeight() {
        return (vRotateAngle == 90 || vRotateAngle == 270) ? vWidth : vHeight;
    }
}
