package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer drawn with an android.graphics.Canvas. */
public class CanvasLayer extends Layer {

    public CanvasLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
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
