package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.Matrix;

import com.airbnb.lottie.LottieAnimationView;

/**
 * A layer drawing a Lottie animation frame by frame at its own frame rate: each pad frame sets the
 * next composition frame, draws it (with the image assets the caller set on the animation) into a
 * bitmap of the layer size and uploads that as the layer's texture.
 */
public class LottieLayer extends Layer {
    public LottieAnimationView animation;
    public int width;
    public int height;

    private final int frameCount;
    private int frameIndex;
    private volatile boolean ended;
    private Bitmap frame;
    private Canvas canvas;
    private int frameTexture = -1;
    private final float[] mvpMatrix = new float[16];

    public LottieLayer(LottieAnimationView animation, int width, int height) {
        this.animation = animation;
        this.width = width;
        this.height = height;
        frameCount = (int) Math.ceil(animation.getComposition().getDurationFrames());
    }

    /** True once every frame of the composition was drawn. */
    public boolean isAnimationEnded() {
        return ended;
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        transform = new LayerRenderer(new GeometryBuffer(QuadCoords.RECTANGLE));
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        transform.setSize(padWidth, padHeight);
        applyEffects();
        return 0;
    }

    @Override
    protected boolean isLayerReady() {
        return true;
    }

    @Override
    protected boolean isFrameReady() {
        return true;
    }

    /** Draws the next composition frame; past the last one the layer has ended and draws nothing. */
    @Override
    protected void updateContent() {
        if (frameIndex >= frameCount) {
            ended = true;
            return;
        }
        animation.setFrame((int) animation.getComposition().getStartFrame() + frameIndex);
        frameIndex++;
        drawContent();
        frameTexture = BitmapTextureLoader.loadTexture(frame, frameTexture, false);
        setTextureId(frameTexture);
        if (isEncodeVisible()) {
            transform.draw(effects, mvpMatrix, getTextureId(), null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return true;
    }

    /** The animation's current frame into the layer bitmap. */
    @Override
    protected void drawContent() {
        frame.eraseColor(Color.TRANSPARENT);
        animation.getDrawable().draw(canvas);
    }

    @Override
    protected void release() {
        super.release();
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }
}
