/*
 * Contract for an operation outcome: a success flag, a numeric code and a message.
 */
package com.melnelor.common.response;

public interface ResultCode {
    //操作是否成功
    boolean success();
    //操作代码
    int code();
    //提示信息
    String message();
}
