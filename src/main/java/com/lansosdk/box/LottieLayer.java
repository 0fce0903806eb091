package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.airbnb.lottie.LottieAnimationView;

/**
 * A layer drawing a Lottie animation frame by frame at its own frame rate: each pad frame sets the
 * next composition frame, draws it (with the image assets the caller set on the animation) into a
 * bitmap of the layer size and uploads that as the layer's texture.
 */
public class LottieLayer extends QuadLayer {
    public LottieAnimationView animation;
    public int width;
    public int height;

    private final int frameCount;
    private int frameIndex;
    /**
     * Volatile so a thread polling isAnimationEnded sees the change.
     */
    private volatile boolean ended;
    private Bitmap frame;
    private Canvas canvas;
    private int frameTexture = -1;

    public LottieLayer(LottieAnimationView animation, int width, int height) {
        // No size or filter yet, as Layer(): the pad sets the size.
        super(0, 0, null, DrawPadUpdateMode.AUTO_FLUSH, true);
        this.animation = animation;
        this.width = width;
        this.height = height;
        // The animation must already have a composition. A duration of 90.5 frames gives 91.
        frameCount = (int) Math.ceil(animation.getComposition().getDurationFrames());
    }

    /** True once every frame of the composition was drawn. */
    public boolean isAnimationEnded() {
        return ended;
    }

    /** The bitmap the animation is drawn into, then the quad. */
    @Override
    void setUpQuad() {
        // Sized by the constructor's width and height, not the pad; made before the quad so
        // updateContent has a bitmap to draw into.
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        super.setUpQuad();
    }

    /** Draws the next composition frame; past the last one the layer has ended and draws nothing. */
    @Override
    protected void updateContent() {
        // ended is set on the first call past the last frame, not when the last frame is drawn.
        if (frameIndex >= frameCount) {
            ended = true;
            return;
        }
        // One composition frame per call, counted from the start frame: a composition starting at
        // 10 with 91 frames shows 10 to 100.
        animation.setFrame((int) animation.getComposition().getStartFrame() + frameIndex);
        frameIndex++;
        drawContent();
        // The bitmap goes up as the layer's texture before the base class draws.
        frameTexture = BitmapTextureLoader.loadTexture(frame, frameTexture, false);
        setTextureId(frameTexture);
        super.updateContent();
    }

    /** The animation's current frame into the layer bitmap. */
    @Override
    protected void drawContent() {
        // Cleared first so transparent areas don't keep the previous frame.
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
