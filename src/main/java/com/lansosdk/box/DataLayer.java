package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing raw RGBA frames pushed by the caller. */
public class DataLayer extends QuadLayer {

    protected final int dataWidth;
    protected final int dataHeight;
    private final Object dataLock = new Object();
    /**
     * Only the newest frame is held. Frames pushed faster than the pad draws are dropped.
     */
    private byte[] pendingData;
    private int dataTexture = -1;

    public DataLayer(int dataWidth, int dataHeight, int padWidth, int padHeight, GPUImageFilter filter,
                     DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        layerWidth = dataWidth;
        layerHeight = dataHeight;
    }

    /** Queues one RGBA frame (dataWidth*dataHeight*4 bytes); it is uploaded at the next frame. */
    public void pushFrameToTexture(byte[] rgba) {
        synchronized (dataLock) {
            // The array is kept, not copied, until drawContent uploads it.
            pendingData = rgba;
        }
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        dataTexture = FrameBuffer2.createTextureId();
        return 0;
    }

    @Override
    protected void runAnimations() {
        // The pending frame is uploaded before the animations run, then the layer is pointed back
        // at the data texture.
        drawContent();
        super.runAnimations();
        setTextureId(dataTexture);
    }

    @Override
    protected boolean isContentReady() {
        synchronized (dataLock) {
            return pendingData != null;
        }
    }

    /** Uploads the last pushed frame, if any, to the layer's texture. */
    @Override
    protected void drawContent() {
        byte[] data;
        synchronized (dataLock) {
            data = pendingData;
            // Taking and clearing under the lock uploads each frame once. The GL call runs outside
            // the lock so pushes don't wait on it.
            pendingData = null;
        }
        if (data != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dataTexture);
            // The whole texture is reallocated each time. A 640x480 frame needs 1,228,800 bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, dataWidth, dataHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(toRgba(data)));
        }
    }

    /** The pushed frame as RGBA; this layer is pushed RGBA already. */
    protected byte[] toRgba(byte[] data) {
        return data;
    }

    @Override
    protected void release() {
        super.release();
        if (dataTexture != -1) {
            // -1 marks that no texture is held, so it is deleted once.
            GLES20.glDeleteTextures(1, new int[]{dataTexture}, 0);
            dataTexture = -1;
        }
    }
}
