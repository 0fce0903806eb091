package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a video file into a Surface on the caller's thread, one frame per decodeFrame loop.
 * Repeat ranges, looping and seeks jump back in the file; the origin time keeps counting on, so the
 * frames' origin times always increase.
 */
public class VideoDecoder {
    private static final long TIMEOUT_US = 10000;

    private final Surface surface;
    private final String path;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /** Each repeat range: {startUs, endUs, repeats left}. */
    private final List<long[]> repeatRanges = new ArrayList<>();
    private boolean looping;
    private boolean started;
    private boolean inputDone;
    private volatile boolean ended;
    private volatile boolean running;
    private long startUs;
    /**
     * Added to the source time, so origin times keep increasing across jumps.
     */
    private long offsetUs;
    /** Frames before this source time (decoded on the way from a sync frame after a jump) are dropped. */
    private long skipBeforeUs;
    private long frameIntervalUs;
    private int framesSinceJump;
    /**
     * -1 until the first frame is released.
     */
    private long originTimeUs = -1;
    private long currentTimeUs;

    public VideoDecoder(Surface surface, String path) {
        this.surface = surface;
        this.path = path;
    }

    /** Opens the file's first video track and configures a decoder for it; false on failure. */
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = MediaProbe.selectTrack(extractor, "video/");
            if (format != null) {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, surface, null, 0);
                return true;
            }
            Log.e("VideoDecoder", "no video track in " + path);
        } catch (Exception e) {
            Log.e("VideoDecoder", "cannot decode " + path + ": " + e);
        }
        return false;
    }

    /** Plays source time startUs..endUs count more times once endUs is reached. */
    public void addRepeatRange(long startUs, long endUs, int count) {
        repeatRanges.add(new long[]{startUs, endUs, count});
    }

    /** Starts again from the beginning at the end of the file instead of ending. */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void start() {
        startAt(0);
    }

    /** Starts decoding at that source time; origin times count from there. */
    public void startAt(long timeUs) {
        if (timeUs > 0) {
            // Seeks to the sync frame at or before timeUs; the frames before timeUs are then
            // dropped through skipBeforeUs.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        startUs = timeUs;
        skipBeforeUs = timeUs;
        // prepare must have returned true, as the codec is configured there.
        codec.start();
        started = true;
    }

    /**
     * One decoding step: feeds one sample and takes at most one output buffer, releasing it to the
     * Surface. Called in a loop until it returns false.
     *
     * @return true while no frame was released yet (call again); false once a frame was released
     *         or at the end
     */
    public boolean decodeFrame() {
        if (!started || ended) {
            return false;
        }
        // Read by isRunning from other threads.
        running = true;
        try {
            if (!inputDone) {
                // Once the extractor has no samples left, no more input is fed until a jump clears
                // inputDone.
                inputDone = MediaProbe.feedSample(extractor, codec, TIMEOUT_US);
            }
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index < 0) {
                return true;
            }
            long ptsUs = bufferInfo.presentationTimeUs;
            // Empty buffers and frames before the start or jump target are released without being
            // rendered.
            boolean render = bufferInfo.size != 0 && ptsUs >= skipBeforeUs;
            codec.releaseOutputBuffer(index, render);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // A loop that gave no frame since the last jump (nothing to play) ends instead.
                if (looping && framesSinceJump > 0) {
                    jumpTo(0);
                    return true;
                }
                ended = true;
                return false;
            }
            if (!render) {
                return true;
            }
            // Interval to the previous frame, kept for jumps. Skipped on the first frame and when
            // time went back after a jump, so the old interval stays.
            if (originTimeUs >= 0 && ptsUs > currentTimeUs) {
                frameIntervalUs = ptsUs - currentTimeUs;
            }
            framesSinceJump++;
            currentTimeUs = ptsUs;
            originTimeUs = ptsUs - startUs + offsetUs;
            for (long[] range : repeatRanges) {
                // Jumps when a frame reaches a range's end with repeats left; at most one range
                // per frame.
                if (range[2] > 0 && ptsUs >= range[1]) {
                    range[2]--;
                    jumpTo(range[0]);
                    break;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("VideoDecoder", "decode error in " + path + ": " + e);
            ended = true;
            return false;
        } finally {
            running = false;
        }
    }

    /** Continues from that source time; the origin time goes on one frame after the current one. */
    private void jumpTo(long timeUs) {
        // startUs 0, range 2 s–4 s, frames 40 ms apart: at 4 s, offset grows by 4 + 0.04 − 2 =
        // 2.04 s, so source 2 s gives origin 4.04 s.
        offsetUs += currentTimeUs + frameIntervalUs - timeUs;
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // flush drops queued input and output, so no frame from before the seek comes out.
        codec.flush();
        inputDone = false;
        // Cleared so that a seekTo after the end decodes again.
        ended = false;
        skipBeforeUs = timeUs;
        framesSinceJump = 0;
    }

    public boolean isEnd() {
        return ended;
    }

    /** True while a frame is being decoded. */
    public boolean isRunning() {
        return running;
    }

    /** Time of the last frame released, counted from the start and on through repeats; -1 before the first and after the end. */
    public long getOriginTimeUs() {
        return ended ? -1 : originTimeUs;
    }

    /** Source time of the last frame released. */
    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    /** Decodes the next frame and gives its source time; -1 at the end. */
    public long getTimestamp() {
        while (decodeFrame()) {
        }
        return ended ? -1 : currentTimeUs;
    }

    /** Continues decoding from that source time. */
    public void seekTo(long timeUs) {
        if (started) {
            jumpTo(timeUs);
        }
    }

    public void release() {
        if (codec != null) {
            if (started) {
                codec.stop();
                started = false;
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (surface != null) {
            // The Surface given to the constructor is released here too.
            surface.release();
        }
    }
}
