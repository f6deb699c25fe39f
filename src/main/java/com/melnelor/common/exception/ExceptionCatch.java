/*
 * Turns exceptions escaping controllers into ResponseResult bodies. A CustomException is answered
 * with its own result code. Any other Exception is looked up by class in EXCEPTIONS:
 * request-parsing, media-type and method errors map to INVALID_PARAMS, and everything else maps to
 * SERVER_ERROR. Both of these paths include the message and stack trace in the result.
 */
package com.melnelor.common.exception;

import com.melnelor.common.response.ResultCode;
import com.melnelor.common.response.impl.CommonCode;
import com.melnelor.common.response.impl.ResponseResult;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 异常捕获
 * 
 */
@RestControllerAdvice
public class ExceptionCatch {
	
	private final Logger LOGGER = LoggerFactory.getLogger(ExceptionCatch.class);
	private static Map<Class<? extends Throwable>, ResultCode> EXCEPTIONS = new HashMap<>();
	static {
		//定义了一些异常映射信息，在此初始化
		EXCEPTIONS.put(HttpMessageNotReadableException.class, CommonCode.INVALID_PARAMS);
		EXCEPTIONS.put(HttpMediaTypeNotSupportedException.class, CommonCode.INVALID_PARAMS);
		EXCEPTIONS.put(HttpRequestMethodNotSupportedException.class, CommonCode.INVALID_PARAMS);
	}

	/**
	 * 捕获自定义异常
	 * @param e
	 * @return
	 */
	@ExceptionHandler(CustomException.class)
	public ResponseResult customException(CustomException e) {
		// Spring picks the most specific handler, so CustomException arrives here and not at the
		// generic handler below.
		LOGGER.error("操作失败: {}", e.getStackTrace());
		// The result code is null when the exception came from the no-argument constructor.
		return new ResponseResult(e.getResultCode());
	}

	/**
	 * 捕获异常
	 * @param e
	 * @return
	 */
	@ExceptionHandler(Exception.class)
	public ResponseResult exception(Exception e) {
		LOGGER.error("操作失败: {}", e);
		if (EXCEPTIONS == null) {
			EXCEPTIONS = new HashMap<>();
		}
		// The lookup is by exact class, so a subclass of a mapped exception is not found and falls
		// through to SERVER_ERROR.
		ResultCode resultCode = EXCEPTIONS.get(e.getClass());
		if (resultCode!=null) {
			return new ResponseResult(resultCode, e.getMessage(), e.getStackTrace());
		} else {
			return new ResponseResult(CommonCode.SERVER_ERROR, e.getMessage(), e.getStackTrace());
		}
	}

}
