/*
 * Immutable reply envelope holding the success flag, code and message taken from a ResultCode,
 * plus a payload, serialised to JSON through fastjson.
 */
package com.melnelor.common.util.data;

import com.alibaba.fastjson.JSON;
import com.melnelor.common.response.ResultCode;
import com.melnelor.common.response.impl.CommonCode;

/**
 * 包装后的响应结果
 */
public class Result {
    private final boolean success;
    private final int code;
    private final String message;
    private final Object data;

    public Result(ResultCode resultCode, Object data) {
        this.success = resultCode.success();
        this.code = resultCode.code();
        this.message = resultCode.message();
        this.data = data;
    }

    /**
     * 成功结果
     */
    public static Result success(Object data) {
        // Wraps data with the SUCCESS code's flag, code and message.
        return new Result(CommonCode.SUCCESS, data);
    }

    public String toJson() {
        // fastjson serialises through the getters, giving success, code, message and data keys; by
        // default it leaves out a null data.
        return JSON.toJSONString(this);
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

    public Object getData() {
        return data;
    }
}
