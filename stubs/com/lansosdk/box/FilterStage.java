// Stand-in for the SDK's GPU renderer: a framebuffer rendered through one GPUImage filter. It
// keeps its sizes, its filter, the last input texture and its output texture id, and draws nothing.
package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A framebuffer rendered through one GPUImage filter. */
public class FilterStage {

    private final int inputWidth;
    private final int inputHeight;
    private final int outputWidth;
    private final int outputHeight;
    private GPUImageFilter filter;
    private int inputTexture = -1;
    private int outputTexture;

    public FilterStage(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int type) {
        this(inputWidth, inputHeight, outputWidth, outputHeight);
    }

    public FilterStage(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        outputTexture = FrameBuffer2.createTextureId();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void render(int inputTexture) {
        this.inputTexture = inputTexture;
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void release() {
        outputTexture = 0;
    }
}
