package com.lansosdk.box;

import android.util.Log;

/**
 * H.264 encoder with an EGL input surface, written to an MP4 file: the pad draws each frame into
 * the EGL surface over the codec's input Surface and encodeFrame presents it with its time.
 */
public class VideoEncoder {
    private SurfaceVideoEncoder encoder;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private boolean frameStarted;

    public VideoEncoder() {
    }

    /** Clears what an earlier run left; setup follows. */
    public void prepare() {
        // The old objects are only forgotten here; release() is what frees them.
        encoder = null;
        eglCore = null;
        windowSurface = null;
        frameStarted = false;
    }

    /** Configures the codec, its EGL surface and the muxer writing path; false on failure. */
    public boolean setup(int width, int height, int bitrate, int frameRate, String path) {
        encoder = new SurfaceVideoEncoder();
        try {
            encoder.prepare(width, height, bitrate, frameRate, path);
        } catch (Exception e) {
            Log.e("VideoEncoder", "encoder setup failed: " + e);
            return false;
        }
        // Without an input Surface no EGL objects are made. makeCurrent then does nothing, and
        // encodeFrame queues blank frames.
        if (encoder.getInputSurface() != null) {
            eglCore = new EglCore(null, 1);
            windowSurface = new WindowSurface(eglCore, encoder.getInputSurface(), false);
        }
        return true;
    }

    public void makeCurrent() {
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        }
    }

    public void startEncoding() {
        // Needs a successful setup first. Making the EGL surface current sends the pad's drawing
        // into the encoder.
        encoder.start();
        makeCurrent();
    }

    public boolean isStarted() {
        return encoder != null && encoder.started;
    }

    /** Marks that drawing of a frame has begun; encodeFrame ends it. */
    public void startFrame() {
        frameStarted = true;
    }

    public boolean isFrameAvailable() {
        return frameStarted;
    }

    /**
     * Submits the frame drawn since startFrame with that time. Without an input Surface a blank
     * frame is queued in its place. Does nothing once the encoder is stopped.
     *
     * @return the frame's time in us
     */
    public long encodeFrame(long ptsUs) {
        // Cleared before the started check, so isFrameAvailable is false after every call, even
        // when nothing was submitted.
        frameStarted = false;
        if (!isStarted()) {
            return ptsUs;
        }
        if (windowSurface != null) {
            // The surface takes nanoseconds: a frame at 40,000 us is presented at 40,000,000 ns.
            windowSurface.setPresentationTime(ptsUs * 1000);
            windowSurface.swapBuffers();
        } else {
            encoder.queueBlankFrame(ptsUs);
        }
        return ptsUs;
    }

    /**
     * Writes the encoded output to the file; endOfStream ends the input and reads the output to its
     * end.
     *
     * @return -2 on a fatal error, otherwise the time of the last frame written in us
     */
    public long drainOutput(boolean endOfStream) {
        // Gives 0 before setup and after release.
        return encoder == null ? 0 : encoder.drain(endOfStream);
    }

    /** Ends the stream and writes the rest. @return the time of the last frame written in us */
    public long finish() {
        return drainOutput(true);
    }

    /** Ends the stream, stops the codec and finishes the file. */
    public void stop() {
        if (encoder != null) {
            encoder.stop();
        }
    }

    /** Stops if still running and frees the codec, its EGL surface and the muxer. */
    public void release() {
        // Stopping comes first so the stream is ended before the codec and muxer are freed. The
        // window surface goes before the EGL core it was made with.
        stop();
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
