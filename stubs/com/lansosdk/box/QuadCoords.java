// Stand-in for the SDK's GPU renderer: the quad shapes a GeometryBuffer can hold.
package com.lansosdk.box;

/** The quad shapes a GeometryBuffer can hold. */
public enum QuadCoords {
    TEXTURE_QUAD,
    RECTANGLE,
    FULL_QUAD,
    VIDEO_QUAD
}
