/*
 * After the application starts, logs up to two URLs where the site can be reached. Each URL is
 * built from one of the first two network interfaces' first address, the port, the SSL flag and
 * the context path. The port comes from ServerUtil and falls back to the server.port property. The
 * default port for the chosen scheme is left out of the URL.
 */
package com.melnelor.common.configurations;

import com.melnelor.common.util.HardUtil;
import com.melnelor.common.util.LogUtil;
import com.melnelor.common.util.ServerUtil;

import java.net.NetworkInterface;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommandLineConfiguration implements CommandLineRunner {

    /**
     * 端口
     */
    @Value("${server.port}")
    String serverPort;

    /**
     * 应用上下文
     */
    @Value("${server.servlet.context-path}")
    String contextPath;

    /**
     * 是否启用https
     */
    @Value("${server.ssl.enabled:false}")
    String sslEnabled;


    @Override
    public void run(String... args) throws Exception {

        printSiteInfo();
    }

    private void printSiteInfo() {
        // 获取网络连接信息
        List<NetworkInterface> networkList = HardUtil.getNetworkInfo();
        Integer port = ServerUtil.getServerPort();
        // For example, if ServerUtil returns null and server.port is 8080, the port is 8080; a
        // non-numeric property throws NumberFormatException here.
        if (port == null && serverPort != null && serverPort.trim().length() > 0) {
            port = Integer.parseInt(serverPort);
        }

        for (int i = 0; i < 2; i++) {
            if (networkList.size() > i) {
                NetworkInterface network = networkList.get(i);
                StringBuilder sb = new StringBuilder();
                sb.append("://");
                // nextElement throws NoSuchElementException when an interface has no address.
                sb.append(network.getInetAddresses().nextElement().getHostAddress());

                if ("true".equals(sslEnabled)) {
                    sb.insert(0, "https");
                    if (!new Integer(443).equals(port)) {
                        sb.append(":");
                        sb.append(port);
                    }
                } else {
                    sb.insert(0, "http");
                    if (!new Integer(80).equals(port)) {
                        sb.append(":");
                        sb.append(port);
                    }
                }
                sb.append(contextPath);
                // 打印至控制台
                LogUtil.error(sb.toString());
            }
        }
    }
}
