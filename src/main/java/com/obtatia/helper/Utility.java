package com.obtatia.helper;

import java.net.NetworkInterface;
import java.net.SocketException;

public class Utility {

    /**
     * The MAC address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the interface is
     * absent or has none (Volley refuses null parameter values).
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                if (text.length() > 0) {
                    text.append(':');
                }
                text.append(String.format("%02X", b));
            }
            return text.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }
}
