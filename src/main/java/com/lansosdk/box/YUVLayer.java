package com.lansosdk.box;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing NV21 frames pushed by the caller. */
public class YUVLayer extends DataLayer {

    private final byte[] rgba;

    public YUVLayer(Context context, int dataWidth, int dataHeight, int padWidth, int padHeight,
                    GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(dataWidth, dataHeight, padWidth, padHeight, filter, mode);
        // Four bytes per pixel, reused for every frame: 640x480 gives 1,228,800 bytes.
        rgba = new byte[dataWidth * dataHeight * 4];
    }

    /** Queues one NV21 frame (dataWidth*dataHeight*3/2 bytes); it is uploaded at the next frame. */
    public void pushNV21DataToTexture(byte[] nv21) {
        pushFrameToTexture(nv21);
    }

    /** NV21 (Y plane, then interleaved V/U at half resolution) to RGBA with the BT.601 video-range formula. */
    static void nv21ToRgba(byte[] nv21, int width, int height, byte[] out) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // One chroma row serves two luma rows: j = 5 reads chroma row 2, at frameSize + 2 *
            // width.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                // i & ~1 rounds down to even, so pixels 6 and 7 share the V/U pair at offsets 6
                // and 7. V comes first in NV21.
                int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
                // The coefficients are scaled by 1024 (1192/1024 ≈ 1.164). For y = 235 and v = u =
                // 0, each channel is 219 * 1192 >> 10 = 254.
                int y1192 = 1192 * y;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                int o = (j * width + i) * 4;
                out[o] = (byte) r;
                out[o + 1] = (byte) g;
                out[o + 2] = (byte) b;
                out[o + 3] = (byte) 0xff;
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** Converts the pushed NV21 frame before it is uploaded. */
    @Override
    protected byte[] toRgba(byte[] data) {
        nv21ToRgba(data, dataWidth, dataHeight, rgba);
        // Returns the same buffer every time, and the next frame overwrites it.
        return rgba;
    }
}
