/*
 * Converts a hex string to bytes, two characters per byte; an odd trailing character is dropped,
 * and a non-hex pair throws NumberFormatException.
 */
package com.dravevel.healthpassportpad.common;

public class BinStr {
    /**
     * 十六进制字符串转字节数组，如 "0301" -> {0x03, 0x01}
     */
    public static byte[] str2byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
