package com.lansosdk.box;

/** Draws a GL_TEXTURE_EXTERNAL_OES video texture. */
public class OesTextureFilter extends LayerEffects {

    public OesTextureFilter() {
        throw new UnsupportedOperationException();
    }
}
