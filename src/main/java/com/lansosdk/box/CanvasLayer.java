package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer drawn with an android.graphics.Canvas of the pad's size. */
public class CanvasLayer extends QuadLayer {

    private final Bitmap bitmap;
    private final Canvas canvas;
    private int canvasTexture = -1;

    public CanvasLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        // The layer is always the pad's size. Drawing outside the bitmap's bounds is clipped.
        bitmap = Bitmap.createBitmap(padWidth, padHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        layerWidth = padWidth;
        layerHeight = padHeight;
    }

    /** The canvas the layer shows; draw on it while holding the layer's lock (synchronized (layer)). */
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    protected void runAnimations() {
        super.runAnimations();
        // The texture id is reapplied each frame because loadTexture returns the id to use. The
        // first call passes -1.
        setTextureId(canvasTexture);
    }

    @Override
    protected void updateContent() {
        // Nothing is drawn until the canvas has been uploaded once.
        if (canvasTexture != -1) {
            super.updateContent();
        }
    }

    /** Hands the canvas's current picture to the GPU; the pads call it before each frame. */
    @Override
    protected void drawContent() {
        // This is the same lock callers hold while drawing, so a half-drawn picture is never
        // uploaded.
        synchronized (this) {
            canvasTexture = BitmapTextureLoader.loadTexture(bitmap, canvasTexture, false);
        }
    }

    @Override
    protected void release() {
        super.release();
        // The canvas draws into this bitmap, so it can't be used after release.
        bitmap.recycle();
    }
}
