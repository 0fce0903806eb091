package com.lansosdk.box;

/** What the current GL context supports. */
public class GlCapability {

    public static boolean supportsPixelBuffer() {
        throw new UnsupportedOperationException();
    }
}
