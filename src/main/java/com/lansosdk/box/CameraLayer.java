/*
 * Shows the live camera preview as a quad layer. setUpQuad picks the first camera facing the
 * requested way, chooses the preview size whose area is nearest the requested size, and streams
 * frames into a SurfaceTexture bound to a new external texture. It then sizes the layer and
 * rotates the quad so the landscape preview shows upright. On each frame, drawContent latches the
 * newest image and its texture matrix, and updateContent draws that texture with the matrix. The
 * previewing flag gates readiness and drawing and is cleared by release.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.Log;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A layer showing the camera preview: android.hardware.Camera streams into a SurfaceTexture on an
 * external texture. initFilters opens the camera and throws when it can't.
 */
public class CameraLayer extends QuadLayer {

    private final boolean frontFacing;
    private final int cameraWidth;
    private final int cameraHeight;
    /**
     * Set by setCameraConfig; it only takes effect if that is called before setUpQuad opens the
     * camera.
     */
    private int frameRate;
    private boolean fullScreen;

    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private int oesTextureId;
    /**
     * Volatile because isPreviewing and the readiness checks may read it on a thread other than
     * the one that sets it in setUpQuad and release.
     */
    private volatile boolean previewing;
    /**
     * Stays identity until the first frame is latched, then holds the SurfaceTexture's transform
     * for the latest frame.
     */
    private final float[] texMatrix = new float[16];

    public CameraLayer(Context context, boolean frontFacing, int padWidth, int padHeight, int cameraWidth,
                       int cameraHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode, QuadCoords.TEXTURE_QUAD);
        this.frontFacing = frontFacing;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        Matrix.setIdentityM(texMatrix, 0);
    }

    /** Preview frame rate (0 leaves the camera's own) and whether the preview fills the pad. */
    public void setCameraConfig(int frameRate, boolean fullScreen) {
        this.frameRate = frameRate;
        this.fullScreen = fullScreen;
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Opens the camera facing the asked way onto a new external texture, starts the preview and
     * shows it upright on the quad.
     */
    @Override
    void setUpQuad() {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera with the matching facing, so on a device with two back cameras
        // the lower id is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        if (id < 0) {
            throw new RuntimeException("no " + (frontFacing ? "front" : "back") + " camera");
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = closestSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            if (frameRate > 0) {
                params.setPreviewFrameRate(frameRate);
            }
            camera.setParameters(params);

            oesTextureId = FrameBuffer2.createTextureId();
            surfaceTexture = new SurfaceTexture(oesTextureId);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.e("CameraLayer", "camera open error: " + e);
            // Releases whatever was opened before the failure, then rethrows so the caller sees
            // the setup failed.
            release();
            throw new RuntimeException(e);
        }

        // The preview is landscape and shown upright, so its height becomes the layer's width.
        if (fullScreen || cameraWidth <= 0 || cameraHeight <= 0) {
            layerWidth = padWidth;
            layerHeight = padHeight;
        } else {
            layerWidth = padWidth;
            // Integer math: a 720-wide pad with a 1280x720 camera gives a height of 720*1280/720 =
            // 1280.
            layerHeight = padWidth * cameraWidth / cameraHeight;
        }
        super.setUpQuad();
        // The front camera turns the other way from the back one, so it needs 270° instead of 90°.
        transform.setRotation(frontFacing ? 270f : 90f);
        setTextureId(oesTextureId);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Compares areas only: asking for 1280x720 (921,600) between 1920x1080 (difference
                // 1,152,000) and 640x480 (difference 614,400) picks 640x480; on a tie the earlier
                // size stays because of the strict <.
                if (best == null || Math.abs(s.width * s.height - cameraWidth * cameraHeight)
                        < Math.abs(best.width * best.height - cameraWidth * cameraHeight)) {
                    best = s;
                }
            }
        }
        return best;
    }

    @Override
    protected void release() {
        super.release();
        // Cleared before the camera is closed so that readiness checks and updateContent stop
        // using the texture.
        previewing = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    protected boolean isLayerReady() {
        return previewing;
    }

    @Override
    protected void updateContent() {
        // Draws with the external texture id and the latched texMatrix, not through the base
        // quad's own texture path.
        if (previewing && canRender()) {
            transform.draw(effects, oesTextureId, mvpMatrix, texMatrix, null);
        }
    }

    @Override
    protected boolean isContentReady() {
        return previewing;
    }

    /** Latches the newest preview frame. */
    @Override
    protected void drawContent() {
        if (surfaceTexture != null) {
            // updateTexImage must run on the thread whose GL context owns the texture;
            // getTransformMatrix is read right after it so the matrix matches the frame just
            // latched.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
    }
}
