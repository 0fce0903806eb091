package com.lansosdk.box;

/** The sub-layers of a layer, up to a fixed count. */
public class SubLayerManager {

    public SubLayerManager(int padWidth, int padHeight, int maxCount) {
        throw new UnsupportedOperationException();
    }

    public SubLayer addSubLayer() {
        throw new UnsupportedOperationException();
    }

    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        throw new UnsupportedOperationException();
    }

    public void setLayerSize(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public void updateTextures(int rawTexture, int filteredTexture) {
        throw new UnsupportedOperationException();
    }

    public void drawSubLayers() {
        throw new UnsupportedOperationException();
    }

    public void applyMirror() {
        throw new UnsupportedOperationException();
    }

    public void resetMirror() {
        throw new UnsupportedOperationException();
    }

    public void applyPendingFilter() {
        throw new UnsupportedOperationException();
    }

    public int getSize() {
        throw new UnsupportedOperationException();
    }

    public void removeSubLayer(SubLayer layer) {
        throw new UnsupportedOperationException();
    }

    public void removeAllSubLayers() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
