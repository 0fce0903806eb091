// Stand-in for the SDK's GPU renderer: a layer's shader for alpha, colour and circle/rect masks.
// It keeps the values set, the output size and a program id (increasing ids), and draws nothing.
package com.lansosdk.box;

import android.graphics.PointF;

import java.util.concurrent.atomic.AtomicInteger;

/** Per-layer shader: alpha, colour and circle/rect mask. */
public class LayerEffects {

    private static final AtomicInteger lastProgram = new AtomicInteger();

    private final String fragmentShader;
    private int program;
    private int outputWidth;
    private int outputHeight;
    private int rotate;
    private float alpha = 1.0f;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    private float circleRadius;
    private PointF circleCenter;
    private float[] circleBorder;
    private float[] visibleRect;
    private float[] visibleRectBorder;

    public LayerEffects() {
        this(null);
    }

    public LayerEffects(String fragmentShader) {
        this.fragmentShader = fragmentShader;
        program = lastProgram.incrementAndGet();
    }

    public void setOutputSize(int width, int height, int rotate) {
        outputWidth = width;
        outputHeight = height;
        this.rotate = rotate;
    }

    public void release() {
        program = 0;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setRed(float red) {
        this.red = red;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    public void setVisibleCircle(float radius, PointF center) {
        circleRadius = radius;
        circleCenter = center;
    }

    public void setVisibleCircleBorder(float radius, float left, float top, float width, float alpha) {
        circleBorder = new float[] {radius, left, top, width, alpha};
    }

    public void setVisibleRect(float left, float top, float right, float bottom) {
        visibleRect = new float[] {left, top, right, bottom};
    }

    public void setVisibleRectBorder(float left, float top, float right, float bottom, float lineWidth) {
        visibleRectBorder = new float[] {left, top, right, bottom, lineWidth};
    }

    public int getProgram() {
        return program;
    }
}
