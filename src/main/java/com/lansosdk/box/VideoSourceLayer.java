package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** The main video layer of an AE pad, driven by a MediaProbe. */
public class VideoSourceLayer extends Layer {
    public MediaProbe probe;

    public VideoSourceLayer(MediaProbe probe, int padWidth, int padHeight, GPUImageFilter filter,
                            DrawPadUpdateMode mode) {
        throw new UnsupportedOperationException();
    }

    public boolean isDecodeEnded() {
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
