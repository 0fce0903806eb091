package com.lansosdk.box;

import android.graphics.Bitmap;

/** Uploads bitmaps to GL textures. */
public class BitmapTextureLoader {
    public static final float[] DEFAULT_MATRIX = TextureMatrices.DEFAULT;

    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        throw new UnsupportedOperationException();
    }
}
