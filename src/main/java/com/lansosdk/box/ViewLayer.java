package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing a pad-sized bitmap for a View's picture, uploaded to its texture each frame. */
public class ViewLayer extends Layer {

    private Bitmap bitmap;
    private int bitmapTextureId = -1;
    private final float[] mvpMatrix = new float[16];

    private final Object lock = new Object();
    private boolean ready;

    public ViewLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        bitmap = Bitmap.createBitmap(padWidth, padHeight, Bitmap.Config.ARGB_8888);
        transform = new LayerRenderer(new GeometryBuffer(QuadCoords.TEXTURE_QUAD));
        layerWidth = padWidth;
        layerHeight = padHeight;
        transform.setSize(padWidth, padHeight);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        applyEffects();
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected void release() {
        super.release();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected boolean isLayerReady() {
        return bitmap != null;
    }

    /** Waits up to 500 ms for initFilters on the render thread. */
    @Override
    protected boolean isFrameReady() {
        synchronized (lock) {
            if (!ready) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
            return ready;
        }
    }

    @Override
    protected void updateContent() {
        if (bitmapTextureId != -1 && canRender()) {
            transform.draw(effects, mvpMatrix, bitmapTextureId, null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return bitmap != null;
    }

    /** Uploads the bitmap's current picture into the layer's texture. */
    @Override
    protected void drawContent() {
        if (bitmap != null) {
            synchronized (this) {
                bitmapTextureId = BitmapTextureLoader.loadTexture(bitmap, bitmapTextureId, false);
            }
        }
    }
}
