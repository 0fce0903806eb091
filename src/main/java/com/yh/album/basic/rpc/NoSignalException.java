/*
 * Checked exception for a missing signal; it only passes its message and cause through to
 * Exception.
 */
package com.yh.album.basic.rpc;

public class NoSignalException extends Exception {

	private static final long serialVersionUID = 4854482225687754615L;

	public NoSignalException() {
		super();
	}

	public NoSignalException(String detailMessage) {
		super(detailMessage);
	}

	public NoSignalException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoSignalException(Throwable throwable) {
		super(throwable);
	}
}
