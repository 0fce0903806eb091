package com.lansosdk.box;

/** A pending move of a layer: mode 0 moves it to index, mode 1 swaps it with otherLayer. */
public class LayerPositionChange {
    public int mode;
    public Layer layer;
    /**
     * Only read when mode is 0.
     */
    public int index;
    /**
     * Only set when mode is 1.
     */
    public Layer otherLayer;

    public LayerPositionChange(Layer layer, Layer otherLayer) {
        this.mode = 1;
        this.layer = layer;
        this.otherLayer = otherLayer;
    }

    public LayerPositionChange(Layer layer, int index) {
        this.mode = 0;
        this.layer = layer;
        this.index = index;
    }
}
