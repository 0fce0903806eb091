// Stand-in for the SDK's GPU renderer: the vertex and texture coordinate buffers of a quad. It
// keeps which quad it holds.
package com.lansosdk.box;

/** Vertex and texture coordinate buffers of a quad. */
public class GeometryBuffer {

    private final QuadCoords coords;

    public GeometryBuffer(QuadCoords coords) {
        this.coords = coords;
    }
}
