/*
 * Checked exception for RPC failures with an optional status code. When its cause is an
 * IOException, it records a persistent HTTP-error flag in preferences.
 */
package com.yh.album.basic.rpc;

import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.PrefsUtils;

import java.io.IOException;

public class RpcException extends Exception {

	private static final long serialVersionUID = 5672654600892372211L;
	
	/**
	 * -1 unless set through the int constructor or setStatusCode.
	 */
	private int statusCode = -1;
	
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public RpcException() {
		super();
	}

	public RpcException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public RpcException(String detailMessage) {
		super(detailMessage);
	}

	public RpcException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		// The flag is only written while it is still unset. Constructors without a cause, or with
		// a cause that is not an IOException, never touch preferences.
		if ((throwable instanceof IOException) && !PrefsUtils.hasHttpError(GlobalApplication.getAppContext())){
			PrefsUtils.setHttpError(GlobalApplication.getAppContext(), true);
		}
	}

	public RpcException(Throwable throwable) {
		super(throwable);
		if ((throwable instanceof IOException) && !PrefsUtils.hasHttpError(GlobalApplication.getAppContext())){
			PrefsUtils.setHttpError(GlobalApplication.getAppContext(), true);
		}
	}


}
