package com.lansosdk.box;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

/**
 * One direction (vertical or horizontal) of a two-pass Gaussian blur, using the public
 * GPUImage blur shaders; VideoLayer chains a vertical and a horizontal pass.
 */
public class DirectionalBlurFilter extends GPUImageFilter {

    private final boolean vertical;
    private float blurSize = 1f;
    private int adoptedProgram;

    public DirectionalBlurFilter(boolean vertical) {
        super(GPUImageGaussianBlurFilter.VERTEX_SHADER, GPUImageGaussianBlurFilter.FRAGMENT_SHADER);
        this.vertical = vertical;
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        // With an adopted program the offsets are set at once. Otherwise they are deferred with
        // runOnDraw to the next draw.
        if (adoptedProgram != 0) {
            updateTexelOffsets();
            return;
        }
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

    /**
     * Uses a program built elsewhere from getFragmentShader() (VideoLayer draws it through a
     * LayerEffects) instead of this filter's own: the texel offsets go to that program.
     */
    public void init(int program) {
        // From here on getProgram returns this program, so the uniform lookups below go to it.
        adoptedProgram = program;
        updateTexelOffsets();
    }

    @Override
    public int getProgram() {
        return adoptedProgram != 0 ? adoptedProgram : super.getProgram();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelOffsets();
    }

    private void updateTexelOffsets() {
        // Skipped until there is a program and an output size. onOutputSizeChanged calls this
        // again once the size is known.
        if ((!isInitialized() && adoptedProgram == 0) || getOutputWidth() == 0 || getOutputHeight() == 0) {
            return;
        }
        // The offset is blurSize in texture units along one axis only: blurSize 1 on an output 720
        // high gives 1/720 vertically and 0 horizontally.
        float w = vertical ? 0f : blurSize / getOutputWidth();
        float h = vertical ? blurSize / getOutputHeight() : 0f;
        int widthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        int heightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        if (adoptedProgram != 0) {
            // The adopted program is drawn elsewhere, never by onDraw, so its uniforms are set now.
            GLES20.glUseProgram(adoptedProgram);
            GLES20.glUniform1f(widthLocation, w);
            GLES20.glUniform1f(heightLocation, h);
        } else {
            setFloat(widthLocation, w);
            setFloat(heightLocation, h);
        }
    }
}
