/*
 * URL-encodes text in a named charset and turns the checked unsupported-charset error into a
 * RuntimeException.
 */
package com.melnelor.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 编码工具类
 */
public class CodeUtil {
    /**
     * URL编码
     */
    public static String urlEncode(String text, String charset) {
        try {
            // Form encoding: spaces become + and other reserved characters become %XX.
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
