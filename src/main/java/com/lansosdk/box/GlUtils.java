package com.lansosdk.box;

import java.io.InputStream;
import java.io.OutputStream;

/** Static GL, bitrate and stream helpers; an instance is an AAC encoder to a file. */
public class GlUtils {

    public static int alignSize(int size) {
        throw new UnsupportedOperationException();
    }

    public static int computeBitrate(int pixels, int bitrate) {
        throw new UnsupportedOperationException();
    }

    public static void setViewport(int width, int height) {
        throw new UnsupportedOperationException();
    }

    public static void makeEglCurrent() {
        throw new UnsupportedOperationException();
    }

    public static void sleep(int ms) {
        throw new UnsupportedOperationException();
    }

    public static void clearScreen() {
        throw new UnsupportedOperationException();
    }

    public static long copyStream(InputStream in, long offset, long length, OutputStream out) {
        throw new UnsupportedOperationException();
    }

    public static void setupGlState() {
        throw new UnsupportedOperationException();
    }

    public GlUtils() {
        throw new UnsupportedOperationException();
    }

    public boolean prepare(int sampleRate, int channels, int bitrate, String path) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
