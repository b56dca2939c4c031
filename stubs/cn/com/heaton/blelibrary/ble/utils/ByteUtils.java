// Stand-in: a small working replacement for the heaton BLE library's byte helpers,
// written from this project's callers (BleUtil, VideoActivity); only the members they use.
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {
    /** Bytes as upper-case hex, two digits each; callers lower-case it where they match. */
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /** "6e01" gives {0x6E, 0x01}. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
