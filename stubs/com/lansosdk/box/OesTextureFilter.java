// Stand-in for the SDK's GPU renderer: the shader that draws a GL_TEXTURE_EXTERNAL_OES video
// texture. It keeps the LayerEffects state and draws nothing.
package com.lansosdk.box;

/** Draws a GL_TEXTURE_EXTERNAL_OES video texture. */
public class OesTextureFilter extends LayerEffects {

    public OesTextureFilter() {
        super();
    }
}
