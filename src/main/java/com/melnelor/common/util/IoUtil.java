/*
 * Provides small stream helpers: reading a stream fully as UTF-8 text, writing text as UTF-8 and
 * flushing, and closing a resource while discarding any IOException. The read and write helpers
 * leave the stream open, so closing it stays with the caller.
 */
package com.melnelor.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 输入输出工具类
 */
public class IoUtil {
    /**
     * 以UTF-8读取全部文本
     */
    public static String readText(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until the end of the stream, so it blocks until the source ends.
        inputStream.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * 以UTF-8写入文本
     */
    public static void writeText(String text, OutputStream outputStream) throws IOException {
        outputStream.write(text.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * 关闭，忽略异常
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
