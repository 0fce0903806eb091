package com.lansosdk.box;

/**
 * A layer playing a colour video through the mask of a second video, from probed files: both are
 * decoded one frame per pad frame into SurfaceTextures and drawn over the whole pad. Its frame
 * times run at the colour video's frame rate.
 */
public class DualMediaLayer extends VideoSourceLayer {
    public int width;
    public int height;

    private final BoxMediaInfo colourInfo;
    private final BoxMediaInfo maskInfo;
    private final long frameIntervalUs;
    private long framesDrawn;

    public DualMediaLayer(BoxMediaInfo colourInfo, BoxMediaInfo maskInfo) {
        // No size or filter yet, as Layer(): the pad sets the size.
        super(null, 0, 0, null, DrawPadUpdateMode.AUTO_FLUSH, 2);
        this.colourInfo = colourInfo;
        this.maskInfo = maskInfo;
        // The public size is the colour video's; the mask's size is never read.
        width = colourInfo.getWidth();
        height = colourInfo.getHeight();
        // A frame rate of 0 or less falls back to 25 fps, 40000 µs a frame; 30 fps gives 33333 µs.
        frameIntervalUs = (long) (1000000 / (colourInfo.vFrameRate > 0 ? colourInfo.vFrameRate : 25));
    }

    /** True once the colour video is decoded to its end (or could not be decoded). */
    public boolean isFinishedDecoding() {
        return isDecodeEnded();
    }

    /** Time of the frame drawn next, from the frames drawn so far at the colour video's rate. */
    public long getCurrentPts() {
        // Stops growing once decoding ends, so it stays at the last counted frame's time.
        return framesDrawn * frameIntervalUs;
    }

    public long getDurationUs() {
        // vDuration is taken as seconds: 2.5 gives 2500000 µs.
        return (long) (colourInfo.vDuration * 1000000);
    }

    @Override
    String[] sourcePaths() {
        return new String[]{colourInfo.path, maskInfo.path};
    }

    /** Decodes the next colour and mask frames and draws them. */
    @Override
    protected void updateContent() {
        // Counted before drawing, and only while the colour video still decodes.
        if (!isDecodeEnded()) {
            framesDrawn++;
        }
        super.updateContent();
    }
}
