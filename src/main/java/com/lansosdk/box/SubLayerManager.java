/*
 * Keeps an ordered list of sub-layers, capped at maxCount, each drawn with a full-quad geometry
 * and sized to the layer's size once that is known. For each frame the owner calls updateTextures,
 * which points each sub-layer at the raw or the filtered texture and runs its animations, and then
 * drawSubLayers, which draws them in the order they were added. mainFilterLayers is a subset of
 * subLayers that marks which sub-layers take the filtered texture. Every method locks on
 * subLayers, so an add or remove from another thread waits for a frame's loop to finish.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * The sub-layers of a layer, up to a fixed count. Each one shows the layer's texture: the raw one,
 * or the one after the layer's filter if it was added to use the main filter.
 */
public class SubLayerManager {

    private final int padWidth;
    private final int padHeight;
    private final int maxCount;
    /**
     * Zero until setLayerSize is called; sub-layers added before then keep their default size
     * until setLayerSize resizes them all.
     */
    private int layerWidth;
    private int layerHeight;
    private final ArrayList<SubLayer> subLayers = new ArrayList<SubLayer>();
    private final ArrayList<SubLayer> mainFilterLayers = new ArrayList<SubLayer>();

    public SubLayerManager(int padWidth, int padHeight, int maxCount) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.maxCount = maxCount;
    }

    /** A new sub-layer showing the raw texture, or null when the count is full. */
    public SubLayer addSubLayer() {
        return addSubLayerUseMainFilter(false);
    }

    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        synchronized (subLayers) {
            // When the list is full this returns null instead of throwing, so callers must check;
            // with maxCount 3, the fourth call gets null.
            if (subLayers.size() >= maxCount) {
                return null;
            }
            SubLayer layer = new SubLayer(padWidth, padHeight);
            layer.initRenderer(new GeometryBuffer(QuadCoords.FULL_QUAD));
            // A size is applied only when both sides are known; a positive width with a zero
            // height still counts as unknown.
            if (layerWidth > 0 && layerHeight > 0) {
                layer.setSize2(layerWidth, layerHeight);
            }
            subLayers.add(layer);
            if (useMainFilter) {
                mainFilterLayers.add(layer);
            }
            return layer;
        }
    }

    public void setLayerSize(int width, int height) {
        synchronized (subLayers) {
            layerWidth = width;
            layerHeight = height;
            for (SubLayer layer : subLayers) {
                layer.setSize2(width, height);
            }
        }
    }

    /** Gives each sub-layer its texture for this frame and runs its animations. */
    public void updateTextures(int rawTexture, int filteredTexture) {
        synchronized (subLayers) {
            for (SubLayer layer : subLayers) {
                layer.sourceTexture = mainFilterLayers.contains(layer) ? filteredTexture : rawTexture;
                layer.runAnimations();
            }
        }
    }

    public void drawSubLayers() {
        synchronized (subLayers) {
            for (SubLayer layer : subLayers) {
                layer.updateContent();
            }
        }
    }

    public void applyMirror() {
        synchronized (subLayers) {
            for (SubLayer layer : subLayers) {
                layer.applyMirror();
            }
        }
    }

    public void resetMirror() {
        synchronized (subLayers) {
            for (SubLayer layer : subLayers) {
                layer.resetMirror();
            }
        }
    }

    public void applyPendingFilter() {
        synchronized (subLayers) {
            for (SubLayer layer : subLayers) {
                layer.applyPendingFilter();
            }
        }
    }

    public int getSize() {
        synchronized (subLayers) {
            return subLayers.size();
        }
    }

    public void removeSubLayer(SubLayer layer) {
        synchronized (subLayers) {
            // Only a layer this manager holds is released, so removing a foreign or
            // already-removed layer does nothing.
            if (subLayers.remove(layer)) {
                mainFilterLayers.remove(layer);
                layer.release();
            }
        }
    }

    public void removeAllSubLayers() {
        synchronized (subLayers) {
            // Every layer is released before both lists are cleared, so mainFilterLayers never
            // keeps a layer that subLayers has dropped.
            for (SubLayer layer : subLayers) {
                layer.release();
            }
            subLayers.clear();
            mainFilterLayers.clear();
        }
    }

    public void release() {
        removeAllSubLayers();
    }
}
