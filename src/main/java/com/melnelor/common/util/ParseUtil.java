/*
 * Converts text into typed values. The array getters split a comma-separated string and parse each
 * trimmed item with the matching valueOf. They fall back to the caller's default when the text is
 * blank or any item fails to parse. parseValue converts one JSON value to a type named by its
 * primitive or wrapper class name, returning the value unchanged when it cannot.
 */
package com.melnelor.common.util;

import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * 解析工具类
 */
public class ParseUtil {
    public static Integer[] getIntegerArray(String text, Integer[] defaultValue) {
        return getArray(text, Integer::valueOf, Integer[]::new, defaultValue);
    }

    public static Long[] getLongArray(String text, Long[] defaultValue) {
        return getArray(text, Long::valueOf, Long[]::new, defaultValue);
    }

    public static Double[] getDoubleArray(String text, Double[] defaultValue) {
        return getArray(text, Double::valueOf, Double[]::new, defaultValue);
    }

    public static Float[] getFloatArray(String text, Float[] defaultValue) {
        return getArray(text, Float::valueOf, Float[]::new, defaultValue);
    }

    public static String[] getStringArray(String text, String[] defaultValue) {
        // String::valueOf never throws, so this returns the default only for blank text; empty
        // items stay as empty strings.
        return getArray(text, String::valueOf, String[]::new, defaultValue);
    }

    /**
     * 解析逗号分隔的文本，各项去除首尾空白；文本为空或某项无法解析时返回默认值
     */
    private static <T> T[] getArray(String text, Function<String, T> parser, IntFunction<T[]> creator, T[] defaultValue) {
        // Null, empty or whitespace-only text gives back the default itself.
        if (StringUtil.isBlank(text)) {
            return defaultValue;
        }
        // split drops trailing empty items, so "1,2," gives two items; "1,,2" keeps an empty
        // middle item, which fails number parsing and yields the default.
        String[] items = text.split(",");
        T[] result = creator.apply(items.length);
        try {
            for (int i = 0; i < items.length; i++) {
                // e.g. " 1, 2 " gives [1, 2], while "1,x" throws at x.
                result[i] = parser.apply(items[i].trim());
            }
        } catch (NumberFormatException e) {
            // All or nothing: a partly filled array is discarded.
            return defaultValue;
        }
        return result;
    }

    /**
     * 将JSON值转换为指定类型名称的值，无法转换时原样返回
     *
     * @param value    JSON值
     * @param typeName 类型名称，如int、java.lang.String
     * @return 转换结果
     */
    public static Object parseValue(Object value, String typeName) {
        if (value == null) {
            return null;
        }
        // Numbers and booleans are parsed from the trimmed text, while strings keep their
        // untrimmed form.
        String text = value.toString().trim();
        try {
            // typeName must not be null, because switching on a null String throws
            // NullPointerException.
            switch (typeName) {
                case "java.lang.String":
                    return value.toString();
                case "int":
                case "java.lang.Integer":
                    return Integer.valueOf(text);
                case "long":
                case "java.lang.Long":
                    return Long.valueOf(text);
                case "boolean":
                case "java.lang.Boolean":
                    // Boolean.valueOf never throws: anything other than true, ignoring case, gives
                    // false.
                    return Boolean.valueOf(text);
                case "double":
                case "java.lang.Double":
                    return Double.valueOf(text);
                default:
                    // Unlisted type names, such as float or short, return the value unchanged.
                    return value;
            }
        } catch (NumberFormatException e) {
            // Text a number type cannot parse, e.g. "1.5" for int, also returns the original
            // value.
            return value;
        }
    }
}
