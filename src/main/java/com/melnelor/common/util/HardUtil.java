/*
 * Lists this host's usable network interfaces, meaning those that are up, are not loopback and
 * hold at least one address.
 */
package com.melnelor.common.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 硬件工具类
 */
public class HardUtil {
    /**
     * 获取已启用、非回环且有地址的网络接口
     */
    public static List<NetworkInterface> getNetworkInfo() {
        List<NetworkInterface> list = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements()) {
                    list.add(network);
                }
            }
        } catch (SocketException e) {
            // On failure the error is logged and the interfaces collected so far are returned,
            // possibly none.
            LogUtil.error(e);
        }
        return list;
    }
}
