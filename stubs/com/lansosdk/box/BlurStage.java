package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A framebuffer rendered through one GPUImage filter. */
public class BlurStage {

    public BlurStage(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int type) {
        throw new UnsupportedOperationException();
    }

    public BlurStage(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        throw new UnsupportedOperationException();
    }

    public void setFilter(GPUImageFilter filter) {
        throw new UnsupportedOperationException();
    }

    public GPUImageFilter getFilter() {
        throw new UnsupportedOperationException();
    }

    public void render(int inputTexture) {
        throw new UnsupportedOperationException();
    }

    public int getOutputTexture() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
