package com.lansosdk.box;

import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A layer whose content is one texture drawn as a quad at the pad's centre: of the layer size, or
 * of the pad size for a layer filling the pad, which is ready from the start.
 */
abstract class QuadLayer extends Layer {

    private final GeometryBuffer geometry;
    private final Object lock = new Object();
    private volatile boolean ready = false;
    private boolean fillsPad;
    protected final float[] mvpMatrix = new float[16];

    QuadLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        this(padWidth, padHeight, filter, mode, QuadCoords.RECTANGLE);
    }

    QuadLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode, QuadCoords coords) {
        super(padWidth, padHeight, filter, mode);
        geometry = new GeometryBuffer(coords);
    }

    /** A layer filling the pad whatever its layer size, ready from the start. */
    QuadLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode, boolean fillsPad) {
        this(padWidth, padHeight, filter, mode);
        // Filling the pad makes isFrameReady true from the start; otherwise it waits for
        // initFilters.
        this.fillsPad = ready = fillsPad;
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        setUpQuad();
        synchronized (lock) {
            // Set only after setUpQuad, so no frame is drawn before transform exists; notifyAll
            // wakes threads waiting in isFrameReady.
            ready = true;
            lock.notifyAll();
        }
        return 0;
    }

    /** Places the quad and sets the pad's projection; a layer sets up its content around this. */
    void setUpQuad() {
        transform = new LayerRenderer(geometry);
        // Projection in pad pixels with the origin at bottom-left, so (padWidth / 2, padHeight /
        // 2) below is the pad's centre.
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        transform.setSize(fillsPad ? padWidth : layerWidth, fillsPad ? padHeight : layerHeight);
        applyEffects();
    }

    @Override
    protected boolean isLayerReady() {
        return true;
    }

    @Override
    protected boolean isFrameReady() {
        synchronized (lock) {
            if (!ready) {
                try {
                    // Waits at most 500 ms for initFilters; an interrupt only ends the wait early,
                    // and the caller gets ready as it then stands.
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        return ready;
    }

    /** Draws the layer's texture when the layer is visible in the encoded video. */
    @Override
    protected void updateContent() {
        if (isEncodeVisible()) {
            transform.draw(effects, mvpMatrix, getTextureId(), null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return true;
    }
}
