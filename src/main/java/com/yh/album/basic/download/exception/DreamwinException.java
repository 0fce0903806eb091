/*
 * Checked download exception that carries an ErrorCode and a message built by joining any number
 * of strings; getMessage returns that built text, not a message passed to the superclass.
 */
package com.yh.album.basic.download.exception;

public class DreamwinException extends Exception {
	private ErrorCode errorCode;
	private String    message;

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public DreamwinException(ErrorCode errorCode, String... messages) {
		super();
		this.errorCode = errorCode;

		if (messages != null && messages.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String msg : messages) {
				sb.append(msg).append("_");
			}
			// Each part gets a trailing underscore and spaces then become underscores, so ("bad",
			// "io err") gives "bad_io_err_"; with no parts the message stays null.
			this.message = sb.toString().replace(" ", "_");
		}
	}
}
