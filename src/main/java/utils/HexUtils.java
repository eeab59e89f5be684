/*
 * Converts between byte arrays, hex strings and big-endian int encodings with static, stateless
 * methods; bytesToHexString builds its result from toHexString one byte at a time.
 */
package utils;

import java.util.Arrays;

/**
 * 16进制与字节数组转换工具
 */
public class HexUtils {

    private static final String TAG = HexUtils.class.getSimpleName();

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转16进制字符串(小写，无分隔符)
     *
     * @param bytes 字节数组
     * @return 16进制字符串，bytes为null时返回null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each byte becomes exactly two characters, so the builder is sized to its final length.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHexString(b));
        }
        return sb.toString();
    }

    /**
     * 单个字节转两位16进制字符串(无符号)
     */
    public static String toHexString(byte b) {
        // Masking keeps the index in 0..15 despite sign extension: for (byte) 0xA5, which is -91,
        // (b >> 4) & 0x0F is 10 and b & 0x0F is 5, giving "a5".
        return new String(new char[]{HEX_CHARS[(b >> 4) & 0x0F], HEX_CHARS[b & 0x0F]});
    }

    /**
     * 16进制字符串转字节数组(大小写均可)
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // An odd length drops the last character, so "abc" yields the single byte 0xab.
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Values above 127 wrap to negative bytes, so "ff" becomes -1; a non-hex pair makes
            // parseInt throw NumberFormatException.
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * int转4字节数组(大端，[3]为低字节)
     */
    public static byte[] intToByteArray(int value) {
        // Each cast keeps the low 8 bits of the shifted value, so 0x01020304 gives {1, 2, 3, 4}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 4字节数组(大端)转int
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Inverse of intToByteArray; & 0xFF stops negative bytes from sign-extending into higher
        // bits, and an array shorter than 4 throws ArrayIndexOutOfBoundsException.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * int转2字节数组(大端)
     */
    public static byte[] intToHex16Byte(int value) {
        // Only the low 16 bits survive, so 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 判断两个字节数组内容是否相同，任一为null时返回false
     */
    public static boolean isByteEqual(byte[] first, byte[] second) {
        // Unlike Arrays.equals, two null arrays also count as different.
        if (first == null || second == null) {
            return false;
        }
        return Arrays.equals(first, second);
    }
}
