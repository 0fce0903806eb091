package com.lansosdk.box;

/** A layer playing a colour video through the mask of a second video. */
public class MVLayer extends Layer {

    public MVLayer(String rgbPath, String maskPath, boolean loop, boolean sync, int padWidth, int padHeight,
                   DrawPadUpdateMode mode) {
        throw new UnsupportedOperationException();
    }

    public void updatePlayback() {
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
