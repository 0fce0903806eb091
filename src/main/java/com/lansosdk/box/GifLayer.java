package com.lansosdk.box;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer playing a GIF. */
public class GifLayer extends Layer {

    public GifLayer(String path, int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        throw new UnsupportedOperationException();
    }

    public GifLayer(Context context, int resId, int padWidth, int padHeight, GPUImageFilter filter,
                    DrawPadUpdateMode mode) {
        throw new UnsupportedOperationException();
    }

    public void advanceFrame() {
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
