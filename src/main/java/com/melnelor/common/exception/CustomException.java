/*
 * A runtime exception that carries a ResultCode for ExceptionCatch to turn into a response. The
 * no-argument constructor leaves that code null.
 */
package com.melnelor.common.exception;

import com.melnelor.common.response.ResultCode;

/**
 * 自定义异常类
 * 
 */
public class CustomException extends RuntimeException {
	private ResultCode resultCode;
	public CustomException() {}
	public CustomException(ResultCode resultCode) {
		this.resultCode = resultCode;
	}
	
	public ResultCode getResultCode() {
		return resultCode;
	}
	
}
