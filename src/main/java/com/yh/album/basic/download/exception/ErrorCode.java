/*
 * Fixed set of download failure kinds, each tied to a negative integer that Value() returns.
 */
package com.yh.album.basic.download.exception;

public enum ErrorCode {
    NETWORK_ERROR(-10),
    PROCESS_FAIL(-11),
    INVALID_REQUEST(-12),
    STATE_ERROR(-13),
    IO_ERROR(-14);


    private int code;

    ErrorCode(int c) {
        this.code = c;
    }

    public int Value() {
        return code;
    }

}
