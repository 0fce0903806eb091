/*
 * Holds one frame read back from the pad: its size, pixel buffer, a type code and a time in
 * microseconds, all set by the constructor as public fields.
 */
package com.lansosdk.box;

import java.nio.Buffer;

/** One frame read back from the DrawPad. */
public class OutFrameData {
    public int width;
    public int height;
    public Buffer buffer;
    public int type;
    public long ptsUs;

    public OutFrameData(int width, int height, Buffer buffer, int type, long ptsUs) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.type = type;
        this.ptsUs = ptsUs;
    }
}
