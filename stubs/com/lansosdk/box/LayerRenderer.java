package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Position, size, rotation and mirror state of a layer's quad, and its draw calls. */
public class LayerRenderer {

    public LayerRenderer(GeometryBuffer geometry) {
        throw new UnsupportedOperationException();
    }

    public void applyMirror() {
        throw new UnsupportedOperationException();
    }

    public void resetMirror() {
        throw new UnsupportedOperationException();
    }

    public float getPositionX() {
        throw new UnsupportedOperationException();
    }

    public float getPositionY() {
        throw new UnsupportedOperationException();
    }

    public float getRotation() {
        throw new UnsupportedOperationException();
    }

    public float getScaleX() {
        throw new UnsupportedOperationException();
    }

    public float getScaleY() {
        throw new UnsupportedOperationException();
    }

    public void setPosition(float x, float y) {
        throw new UnsupportedOperationException();
    }

    public void setRotation(float angle) {
        throw new UnsupportedOperationException();
    }

    public void setRotation(float angle, float x, float y, float z) {
        throw new UnsupportedOperationException();
    }

    public void setMirror(boolean horizontal, boolean vertical) {
        throw new UnsupportedOperationException();
    }

    public void setSize(float width, float height) {
        throw new UnsupportedOperationException();
    }

    public void setScale(float halfWidth, float halfHeight) {
        throw new UnsupportedOperationException();
    }

    public void setDisplayRatio(float ratioX, float ratioY) {
        throw new UnsupportedOperationException();
    }

    public void setCropRect(float left, float top, float right, float bottom) {
        throw new UnsupportedOperationException();
    }

    public void drawToFrameBuffer(FrameBuffer2 target, int textureId) {
        throw new UnsupportedOperationException();
    }

    public void draw(LayerEffects effects, float[] mvpMatrix, int textureId, GPUImageFilter filter) {
        throw new UnsupportedOperationException();
    }

    public void draw(LayerEffects effects, int textureId, float[] mvpMatrix, float[] texMatrix, GPUImageFilter filter) {
        throw new UnsupportedOperationException();
    }
}
