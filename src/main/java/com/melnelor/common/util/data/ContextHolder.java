/*
 * Holds a mutable context path and server scheme, host and port, plus a flag recording that the
 * holder has been filled. The setters and the flag are independent of each other, so callers
 * decide when to call initialize.
 */
package com.melnelor.common.util.data;

/**
 * 全局上下文信息，由GlobalFilter根据首个请求初始化
 */
public class ContextHolder {
    private String contextPath;
    private String serverScheme;
    private String serverHost;
    /**
     * An int, so it reads 0 until set.
     */
    private int serverPort;
    private boolean initialized = false;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getServerScheme() {
        return serverScheme;
    }

    public void setServerScheme(String serverScheme) {
        this.serverScheme = serverScheme;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Only sets the flag; it does not check that any field was filled.
     */
    public void initialize() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
