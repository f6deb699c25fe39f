/*
 * Shared constants marking a successful outcome and its numeric code.
 */
package com.melnelor.common.response;

/**
 * 接口也可以定义常量
 */
public interface Response {
    boolean SUCCESS = true;
    int SUCCESS_CODE = 10000;
}
