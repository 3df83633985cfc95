package org.braletor.connector.utils;

public class ByteUtils {

    /** 4 bytes, big-endian (the frame's length header) */
    public static int byteArrayToInt(byte[] b) {
        // Each byte is masked so its sign does not spread, e.g. {0,0,1,2} -> 258.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
