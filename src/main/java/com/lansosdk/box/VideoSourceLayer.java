package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The main video layer of an AE pad: decodes the probed file one frame per pad frame into a
 * SurfaceTexture and draws it over the whole pad. The frame times come from the probe. A subclass
 * may decode more files alongside (sourcePaths), each into a SurfaceTexture of its own.
 */
public class VideoSourceLayer extends QuadLayer implements SurfaceTexture.OnFrameAvailableListener {
    public MediaProbe probe;

    /**
     * One slot per source in each array. Slot 0 is the file that is drawn and whose end counts.
     */
    private final VideoDecoder[] decoders;
    private final int[] textures;
    private final SurfaceTexture[] surfaceTextures;
    private final boolean[] frameAvailable;
    private OesTextureFilter oesFilter;
    private final float[] textureMatrix = new float[16];

    public VideoSourceLayer(MediaProbe probe, int padWidth, int padHeight, GPUImageFilter filter,
                            DrawPadUpdateMode mode) {
        this(probe, padWidth, padHeight, filter, mode, 1);
    }

    /** A layer decoding that many files (sourcePaths). */
    VideoSourceLayer(MediaProbe probe, int padWidth, int padHeight, GPUImageFilter filter,
                     DrawPadUpdateMode mode, int sources) {
        super(padWidth, padHeight, filter, mode, true);
        this.probe = probe;
        decoders = new VideoDecoder[sources];
        textures = new int[sources];
        surfaceTextures = new SurfaceTexture[sources];
        frameAvailable = new boolean[sources];
    }

    /** The files to decode, the one drawn first: here the probed file. */
    String[] sourcePaths() {
        // Must give at least as many paths as the layer has sources, since setUpQuad indexes it up
        // to that count.
        return new String[]{probe.info.path};
    }

    /** True once the decoder reached the end of the (first) video, or could not decode it. */
    public boolean isDecodeEnded() {
        // Only the first decoder's end counts; the other sources are not checked.
        return decoders[0] == null || decoders[0].isEnd();
    }

    /** Starts a decoder of each file into a new SurfaceTexture on an external texture. */
    @Override
    void setUpQuad() {
        String[] paths = sourcePaths();
        for (int i = 0; i < decoders.length; i++) {
            textures[i] = FrameBuffer2.createTextureId();
            surfaceTextures[i] = new SurfaceTexture(textures[i]);
            surfaceTextures[i].setOnFrameAvailableListener(this);
            decoders[i] = new VideoDecoder(new Surface(surfaceTextures[i]), paths[i]);
            // A file that fails to prepare leaves a null decoder. Its texture never gets frames.
            // If it is slot 0, isDecodeEnded is true at once and nothing is drawn.
            if (decoders[i].prepare()) {
                decoders[i].start();
            } else {
                decoders[i].release();
                decoders[i] = null;
            }
        }
        oesFilter = new OesTextureFilter();
        Matrix.setIdentityM(textureMatrix, 0);
        super.setUpQuad();
    }

    /**
     * The SurfaceTexture may call this on another thread. Synchronizing with drawContent keeps a
     * flag from being lost between set and clear.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        for (int i = 0; i < surfaceTextures.length; i++) {
            if (st == surfaceTextures[i]) {
                frameAvailable[i] = true;
            }
        }
    }

    /** Decodes the next frame of each file and draws the first. */
    @Override
    protected void updateContent() {
        if (isDecodeEnded()) {
            return;
        }
        for (VideoDecoder decoder : decoders) {
            // Null decoders, from files that failed to prepare, are skipped.
            while (decoder != null && decoder.decodeFrame()) {
            }
        }
        drawContent();
        if (isEncodeVisible()) {
            // Only the first source's texture is drawn; the others are only latched.
            transform.draw(oesFilter, textures[0], mvpMatrix, textureMatrix, null);
        }
    }

    /**
     * Latches the decoded frames into the textures once their SurfaceTextures have them; the first
     * file's last, so its transform is the one kept.
     */
    @Override
    protected synchronized void drawContent() {
        for (int i = textures.length - 1; i >= 0; i--) {
            if (frameAvailable[i]) {
                frameAvailable[i] = false;
                // updateTexImage needs the GL context current on this thread.
                surfaceTextures[i].updateTexImage();
                surfaceTextures[i].getTransformMatrix(textureMatrix);
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        for (int i = 0; i < textures.length; i++) {
            if (decoders[i] != null) {
                decoders[i].release();
                decoders[i] = null;
            }
            if (surfaceTextures[i] != null) {
                surfaceTextures[i].release();
                surfaceTextures[i] = null;
            }
        }
        // A nonzero first id means setUpQuad ran. All ids are deleted together and zeroed, so a
        // second release skips this.
        if (textures[0] > 0) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            Arrays.fill(textures, 0);
        }
    }
}
