// Stand-in for the SDK's GPU renderer: a layer's quad. It keeps the position, size, rotation,
// mirror, crop and display-ratio state the box sets and reads back, and draws nothing.
package com.lansosdk.box;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Position, size, rotation and mirror state of a layer's quad, and its draw calls. */
public class LayerRenderer {

    private final GeometryBuffer geometry;
    private float positionX;
    private float positionY;
    private float width;
    private float height;
    private float rotation;
    private final float[] rotationAxis = {0, 0, 1};
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;
    private boolean mirrorApplied;
    private final float[] cropRect = {0, 0, 1, 1};
    private float displayRatioX = 1.0f;
    private float displayRatioY = 1.0f;

    public LayerRenderer(GeometryBuffer geometry) {
        this.geometry = geometry;
    }

    /** Draws with the mirror set by setMirror until resetMirror. */
    public void applyMirror() {
        mirrorApplied = mirrorHorizontal || mirrorVertical;
    }

    public void resetMirror() {
        mirrorApplied = false;
    }

    /** X of the quad's centre in pad pixels. */
    public float getPositionX() {
        return positionX;
    }

    /** Y of the quad's centre in pad pixels, counted up from the bottom. */
    public float getPositionY() {
        return positionY;
    }

    public float getRotation() {
        return rotation;
    }

    /** Drawn width in pixels. */
    public float getScaleX() {
        return width;
    }

    /** Drawn height in pixels. */
    public float getScaleY() {
        return height;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setRotation(float angle) {
        setRotation(angle, 0, 0, 1);
    }

    public void setRotation(float angle, float x, float y, float z) {
        rotation = angle;
        rotationAxis[0] = x;
        rotationAxis[1] = y;
        rotationAxis[2] = z;
    }

    public void setMirror(boolean horizontal, boolean vertical) {
        mirrorHorizontal = horizontal;
        mirrorVertical = vertical;
    }

    /** Drawn size in pixels. */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Drawn size given as half extents. */
    public void setScale(float halfWidth, float halfHeight) {
        setSize(halfWidth * 2, halfHeight * 2);
    }

    public void setDisplayRatio(float ratioX, float ratioY) {
        displayRatioX = ratioX;
        displayRatioY = ratioY;
    }

    public void setCropRect(float left, float top, float right, float bottom) {
        cropRect[0] = left;
        cropRect[1] = top;
        cropRect[2] = right;
        cropRect[3] = bottom;
    }

    public void drawToFrameBuffer(FrameBuffer2 target, int textureId) {
    }

    public void draw(LayerEffects effects, float[] mvpMatrix, int textureId, GPUImageFilter filter) {
    }

    public void draw(LayerEffects effects, int textureId, float[] mvpMatrix, float[] texMatrix, GPUImageFilter filter) {
    }
}
