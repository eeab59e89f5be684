/*
 * Serial device paths and baud rates for the screens, card reader, ID card module, keyboard, QR
 * scanner, M536BD and SC20 modules, read by the device classes when they open their ports.
 */
package com.sellatra.ocomdevicesdk;

public class Constant {
    /**
     * The front and back screen names and rates are not final, so they can be reassigned at
     * runtime; the others are fixed.
     */
    public static String SERIAL_PORT_FRONT_SCREEN_NAME = "/dev/ttysWK0";//设备串口名称
    public static int SERIAL_PORT_FRONT_SCREEN_BAUDRATE = 9600;//串口波特率

    public static String SERIAL_PORT_BACK_SCREEN_NAME = "/dev/ttyHSL0";//设备串口名称
    public static int SERIAL_PORT_BACK_SCREEN_BAUDRATE = 9600;//串口波特率

    /**
     * Shares /dev/ttyHSL0 with the back screen and the SC20 screen, and the card reader port
     * /dev/ttysWK1 is also the M536BD port.
     */
    public static final String SERIAL_PORT_IDCARD_NAME = "/dev/ttyHSL0";//身份证模块串口名称
    public static final int SERIAL_PORT_IDCARD_BAUDRATE = 9600;//身份证模块串口波特率
    public static final String SERIAL_PORT_NAME_KEYBROAD = "/dev/ttysWK2";//键盘串口名称
    public static final int SERIAL_PORT_KEYBROAD = 9600;//键盘串口波特率
    public static final String SERIAL_PORT_NAME_CARDCODE_SCAN = "/dev/ttysWK1";//刷卡器扫码模块串口名称
    public static final int SERIAL_PORT_CARDCODE_SCAN = 57600;//刷卡器波特率
    public static final String SERIAL_PORT_NAME_QRCODE_SCAN = "/dev/ttysWK3";//二维码模块串口名称
    public static final int SERIAL_PORT_QRCODE_SCAN = 9600;//二维码串口波特率
    public static final int HIGH_SPEED_DOWNLOAD_BODULRATE = 115200;//高速下载波特率

    public static final String SERIAL_PORT_NAME_M536BD = "/dev/ttysWK1";//M536BD串口名称
    public static final int SERIAL_PORT_M536BD = 19200;//M536BD

    public static String SC_20_SCREEN_SERIAL_NAME = "/dev/ttyHSL0";//安卓屏
    public static final String SC_20_CARDREADER_SERIAL_NAME = "/dev/ttyHSL1";//安卓模块

    public final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; //广播标记
}
