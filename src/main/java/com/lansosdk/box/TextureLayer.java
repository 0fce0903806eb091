/*
 * Shows a caller-supplied texture, with a known source size, as a layer fitted inside the pad, and
 * hosts a SubLayerManager that draws extra sub-layers after it. initFilters does the one-time fit
 * and projection setup, creates the manager, passes it the fitted size and wakes any thread
 * waiting in isFrameReady. runAnimations and updateContent use the manager without a null check,
 * so they rely on initFilters having run and release not having run. The add, remove, mirror and
 * filter calls are forwarded to the manager; while it does not exist they do nothing, and the add
 * methods return null.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 接受一个外部传入的纹理ID.
 */

public class TextureLayer extends Layer {
    private final GeometryBuffer geometry = new GeometryBuffer(QuadCoords.TEXTURE_QUAD);
    private final Object lock = new Object(); // used by initFilters/isFrameReady
    private SubLayerManager subLayerManager;

    private int sourceTextureId;//外部赋值过来的
    private int sourceWidth;
    private int sourceHeight;
    private float[] projectionMatrix = new float[16];

    private volatile boolean frameReady = false;
    private boolean sizeFixed = false;// 在第一次显示后，就不再设置位置了。

    public TextureLayer(int textureid, int srcw,int srch, int width, int height, GPUImageFilter  effect,DrawPadUpdateMode mode) {
        super(width, height, effect, mode);
        
        this.sourceTextureId =textureid;
        
        this.sourceWidth= srcw;
        this.sourceHeight=srch;
    }

    @Override
    protected final boolean isFrameReady() {

        // Clears the flag, then waits at most 500 ms for initFilters to set it again. A timeout or
        // exception leaves false.
        synchronized (lock) {
            frameReady = false;
            try {
                lock.wait(500);
            } catch (Exception e) {

            }
        }
        return frameReady;
    }

    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayer();
        } else {
            return null;
        }
    }

    
    public SubLayer addSubLayerUseMainFilter(boolean isUseMainFilter) {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayerUseMainFilter(isUseMainFilter);
        } else {
            return null;
        }
    }

    @Override
    protected final int initFilters() {
        super.initFilters();
        if (transform == null) {
            transform = new LayerRenderer(geometry);
        }

        // sizeFixed makes the fit run only once, on the first call with a known pad size. A
        // zero-sized pad skips it and leaves layerWidth and layerHeight as they were.
        if (padWidth > 0 && padHeight > 0 && sizeFixed == false) {

            Matrix.orthoM(projectionMatrix, 0, 0.0f, padWidth, 0.0f,
            		padHeight, -1.0f, 1.0f);

            transform.setPosition(padWidth / 2.0f, padHeight / 2);

           
            int w=sourceWidth;
            int h=sourceHeight;
            int pw=padWidth;
            int ph=padHeight;
            //按显示尺寸比例,调整其大小
            float fw = w;
            float fh = h;
            // Shrinks only when the source has more pixels than the pad, fitting the side that
            // reaches the pad's edge first and keeping aspect; for example 1920x1080 on a 1280x720
            // pad gives 1280x720, and a smaller source keeps its own size.
            if (w * h > pw * ph) {
                // Compares aspect ratios without division: w*ph > h*pw means the source is wider
                // than the pad. For 1080x1920 on a 1280x720 pad, 777600 < 2457600, so the height
                // is pinned to 720 and the width becomes 1080*720/1920 = 405.
                if (w * ph > h * pw) {
                    fw = pw;
                    fh = h * fw / w;
                } else {
                    fh = ph;
                    fw = w * fh / h;
                }
            }

            if (transform != null ) {
            	transform.setSize(fw, fh);
            }
          
            // The fractional part is truncated here, while the renderer keeps the float size.
            layerWidth=(int)fw;
            layerHeight=(int)fh;
         
            super.applyEffects();

            sizeFixed = true;
        }

        // The manager is created once, so a later call keeps its sub-layers.
        if (subLayerManager == null) {
            subLayerManager = new SubLayerManager(padWidth, padHeight, 3);
        }
        
        super.applyEffects();
        
        //按调整后的图层尺寸设置子图层.
        subLayerManager.setLayerSize(layerWidth, layerHeight);
      
        
        //通知等待的线程.
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final void release() {
        super.release();

        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }

    
    @Override
    protected final void drawContent() {
      

    }

    @Override
    protected final boolean isContentReady() {
        return true;
    }

  
    @Override
    protected final void runAnimations() {
        super.runAnimations();
        
        // The source id is set after super.runAnimations. The manager then receives both the
        // source id and the id now set on this layer.
        setTextureId(sourceTextureId);
        
        subLayerManager.updateTextures(sourceTextureId,getTextureId());
    }

    
    
    @Override
    protected final void updateContent() {

        // consumeRedraw decides which visibility check applies: a pending redraw draws only when
        // preview-visible, otherwise only when encode-visible. Sub-layers are drawn after the main
        // quad in either case.
        if (consumeRedraw()) {
            if (isPreviewVisible()) {
                transform.draw(effects,projectionMatrix, getTextureId(), null);
            }
        } else { 
            if (isEncodeVisible()) {
                transform.draw(effects,projectionMatrix, getTextureId(),null);
            }
        }

        subLayerManager.drawSubLayers();

    }


    /**
     * 外面传递进来的纹理,永远都是ready的.
     */
    @Override
    protected final boolean isLayerReady() {
        return true;
    }

    @Override
    protected final void applyMirror() {
        // Mirror state is applied to this layer first, then forwarded to the manager if one
        // exists.
        super.applyMirror();

        if (subLayerManager != null) {
            subLayerManager.applyMirror();
        }
    }

    @Override
    protected final void resetMirror() {
        super.resetMirror();
        if (subLayerManager != null) {
            subLayerManager.resetMirror();
        }
    }

    @Override
    protected final void applyPendingFilter() {
        super.applyPendingFilter();

        if (subLayerManager != null) {
            subLayerManager.applyPendingFilter();
        }
    }

    public void removeAllSubLayer(){
    	if (subLayerManager != null) {
            subLayerManager.removeAllSubLayers();
        } 
    }
    
    public void removeSubLayer(SubLayer subLayer) {
        if (subLayer != null && subLayerManager != null) {
            subLayerManager.removeSubLayer(subLayer);
        }
    }
    
    
    
    @Override
    public void setScale(float s) {
        if (transform != null ) {
            // The scale multiplies the fitted size from initFilters; for example, a fitted
            // 1280x720 with s = 0.5 draws at 640x360.
            float w = layerWidth * s;
            float h = layerHeight * s;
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
