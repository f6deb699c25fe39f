/*
 * A static helper that throws a CustomException for the given ResultCode, so a call to it never
 * returns normally.
 */
package com.melnelor.common.exception;

import com.melnelor.common.response.ResultCode;

/**
 * 异常抛出
 * 
 */
public class ExceptionCast {
	/**
	 * 抛出异常
	 * @param resultCode
	 */
	public static void cast(ResultCode resultCode) {
		throw new CustomException(resultCode);
	}
}
