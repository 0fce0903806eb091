package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The main video layer of an AE pad: decodes the probed file one frame per pad frame into a
 * SurfaceTexture and draws it over the whole pad. The frame times come from the probe.
 */
public class VideoSourceLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {
    public MediaProbe probe;

    private VideoDecoder decoder;
    private SurfaceTexture surfaceTexture;
    private final int[] oesTexture = new int[1];
    private OesTextureFilter oesFilter;
    private final float[] mvpMatrix = new float[16];
    private final float[] textureMatrix = new float[16];
    private volatile boolean frameAvailable;

    public VideoSourceLayer(MediaProbe probe, int padWidth, int padHeight, GPUImageFilter filter,
                            DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.probe = probe;
    }

    /** True once the decoder reached the end of the video (or could not decode it). */
    public boolean isDecodeEnded() {
        return decoder == null || decoder.isEnd();
    }

    @Override
    protected int initFilters() {
        super.initFilters();
        oesTexture[0] = FrameBuffer2.createTextureId();
        surfaceTexture = new SurfaceTexture(oesTexture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        decoder = new VideoDecoder(new Surface(surfaceTexture), probe.info.path);
        if (decoder.prepare()) {
            decoder.start();
        } else {
            decoder.release();
            decoder = null;
        }
        oesFilter = new OesTextureFilter();
        Matrix.setIdentityM(textureMatrix, 0);
        transform = new LayerRenderer(new GeometryBuffer(QuadCoords.RECTANGLE));
        Matrix.orthoM(mvpMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        transform.setPosition(padWidth / 2f, padHeight / 2f);
        transform.setSize(padWidth, padHeight);
        applyEffects();
        return 0;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
    }

    @Override
    protected boolean isLayerReady() {
        return true;
    }

    @Override
    protected boolean isFrameReady() {
        return true;
    }

    /** Decodes the next frame and draws it. */
    @Override
    protected void updateContent() {
        if (isDecodeEnded()) {
            return;
        }
        while (decoder.decodeFrame()) {
        }
        drawContent();
        if (isEncodeVisible()) {
            transform.draw(oesFilter, oesTexture[0], mvpMatrix, textureMatrix, null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return true;
    }

    /** Latches the decoded frame into the texture once the SurfaceTexture has it. */
    @Override
    protected void drawContent() {
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
        }
    }

    @Override
    protected void release() {
        super.release();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (oesTexture[0] > 0) {
            GLES20.glDeleteTextures(1, oesTexture, 0);
            oesTexture[0] = 0;
        }
    }
}
