package com.lansosdk.box;

/** A layer playing a colour video through the mask of a second video, from probed files. */
public class DualMediaLayer extends Layer {
    public int width;
    public int height;

    public DualMediaLayer(BoxMediaInfo rgbInfo, BoxMediaInfo maskInfo) {
        throw new UnsupportedOperationException();
    }

    public boolean isFinishedDecoding() {
        throw new UnsupportedOperationException();
    }

    public long getCurrentPts() {
        throw new UnsupportedOperationException();
    }

    public long getDurationUs() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isLayerReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isFrameReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void updateContent() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isContentReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void drawContent() {
        throw new UnsupportedOperationException();
    }
}
