package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

/**
 * A layer playing a colour video through the mask of a second video, from probed files: both are
 * decoded one frame per pad frame into SurfaceTextures and drawn over the whole pad. Its frame
 * times run at the colour video's frame rate.
 */
public class DualMediaLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {
    public int width;
    public int height;

    private final BoxMediaInfo colourInfo;
    private final BoxMediaInfo maskInfo;
    private final long frameIntervalUs;
    private long framesDrawn;
    private VideoDecoder colour;
    private VideoDecoder mask;
    private final int[] textures = new int[2];
    private final SurfaceTexture[] surfaceTextures = new SurfaceTexture[2];
    private final boolean[] frameAvailable = new boolean[2];
    private OesTextureFilter oesFilter;
    private final float[] mvpMatrix = new float[16];
    private final float[] textureMatrix = new float[16];

    public DualMediaLayer(BoxMediaInfo colourInfo, BoxMediaInfo maskInfo) {
        this.colourInfo = colourInfo;
        this.maskInfo = maskInfo;
        width = colourInfo.getWidth();
        height = colourInfo.getHeight();
        frameIntervalUs = (long) (1000000 / (colourInfo.vFrameRate > 0 ? colourInfo.vFrameRate : 25));
    }

    /** True once the colour video is decoded to its end (or could not be decoded). */
    public boolean isFinishedDecoding() {
        return colour == null || colour.isEnd();
    }

    /** Time of the frame drawn next, from the frames drawn so far at the colour video's rate. */
    public long getCurrentPts() {
        return framesDrawn * frameIntervalUs;
    }

    public long getDurationUs() {
        return (long) (colourInfo.vDuration * 1000000);
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        colour = openDecoder(0, colourInfo.path);
        mask = openDecoder(1, maskInfo.path);
        oesFilter = new OesTextureFilter();
        Matrix.setIdentityM(textureMatrix, 0);
        transform = new LayerRenderer(new GeometryBuffer(QuadCoords.RECTANGLE));
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        transform.setSize(padWidth, padHeight);
        applyEffects();
        return 0;
    }

    private VideoDecoder openDecoder(int i, String path) {
        textures[i] = FrameBuffer2.createTextureId();
        surfaceTextures[i] = new SurfaceTexture(textures[i]);
        surfaceTextures[i].setOnFrameAvailableListener(this);
        VideoDecoder decoder = new VideoDecoder(new Surface(surfaceTextures[i]), path);
        if (decoder.prepare()) {
            decoder.start();
            return decoder;
        }
        decoder.release();
        return null;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        frameAvailable[st == surfaceTextures[0] ? 0 : 1] = true;
    }

    @Override
    protected boolean isLayerReady() {
        return true;
    }

    @Override
    protected boolean isFrameReady() {
        return true;
    }

    /** Decodes the next colour and mask frames and draws them. */
    @Override
    protected void updateContent() {
        if (isFinishedDecoding()) {
            return;
        }
        while (colour.decodeFrame()) {
        }
        if (mask != null) {
            while (mask.decodeFrame()) {
            }
        }
        framesDrawn++;
        drawContent();
        if (isEncodeVisible()) {
            transform.draw(oesFilter, textures[0], mvpMatrix, textureMatrix, null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return true;
    }

    /** Latches the decoded frames into the textures once their SurfaceTextures have them. */
    @Override
    protected synchronized void drawContent() {
        for (int i = 1; i >= 0; i--) {
            if (frameAvailable[i]) {
                frameAvailable[i] = false;
                surfaceTextures[i].updateTexImage();
                surfaceTextures[i].getTransformMatrix(textureMatrix);
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        if (colour != null) {
            colour.release();
            colour = null;
        }
        if (mask != null) {
            mask.release();
            mask = null;
        }
        for (int i = 0; i < 2; i++) {
            if (surfaceTextures[i] != null) {
                surfaceTextures[i].release();
                surfaceTextures[i] = null;
            }
        }
        GLES20.glDeleteTextures(2, textures, 0);
    }
}
