package com.lansosdk.box;

import android.graphics.PointF;

/** Per-layer shader: alpha, colour and circle/rect mask. */
public class LayerEffects {

    public LayerEffects() {
        throw new UnsupportedOperationException();
    }

    public LayerEffects(String fragmentShader) {
        throw new UnsupportedOperationException();
    }

    public void setOutputSize(int width, int height, int rotate) {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }

    public void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    public void setRed(float red) {
        throw new UnsupportedOperationException();
    }

    public void setGreen(float green) {
        throw new UnsupportedOperationException();
    }

    public void setBlue(float blue) {
        throw new UnsupportedOperationException();
    }

    public void setVisibleCircle(float radius, PointF center) {
        throw new UnsupportedOperationException();
    }

    public void setVisibleCircleBorder(float radius, float left, float top, float width, float alpha) {
        throw new UnsupportedOperationException();
    }

    public void setVisibleRect(float left, float top, float right, float bottom) {
        throw new UnsupportedOperationException();
    }

    public void setVisibleRectBorder(float left, float top, float right, float bottom, float lineWidth) {
        throw new UnsupportedOperationException();
    }

    public int getProgram() {
        throw new UnsupportedOperationException();
    }
}
