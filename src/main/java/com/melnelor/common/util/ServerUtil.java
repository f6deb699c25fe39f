/*
 * Reads the embedded web server's port from the context that BeanUtil holds. It returns null when
 * that context is not a web server context, has no server yet or reports a port that is not
 * positive.
 */
package com.melnelor.common.util;

import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.WebServer;

/**
 * 服务器工具类
 */
public class ServerUtil {
    /**
     * 获取运行中Web服务器的端口，未知时返回null
     */
    public static Integer getServerPort() {
        if (BeanUtil.applicationContext instanceof WebServerApplicationContext) {
            WebServer webServer = ((WebServerApplicationContext) BeanUtil.applicationContext).getWebServer();
            // getPort can report -1 before the server is bound, which counts as unknown here.
            if (webServer != null && webServer.getPort() > 0) {
                return webServer.getPort();
            }
        }
        return null;
    }
}
