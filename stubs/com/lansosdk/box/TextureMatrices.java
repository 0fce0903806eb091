// Stand-in for the SDK's GPU renderer: constant texture matrices.
package com.lansosdk.box;

/** Constant texture matrices. */
public class TextureMatrices {
    public static final float[] DEFAULT = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
}
