package com.lansosdk.box;

import com.airbnb.lottie.LottieAnimationView;

/** A layer drawing a Lottie animation at the layer time. */
public class LottieLayer extends Layer {
    public LottieAnimationView animation;
    public int width;
    public int height;

    public LottieLayer(LottieAnimationView animation, int width, int height) {
        throw new UnsupportedOperationException();
    }

    public boolean isAnimationEnded() {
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
