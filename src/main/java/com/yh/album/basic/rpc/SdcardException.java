/*
 * Checked exception for storage card failures; it only passes its message and cause through to
 * Exception.
 */
package com.yh.album.basic.rpc;

public class SdcardException extends Exception {

	private static final long serialVersionUID = 4854482225687754615L;

	public SdcardException() {
		super();
	}

	public SdcardException(String detailMessage) {
		super(detailMessage);
	}

	public SdcardException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SdcardException(Throwable throwable) {
		super(throwable);
	}
}
