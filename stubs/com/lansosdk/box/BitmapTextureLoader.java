// Stand-in for the SDK's GPU renderer: uploads bitmaps to GL textures. Nothing is uploaded; it
// hands out the texture id the upload would use.
package com.lansosdk.box;

import android.graphics.Bitmap;

/** Uploads bitmaps to GL textures. */
public class BitmapTextureLoader {
    public static final float[] DEFAULT_MATRIX = TextureMatrices.DEFAULT;

    /** textureId -1 means a new texture; otherwise that texture is reused. */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean useMipmap) {
        return textureId == -1 ? FrameBuffer2.createTextureId() : textureId;
    }
}
