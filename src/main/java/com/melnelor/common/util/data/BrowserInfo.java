/*
 * Wraps a User-Agent string and answers simple questions about it; a null agent is allowed.
 */
package com.melnelor.common.util.data;

/**
 * 浏览器信息
 */
public class BrowserInfo {
    private final String userAgent;

    public BrowserInfo(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * 没有User-Agent
     */
    public boolean isNull() {
        return userAgent == null;
    }

    /**
     * 是否IE浏览器
     */
    public boolean isIE() {
        // Case-sensitive substring test that accepts either marker.
        return userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"));
    }
}
