/*
 * Computes a reflected 8-bit CRC over the bytes of a hex string, bit by bit with polynomial 0x8C
 * and initial value 0, and returns it as two uppercase hex digits.
 */
package com.dravevel.healthpassportpad.common;

/**
 * 枕头指令的校验：CRC-8/MAXIM（多项式0x31反射为0x8C，初值0）
 */
public class CRC8 {
    /**
     * @param hex 十六进制字符串
     * @return 两位大写十六进制的校验值
     */
    public static String getCRC8(String hex) {
        int crc = 0;
        for (byte b : BinStr.str2byte(hex)) {
            // Masking with 0xFF stops negative bytes from sign-extending into the upper bits of
            // crc.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return String.format("%02X", crc);
    }
}
