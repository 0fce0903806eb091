package com.lansosdk.box;

/** Vertex and texture coordinate buffers of a quad. */
public class GeometryBuffer {

    public GeometryBuffer(QuadCoords coords) {
        throw new UnsupportedOperationException();
    }
}
