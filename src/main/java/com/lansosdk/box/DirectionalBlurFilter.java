package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

/**
 * One direction (vertical or horizontal) of a two-pass Gaussian blur, using the public
 * GPUImage blur shaders; VideoLayer chains a vertical and a horizontal pass.
 */
public class DirectionalBlurFilter extends GPUImageFilter {

    private final boolean vertical;
    private float blurSize = 1f;

    public DirectionalBlurFilter(boolean vertical) {
        super(GPUImageGaussianBlurFilter.VERTEX_SHADER, GPUImageGaussianBlurFilter.FRAGMENT_SHADER);
        this.vertical = vertical;
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                updateTexelOffsets();
            }
        });
    }

    public String getFragmentShader() {
        return GPUImageGaussianBlurFilter.FRAGMENT_SHADER;
    }

    /** Adopting a program built elsewhere has no counterpart in the public GPUImage filter. */
    public void init(int program) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelOffsets();
    }

    private void updateTexelOffsets() {
        if (!isInitialized() || getOutputWidth() == 0 || getOutputHeight() == 0) {
            return;
        }
        float w = vertical ? 0f : blurSize / getOutputWidth();
        float h = vertical ? blurSize / getOutputHeight() : 0f;
        setFloat(android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset"), w);
        setFloat(android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset"), h);
    }
}
