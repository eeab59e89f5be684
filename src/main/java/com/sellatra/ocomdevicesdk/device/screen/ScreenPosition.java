/*
 * Lists two-byte display addresses, high byte first, that the ScreenCommands page builders place
 * right after 0x82. For example, STANBY_POSITION_1100 {0x11, 0x00} makes a frame begin 5A A5 len
 * 82 11 00. Addresses step by 0x0100 within each page: standby 0x1100 to 0x1800, pay 0xA100 to
 * 0xA800 and menu 0x3000 to 0x3800. PAY_RESULT_IMAGE_* are not addresses but the two value bytes
 * pagePayResultImageCmd sends. PAY_RESULT_POSITION_6000 equals the address that method writes
 * directly.
 */
package com.sellatra.ocomdevicesdk.device.screen;

/**
 * Every array here is public and mutable, and callers share the same instances when passing a
 * position.
 */
public class ScreenPosition {

    // 摇标页面 交易金额数字坐标
    public static final byte[] STANBY_POSITION_1100 = new byte[]{(byte) 0x11, (byte) 0x00};
    // 摇标页面 输入金额数字坐标
    public static final byte[] STANBY_POSITION_1200 = new byte[]{(byte) 0x12, (byte) 0x00};
    // 摇标页面 中间文字坐标
    public static final byte[] STANBY_POSITION_1300 = new byte[]{(byte) 0x13, (byte) 0x00};
    // 摇标页面 底部文字坐标
    public static final byte[] STANBY_POSITION_1400 = new byte[]{(byte) 0x14, (byte) 0x00};
    // 摇标页面 机器编号坐标
    public static final byte[] STANBY_POSITION_1500 = new byte[]{(byte) 0x15, (byte) 0x00};
    // 摇标页面 历史交易记录坐标，一次五条
    public static final byte[] STANBY_POSITION_1600 = new byte[]{(byte) 0x16, (byte) 0x00};
    // 摇标页面 未使用
    public static final byte[] STANBY_POSITION_1700 = new byte[]{(byte) 0x17, (byte) 0x00};
    // 摇标页面 未使用
    public static final byte[] STANBY_POSITION_1800 = new byte[]{(byte) 0x18, (byte) 0x00};


    /**
     * 改价出码页面坐标
     */
    // 改价出码页面 交易金额数字坐标
    public static final byte[] PAY_POSITION_A100 = new byte[]{(byte) 0xA1, (byte) 0x00};
    // 改价出码页面 输入金额数字坐标
    public static final byte[] PAY_POSITION_A200 = new byte[]{(byte) 0xA2, (byte) 0x00};
    // 改价出码页面 中间文字坐标
    public static final byte[] PAY_POSITION_A300 = new byte[]{(byte) 0xA3, (byte) 0x00};
    // 改价出码页面 底部文字坐标 未使用
    public static final byte[] PAY_POSITION_A400 = new byte[]{(byte) 0xA4, (byte) 0x00};
    // 改价出码页面 机器编号坐标
    public static final byte[] PAY_POSITION_A500 = new byte[]{(byte) 0xA5, (byte) 0x00};
    // 改价出码页面 历史交易记录坐标，一次五条， 未使用
    public static final byte[] PAY_POSITION_A600 = new byte[]{(byte) 0xA6, (byte) 0x00};
    // 改价出码页面 未使用
    public static final byte[] PAY_POSITION_A700 = new byte[]{(byte) 0xA7, (byte) 0x00};
    // 改价出码页面 未使用
    public static final byte[] PAY_POSITION_A800 = new byte[]{(byte) 0xA8, (byte) 0x00};


    /**
     * 支付结果页面坐标
     */
    // 支付结果页面 二维码图片坐标
    public static final byte[] PAY_RESULT_POSITION_5200 = new byte[]{(byte) 0x52, (byte) 0x00};
    // 支付结果页面 二维码图片机构记录显示坐标
    public static final byte[] PAY_RESULT_POSITION_5300 = new byte[]{(byte) 0x53, (byte) 0x00};
    // 支付结果页面  支付金额坐标
    public static final byte[] PAY_RESULT_POSITION_5400 = new byte[]{(byte) 0x54, (byte) 0x00};
    // 支付结果小图标坐标
    public static final byte[] PAY_RESULT_POSITION_6000 = new byte[]{(byte) 0x60, (byte) 0x00};


    /**
     * 支付结果图标类型
     */
    // 支付失败
    public static final byte[] PAY_RESULT_IMAGE_FAIL = new byte[]{(byte) 0x00, (byte) 0x00};
    // 支付成功
    public static final byte[] PAY_RESULT_IMAGE_SUCCESS = new byte[]{(byte) 0x00, (byte) 0x01};
    // 支付超时
    public static final byte[] PAY_RESULT_IMAGE_TIMEOUT = new byte[]{(byte) 0x00, (byte) 0x02};

    /**
     * Menu页面信息显示，微信支付宝银联
     */
    // 微信
    public static final byte[] MENU_POSITION_3000 = new byte[]{(byte) 0x30, (byte) 0x00};
    // 支付宝
    public static final byte[] MENU_POSITION_3100 = new byte[]{(byte) 0x31, (byte) 0x00};
    // 银联
    public static final byte[] MENU_POSITION_3200 = new byte[]{(byte) 0x32, (byte) 0x00};
    /**
     * These continue the menu series in 0x0100 steps up to 0x3800; like the others they go to
     * pageMenuCmd, which reads only their two bytes.
     */
    public static final byte[] MENU_POSITION_3300 = new byte[]{(byte) 0x33, (byte) 0x00};
    public static final byte[] MENU_POSITION_3400 = new byte[]{(byte) 0x34, (byte) 0x00};
    public static final byte[] MENU_POSITION_3500 = new byte[]{(byte) 0x35, (byte) 0x00};
    public static final byte[] MENU_POSITION_3600 = new byte[]{(byte) 0x36, (byte) 0x00};
    public static final byte[] MENU_POSITION_3700 = new byte[]{(byte) 0x37, (byte) 0x00};
    public static final byte[] MENU_POSITION_3800 = new byte[]{(byte) 0x38, (byte) 0x00};


    /**
     * pageStandbyCmd pageMenuCmd pagePayCmd pagePayResultCmd 公用的位
     */
    // 公用 版本号坐标
    public static final byte[] COMMON_VERSION_CODE = new byte[]{(byte) 0x28, (byte) 0x00};
    // 公用 机器编号坐标
    public static final byte[] COMMON_MACHIN_NUMBER = new byte[]{(byte) 0x29, (byte) 0x00};

}
