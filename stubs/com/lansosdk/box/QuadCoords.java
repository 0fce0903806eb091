package com.lansosdk.box;

/** The quad shapes a GeometryBuffer can hold. */
public enum QuadCoords {
    TEXTURE_QUAD,
    RECTANGLE,
    FULL_QUAD,
    VIDEO_QUAD
}
