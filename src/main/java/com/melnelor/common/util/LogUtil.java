/*
 * Sends error messages and exceptions to one shared SLF4J logger named after this class.
 */
package com.melnelor.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具类
 */
public class LogUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtil.class);

    public static void error(String message) {
        LOGGER.error(message);
    }

    public static void error(Throwable e) {
        // Logs the exception's message together with its full stack trace.
        LOGGER.error(e.getMessage(), e);
    }
}
