/*
 * Base of the reply models; success is a primitive boolean, so it reads false when the reply omits
 * it, and errMessage then stays null.
 */
package com.lorririx.collectioninfo.model;

/**
 * 服务器的应答: 是否成功, 失败时的错误信息
 */
public class AppReponse {
	private boolean success;
	private String errMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
}
