/*
 * Null-safe emptiness checks: empty means null or zero length, and blank also counts
 * whitespace-only text, so " " is blank but not empty.
 */
package com.melnelor.common.util;

/**
 * 字符串工具类
 */
public class StringUtil {
    /**
     * 是否为null或空字符串
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * 是否为null或仅含空白字符
     */
    public static boolean isBlank(String text) {
        // trim strips only characters up to U+0020, so other Unicode spaces do not count as blank.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
