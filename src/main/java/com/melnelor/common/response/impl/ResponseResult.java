/*
 * Represents the immutable outcome of an operation, built from a ResultCode. The success flag,
 * code and message are copied from the ResultCode at construction. An exception message and stack
 * trace can also be attached for error replies. Values are exposed only through getters.
 */
package com.melnelor.common.response.impl;

import com.melnelor.common.response.ResultCode;

/**
 * 响应结果
 */
public class ResponseResult {
    //操作是否成功
    private final boolean success;
    //操作代码
    private final int code;
    //提示信息
    private final String message;
    //异常信息
    private String exceptionMessage;
    //异常堆栈
    private StackTraceElement[] stackTrace;

    public ResponseResult(ResultCode resultCode) {
        this.success = resultCode.success();
        this.code = resultCode.code();
        this.message = resultCode.message();
    }

    /**
     * For failures: the fields come from resultCode plus the exception details, which stay null
     * with the one-argument constructor.
     */
    public ResponseResult(ResultCode resultCode, String exceptionMessage, StackTraceElement[] stackTrace) {
        this(resultCode);
        this.exceptionMessage = exceptionMessage;
        this.stackTrace = stackTrace;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
