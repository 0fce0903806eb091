package com.lansosdk.box;

/** How a layer is scaled into the DrawPad. */
public enum LayerScaleType {
    SCALETYPE_MATCH_DRAWPAD,
    SCALETYPE_FULL_CROP
}
