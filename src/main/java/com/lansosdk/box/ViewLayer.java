package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing what a View draws. */
public class ViewLayer extends Layer {

    public ViewLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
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
