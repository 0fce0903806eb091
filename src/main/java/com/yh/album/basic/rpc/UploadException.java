package com.yh.album.basic.rpc;

/**
 * An upload failed; errorDesc says why, in words for the user.
 */
public class UploadException extends Exception {

	private static final long serialVersionUID = -6148113906393302155L;

	private String errorDesc;

	/**
	 * The text serves as both the exception message and errorDesc.
	 */
	public UploadException(String errorDesc) {
		super(errorDesc);
		this.errorDesc = errorDesc;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
