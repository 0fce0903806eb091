package com.lansosdk.box;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer showing the camera preview. */
public class CameraLayer extends Layer {

    public CameraLayer(Context context, boolean frontFacing, int padWidth, int padHeight, int cameraWidth,
                       int cameraHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        throw new UnsupportedOperationException();
    }

    public void setCameraConfig(int frameRate, boolean fullScreen) {
        throw new UnsupportedOperationException();
    }

    public boolean isCameraOpened() {
        throw new UnsupportedOperationException();
    }

    public boolean isPreviewing() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isLayerReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isFrameReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void updateContent() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isContentReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void drawContent() {
        throw new UnsupportedOperationException();
    }
}
