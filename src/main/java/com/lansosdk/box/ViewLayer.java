/*
 * Keeps one ARGB_8888 bitmap the size of the pad. initFilters creates it and sizes the layer to
 * the pad, drawContent loads it into a texture, and updateContent draws that texture with the
 * layer's effects, but only once a texture exists and canRender allows it.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing a pad-sized bitmap for a View's picture, uploaded to its texture each frame. */
public class ViewLayer extends QuadLayer {

    private Bitmap bitmap;
    /**
     * Stays -1 until the first upload in drawContent, and updateContent draws nothing while it is
     * -1; the current id is passed back to the loader on every upload.
     */
    private int bitmapTextureId = -1;

    public ViewLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode, QuadCoords.TEXTURE_QUAD);
    }

    @Override
    protected int initFilters() {
        bitmap = Bitmap.createBitmap(padWidth, padHeight, Bitmap.Config.ARGB_8888);
        layerWidth = padWidth;
        layerHeight = padHeight;
        return super.initFilters();
    }

    @Override
    protected void release() {
        super.release();
        if (bitmap != null) {
            // Recycled after super.release() and then nulled, so isLayerReady and isContentReady
            // report false from here on.
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected boolean isLayerReady() {
        return bitmap != null;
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
