package com.lansosdk.box;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Two-input GPUImage filter whose second input can be an existing GL texture (for example a
 * decoded video frame) as well as a Bitmap; -1 leaves the Bitmap texture, if any, in use.
 */
public class TwoInputTextureFilter extends GPUImageTwoInputFilter {

    private int secondTexture = -1;

    public TwoInputTextureFilter() {
        super(GPUImageNormalBlendFilter.NORMAL_BLEND_FRAGMENT_SHADER);
    }

    /**
     * Takes effect at the next draw; the id must be a GL_TEXTURE_2D of the filter's GL context.
     */
    public void setSecondTexture(int textureId) {
        secondTexture = textureId;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Bound after super, on texture unit 3, so this texture is the one sampled as
        // inputImageTexture2.
        if (secondTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"), 3);
        }
    }
}
