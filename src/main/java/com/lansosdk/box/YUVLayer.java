package com.lansosdk.box;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing NV21 frames pushed by the caller. */
public class YUVLayer extends Layer {

    public YUVLayer(Context context, int dataWidth, int dataHeight, int padWidth, int padHeight,
                    GPUImageFilter filter, DrawPadUpdateMode mode) {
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
