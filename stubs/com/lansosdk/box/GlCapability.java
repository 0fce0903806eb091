// Stand-in for the SDK's GPU renderer: what the GL context supports. The stand-in PixelReader
// is always there, so pixel buffers are reported as supported.
package com.lansosdk.box;

/** What the current GL context supports. */
public class GlCapability {

    public static boolean supportsPixelBuffer() {
        return true;
    }
}
