/*
 * Wraps a User-Agent value in a BrowserInfo; null is accepted and reported by isNull.
 */
package com.melnelor.common.util;

import com.melnelor.common.util.data.BrowserInfo;

/**
 * 浏览器工具类
 */
public class BrowserUtil {
    /**
     * 根据User-Agent获取浏览器信息
     */
    public static BrowserInfo getBrowserInfoByUserAgent(String userAgent) {
        return new BrowserInfo(userAgent);
    }
}
