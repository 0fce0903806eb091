/*
 * Checked exception for bitmap decoding failures; it only passes its message and cause through to
 * Exception.
 */
package com.yh.album.basic.rpc;

public class BitmapDecodeException extends Exception {

    private static final long serialVersionUID = 4854482225687754615L;

    public BitmapDecodeException() {
        super();
    }

    public BitmapDecodeException(String detailMessage) {
        super(detailMessage);
    }

    public BitmapDecodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BitmapDecodeException(Throwable throwable) {
        super(throwable);
    }
}
