package com.lansosdk.box;

import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer whose content is one texture drawn as a quad of the layer size at the pad's centre. */
abstract class QuadLayer extends Layer {

    private final GeometryBuffer renderer;
    private final Object lock = new Object();
    private volatile boolean ready = false;
    protected final float[] mvpMatrix = new float[16];

    QuadLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        this(padWidth, padHeight, filter, mode, QuadCoords.RECTANGLE);
    }

    QuadLayer(int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode, QuadCoords coords) {
        super(padWidth, padHeight, filter, mode);
        renderer = new GeometryBuffer(coords);
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        transform = new LayerRenderer(renderer);
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        transform.setSize(layerWidth, layerHeight);
        applyEffects();
        synchronized (lock) {
            ready = true;
            lock.notifyAll();
        }
        return 0;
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
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        return ready;
    }
}
