package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing NV21 frames pushed by the caller. */
public class YUVLayer extends QuadLayer {

    private final int dataWidth;
    private final int dataHeight;
    private final Object dataLock = new Object();
    private byte[] pendingData;
    private final byte[] rgba;
    private int dataTexture = -1;

    public YUVLayer(Context context, int dataWidth, int dataHeight, int padWidth, int padHeight,
                    GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        rgba = new byte[dataWidth * dataHeight * 4];
        layerWidth = dataWidth;
        layerHeight = dataHeight;
    }

    /** Queues one NV21 frame (dataWidth*dataHeight*3/2 bytes); it is uploaded at the next frame. */
    public void pushNV21DataToTexture(byte[] nv21) {
        synchronized (dataLock) {
            pendingData = nv21;
        }
    }

    /** NV21 (Y plane, then interleaved V/U at half resolution) to RGBA with the BT.601 video-range formula. */
    static void nv21ToRgba(byte[] nv21, int width, int height, byte[] out) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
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

    @Override
    protected int initFilters() {
        super.initFilters();
        dataTexture = FrameBuffer2.createTextureId();
        return 0;
    }

    @Override
    protected void runAnimations() {
        drawContent();
        super.runAnimations();
        setTextureId(dataTexture);
    }

    @Override
    protected void updateContent() {
        if (isEncodeVisible()) {
            transform.draw(effects, mvpMatrix, getTextureId(), null);
        }
    }

    @Override
    protected boolean isContentReady() {
        synchronized (dataLock) {
            return pendingData != null;
        }
    }

    /** Converts the last pushed frame, if any, and uploads it to the layer's texture. */
    @Override
    protected void drawContent() {
        byte[] data;
        synchronized (dataLock) {
            data = pendingData;
            pendingData = null;
        }
        if (data != null) {
            nv21ToRgba(data, dataWidth, dataHeight, rgba);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dataTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, dataWidth, dataHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        }
    }

    @Override
    protected void release() {
        super.release();
        if (dataTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{dataTexture}, 0);
            dataTexture = -1;
        }
    }
}
