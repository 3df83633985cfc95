package org.braletor.connector.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Packet = 4-byte big-endian head length, the UTF-8 head "type,uid,kind,pos", then the body.
 */
public class PackAgeUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] byteMerger(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // type is ignored: always 4 bytes big-endian, as ByteUtils.byteArrayToInt reads them
    public static byte[] intToByteArray(int type, int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    // type is ignored, see intToByteArray
    public static int byteArrayToInt(int type, byte[] b) {
        return ByteUtils.byteArrayToInt(b);
    }

    // a null uid or pos is written as "null"
    public static byte[] packHeadinfo(int type, String uid, String kind, String pos, byte[] body) {
        byte[] head = (type + "," + uid + "," + kind + "," + pos).getBytes(UTF8);
        // The header counts head bytes, not characters. For example, head "1,u,k,p" -> header
        // {0,0,0,7}.
        return byteMerger(byteMerger(intToByteArray(6, head.length), head), body);
    }

    /** {type, uid, kind, pos} */
    public static String[] getHeadinfo(byte[] data) {
        // Limit -1 keeps empty trailing fields. A comma inside a field gives extra entries.
        return new String(data, 4, ByteUtils.byteArrayToInt(data), UTF8).split(",", -1);
    }

    public static byte[] getBody(byte[] data) {
        // Everything after the head. An empty body gives an empty array.
        return Arrays.copyOfRange(data, 4 + ByteUtils.byteArrayToInt(data), data.length);
    }
}
