/*
 * Returns the text after the last dot of a name, e.g. a.tar.gz gives gz.
 */
package com.melnelor.common.util;

/**
 * 路径工具类
 */
public class PathUtil {
    /**
     * 获取不带点的文件扩展名，无扩展名时返回空字符串
     */
    public static String getFileExtWithoutDot(String name) {
        int index = name.lastIndexOf('.');
        // A name ending in a dot gives an empty string, as does one with no dot.
        return index < 0 ? "" : name.substring(index + 1);
    }
}
