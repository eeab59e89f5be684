/*
 * Turns screen text into the lowercase hex string of its GBK bytes, using HexUtils for the
 * byte-to-hex step.
 */
package com.sellatra.ocomdevicesdk.utils;

import java.nio.charset.Charset;

import utils.HexUtils;

/**
 * 屏幕文字编码工具
 */
public class HanUnicodeUtil {

    private static final String TAG = HanUnicodeUtil.class.getSimpleName();

    /**
     * 文字转为GBK编码的16进制串
     *
     * @param content 文字
     * @return GBK字节的16进制串
     */
    public static String enUnicode(String content) {
        // A null content throws here, before any hex conversion.
        return HexUtils.bytesToHexString(content.getBytes(Charset.forName("GBK")));
    }
}
