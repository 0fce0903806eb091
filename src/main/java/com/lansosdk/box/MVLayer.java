package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

/** A layer playing a colour video through the mask of a second video. */
public class MVLayer extends QuadLayer {

    private final float[] textureMatrix = new float[16];

    private final String rgbPath;
    private final String maskPath;
    private final boolean loop;

    private final int[] textures = new int[]{-1, -1};
    private SurfaceTexture rgbTexture;
    private SurfaceTexture maskTexture;
    private VideoDecoder rgbDecoder;
    private VideoDecoder maskDecoder;
    private volatile boolean rgbFrame;
    private volatile boolean maskFrame;
    private TwoInputTextureFilter maskFilter;
    private boolean ended = false;

    public MVLayer(String rgbPath, String maskPath, boolean loop, boolean sync, int padWidth, int padHeight,
                   DrawPadUpdateMode mode) {
        super(padWidth, padHeight, null, mode, QuadCoords.FULL_QUAD);
        this.rgbPath = rgbPath;
        this.maskPath = maskPath;
        this.loop = loop;
        // The layer takes the colour video's size, or the pad size when that video can't be
        // probed.
        BoxMediaInfo info = new BoxMediaInfo(rgbPath, false);
        if (info.prepare()) {
            layerWidth = info.getWidth();
            layerHeight = info.getHeight();
        } else {
            layerWidth = padWidth;
            layerHeight = padHeight;
        }
    }

    /**
     * Decodes the next frame of both videos. At the end of the colour video the layer starts again
     * when it loops, otherwise it ends, stops drawing and reports its end.
     */
    public void updatePlayback() {
        // Once ended, every later call returns at once; nothing happens either while the colour
        // decoder is missing.
        if (ended || rgbDecoder == null) {
            return;
        }
        // Each decoder runs until its decodeFrame returns false.
        while (rgbDecoder.decodeFrame()) {
        }
        if (maskDecoder != null) {
            while (maskDecoder.decodeFrame()) {
            }
        }
        // Only the colour video's end ends the layer; the mask's end is not checked.
        if (rgbDecoder.isEnd()) {
            ended = true;
            markFinished();
            notifyLayerEnd();
        }
    }

    private VideoDecoder openDecoder(String path, SurfaceTexture texture) {
        VideoDecoder decoder = new VideoDecoder(new Surface(texture), path);
        // A file that can't be decoded gives null, and that video gets no frames.
        if (!decoder.prepare()) {
            Log.e("MVLayer", "cannot decode " + path);
            decoder.release();
            return null;
        }
        // Looping is set before the decoder starts.
        decoder.setLooping(loop);
        decoder.start();
        return decoder;
    }

    @Override
    protected int initFilters() {
        // The SurfaceTextures need these ids and the decoders need surfaces on the
        // SurfaceTextures, hence this order.
        textures[0] = FrameBuffer2.createTextureId();
        textures[1] = FrameBuffer2.createTextureId();
        rgbTexture = new SurfaceTexture(textures[0]);
        // Set when a decoder delivers a frame; the flags are volatile so the drawing code sees
        // them.
        rgbTexture.setOnFrameAvailableListener(st -> rgbFrame = true);
        maskTexture = new SurfaceTexture(textures[1]);
        maskTexture.setOnFrameAvailableListener(st -> maskFrame = true);
        rgbDecoder = openDecoder(rgbPath, rgbTexture);
        maskDecoder = openDecoder(maskPath, maskTexture);
        maskFilter = new TwoInputTextureFilter();
        // The mask texture is the filter's second input; the colour texture is drawn as the first.
        maskFilter.setSecondTexture(textures[1]);

        // Identity until the first colour frame brings its transform.
        Matrix.setIdentityM(textureMatrix, 0);
        return super.initFilters();
    }

    @Override
    protected void runAnimations() {
        // Latches new frames before the base class runs, then makes the colour texture the
        // layer's.
        drawContent();
        super.runAnimations();
        setTextureId(textures[0]);
    }

    @Override
    protected void updateContent() {
        // Nothing is drawn after the end, or while the layer is not visible to the encoder.
        if (!ended && isEncodeVisible()) {
            transform.draw(effects, getTextureId(), mvpMatrix, textureMatrix, maskFilter);
        }
    }

    @Override
    protected boolean isContentReady() {
        // Only a new colour frame makes the layer ready; mask frames are taken when present.
        return rgbFrame;
    }

    /** Latches the decoded colour and mask frames into their textures. */
    @Override
    protected void drawContent() {
        if (rgbFrame) {
            // Cleared before latching, so a frame arriving meanwhile sets it again and is not
            // lost.
            rgbFrame = false;
            rgbTexture.updateTexImage();
            // Only the colour texture's transform is kept.
            rgbTexture.getTransformMatrix(textureMatrix);
        }
        if (maskFrame) {
            maskFrame = false;
            maskTexture.updateTexImage();
        }
    }

    @Override
    protected void release() {
        super.release();
        // Decoders go first so they stop writing into surfaces whose textures are freed next.
        if (rgbDecoder != null) {
            rgbDecoder.release();
            rgbDecoder = null;
        }
        if (maskDecoder != null) {
            maskDecoder.release();
            maskDecoder = null;
        }
        if (textures[0] != -1) {
            // Deletes both ids at once; they are only ever created as a pair.
            GLES20.glDeleteTextures(2, textures, 0);
            textures[0] = textures[1] = -1;
        }
        if (rgbTexture != null) {
            // Both SurfaceTextures are made together in initFilters, so one check covers both.
            rgbTexture.release();
            maskTexture.release();
            rgbTexture = null;
            maskTexture = null;
        }
    }
}
