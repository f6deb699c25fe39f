/*
 * A SimpleDateFormat built from a pattern, with no added behaviour; like its parent, it is not
 * thread-safe.
 */
package com.melnelor.common.util.format;

import java.text.SimpleDateFormat;

/**
 * 日期格式
 */
public class DateFmt extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    public DateFmt(String pattern) {
        super(pattern);
    }
}
