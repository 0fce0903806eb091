package com.lansosdk.box;

/** Per-render-thread shader setup shared by all layers. */
public class LayerShader {

    public static void init() {
        throw new UnsupportedOperationException();
    }

    public static void release() {
        throw new UnsupportedOperationException();
    }

    public static void buildLayer(float red, float green, float blue, float alpha) {
        throw new UnsupportedOperationException();
    }

    public static void destoryLayer() {
        throw new UnsupportedOperationException();
    }
}
