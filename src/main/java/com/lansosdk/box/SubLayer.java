/*
 * Draws a texture handed in from outside as a layer, using a projection and texture matrix that
 * the owner can replace. The owner calls initRenderer to build the renderer at the pad centre. It
 * then calls setSize2, which sizes the layer, sets an orthographic projection over the pad and
 * wakes a thread blocked in isFrameReady. Each frame, runAnimations picks what to show:
 * sourceTexture, or a copy rendered once into a FilterStage while the frame is locked.
 * updateContent then draws it. setLockFrame and isFrameLocking share lockFrame under the object's
 * monitor.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class SubLayer extends Layer {
    private boolean lockFrame;
    private FilterStage renderTarget;
    int sourceTexture;
    private final Object frameLock = new Object(); // used by setSize2/isFrameReady

    private boolean frameSync  = false;

    private float[] projectionMatrix = new float[16];
    /**
     * Texture matrix passed to every draw. setMatrices replaces both arrays by reference, so later
     * writes by the caller to those arrays show up in the next draw.
     */
    private float[] transformMatrix = BitmapTextureLoader.DEFAULT_MATRIX;
    private volatile boolean frameReady = false;
    /**
     * True until the first locked frame has been shown, and set true again when the lock is
     * dropped. This way the first locked frame uses the live texture and later ones use the frozen
     * copy.
     */
    private boolean firstFrame = true;


    protected SubLayer(int w, int h) {
        super(w, h, null, DrawPadUpdateMode.AUTO_FLUSH);
        frameSync=false;
    }
    protected SubLayer(int w, int h, boolean isFrameSync) {
        super(w, h, null, DrawPadUpdateMode.AUTO_FLUSH);
        frameSync=isFrameSync;
    }

    protected final int initRenderer(GeometryBuffer geometryBuffer) {
        super.initFilters();
        transform = new LayerRenderer(geometryBuffer);
        transform.setPosition(padWidth / 2, padHeight / 2);
        return 0;
    }

    protected final void setMatrices(float[] projMatrix, float[] transMatrix) {
        this.projectionMatrix = projMatrix;
        this.transformMatrix = transMatrix;
    }

    /**
     * waits up to one second for setSize2 to signal
     */
    @Override
    protected final boolean isFrameReady() {
        // The flag is cleared before waiting, so only a setSize2 that signals during this wait
        // makes the result true. A timeout or an interrupt returns false.
        synchronized(frameLock) {
            frameReady = false;
            try {
                frameLock.wait(1000);
            } catch (InterruptedException ignored) { }
        }
        return frameReady;
    }


    @Override
    protected final void release() {
        super.release();
        if (renderTarget != null) {
            renderTarget.release();
            renderTarget = null;
        }
    }

    protected final void setSize2(int w, int h) {
        layerWidth = w;
        layerHeight = h;

        transform.setSize(layerWidth, layerHeight);
        Matrix.orthoM(projectionMatrix, 0, 0.0f, padWidth,
                0.0f, padHeight, -1.0f, 1.0f);

        super.applyEffects();
        synchronized(frameLock) {
            frameReady = true;
            frameLock.notify();
        }
    }

 
    //由于自己是纹理,是从外面传入的.
    //因此该函数不做事情
    @Override
    protected final void drawContent() {
    }

    @Override
    protected final boolean isContentReady() {
        return true;
    }

    @Override
    protected final void runAnimations() {
        if (lockFrame) {
            // if locked, keep frame outputing

            if (renderTarget == null) {
                // Created once per lock. The current source texture is rendered a single time into
                // this stage, and its output stays frozen until the lock is released.
                renderTarget = new FilterStage(contentWidth, contentHeight,
                        padWidth, padHeight, 102);
                renderTarget.setFilter(new GPUImageFilter());
                renderTarget.render(sourceTexture);
            }

            if (firstFrame) {
                setTextureId(sourceTexture);
            }
            else {
                setTextureId(renderTarget.getOutputTexture());
            }

            super.runAnimations();

            firstFrame = false;
            return;
        }

        // Leaving lock mode frees the frozen copy and re-arms firstFrame, so the next lock
        // captures a fresh frame.
        if (renderTarget != null) {
            renderTarget.release();
            renderTarget = null;

            firstFrame = true;
        }

        //从外面传入的纹理,直接赋值.
        setTextureId(sourceTexture);
        super.runAnimations();
    }

    @Override
    protected final void updateContent() {
        // Draws whichever texture runAnimations set for this frame.
        if (transform != null && canRender()) {
            transform.draw(effects, getTextureId(),
                               projectionMatrix, transformMatrix,null);
        }
    }

  
    @Override
    protected final boolean isLayerReady() {
        return false;
    }

    @Override
    protected final void applyMirror() {
        if (transform != null) {
            transform.applyMirror();
        }
    }

    public boolean isFrameLocking() {
        synchronized(this) {
            return lockFrame;
        }
    }

    @Override
    protected final void resetMirror() {
        if (transform != null) {
            transform.resetMirror();
        }
    }

    @Override
    protected final void applyPendingFilter() {
        super.applyPendingFilter();
    }


    protected final boolean isFrameSync() {
        return frameSync;
    }

    protected final LayerRenderer getDrawer() {
        return transform;
    }

    public void setLockFrame(boolean lock) {
        synchronized(this) {
            lockFrame = lock;
        }
    }
    
    @Override
    public void setScale(float scale) {
        if (transform != null ) {
            // Sizes are relative to the size given by setSize2; for example, layerWidth 640 with
            // scale 0.5 gives a drawn width of 320. Nothing happens before initRenderer has
            // created the renderer.
            float w = layerWidth * scale;
            float h = layerHeight * scale;
            transform.setSize(w, h);
        }
    }

    @Override
    public void setScale(float sx, float sy) {
        if (transform != null ) {
            float w = layerWidth * sx;
            float h = layerHeight * sy;
            transform.setSize(w, h);
        }
    }



}
