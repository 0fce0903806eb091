package com.yh.album.basic.rpc;

/**
 * The server answered with an error; errorDesc is the server's description of it.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 3270960911580233126L;

	/**
	 * -1 is only the initial value; the constructor always sets the status.
	 */
	private int statusCode = -1;
	private String errorDesc;

	public ApiException(int statusCode, String errorDesc) {
		super(errorDesc);
		// fetch passes the HTTP status of the answer.
		this.statusCode = statusCode;
		this.errorDesc = errorDesc;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
