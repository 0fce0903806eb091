// Stand-in for the SDK's GPU renderer: the per-render-thread shader setup shared by all layers.
// It keeps whether it is set up and the clear colour of the layer being built, and draws nothing.
package com.lansosdk.box;

/** Per-render-thread shader setup shared by all layers. */
public class LayerShader {

    private static boolean initialized;
    private static boolean building;
    private static final float[] clearColor = new float[4];

    public static void init() {
        initialized = true;
    }

    public static void release() {
        initialized = false;
        building = false;
    }

    public static void buildLayer(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
        building = true;
    }

    public static void destoryLayer() {
        building = false;
    }
}
