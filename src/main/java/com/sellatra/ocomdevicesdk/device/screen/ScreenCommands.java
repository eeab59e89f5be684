/*
 * Builds byte frames for a serial display. Each frame starts 0x5A 0xA5, then has a length byte
 * that counts every byte after it, then 0x82 with a two-byte address and the data;
 * check_screen_status uses 0x83 instead. Text goes through the private pageCmd pair: the String
 * overload encodes the text and the byte overload adds the header, address and a trailing 0x00.
 * The public page methods differ only in which ScreenPosition addresses callers pass, and fixed
 * frames are stored as ready arrays for a device to send.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import com.sellatra.ocomdevicesdk.utils.HanUnicodeUtil;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import utils.HexUtils;

/**
 * Holds only static builders and ready frames with no instance state; the public arrays are
 * shared, so writing into one changes it for every later send.
 */
public class ScreenCommands {

    // 矩阵点阵屏 下位机正在初始化
    public static final byte PAGE_INITING = (byte) 0x0;
    // 矩阵点阵屏 跳转到摇标页面
    public static final byte PAGE_STANDBY = (byte) 0x04;
    // 矩阵点阵屏 跳转到改价出码页面
    public static final byte PAGE_PAY = (byte) 0x05;
    // 矩阵点阵屏 跳转到出码成功收款结果页
    public static final byte PAGE_PAY_RESULT = (byte) 0x03;
    // 矩阵点阵屏 跳转到置灯出码模式选择页
    public static final byte PAGE_MENU = (byte) 0x02;

    // 清屏text
    public static final String _clearScreenStr = "                                        ";
    // 清屏hex
    public static final byte[] _clearScreenByte = new byte[]{0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
            0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
            0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20};


    /**
     * 页面跳转命令
     * page:
     * 0x00, 下位机正在初始化
     * 0x01, 下位机自检
     * 0x02, 置灯出码模式选择
     * 0x03, 出码成功收款结果页
     * 0x04, 2.9寸摇标待机页
     * 0x05, 横屏置灯改价出码页面
     */
    public static byte[] pageJumpCmd(byte page) {
        // Length 0x07 counts the seven bytes from 0x82 to page; the write goes to address 0x0084
        // and only the last byte varies, taking a PAGE_* value such as PAGE_PAY (0x05).
        return new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x07, (byte) 0x82, (byte) 0x00, (byte) 0x84, (byte) 0x5A, (byte) 0x01, (byte) 0x00, page};
    }

    /**
     * 以下是网络状态刷新命令
     */
    public static byte[] network_4g = {90, -91, 10, -126, 70, 0, 32, 32, 32, 32, 52, 71, 32};  //4G
    /**
     * Each network frame has length 10: 0x82, address 0x46 0x00 and seven text bytes padded on the
     * left with 0x20. All four write the same address, so the last one sent replaces the label.
     */
    public static byte[] network_wifi = {90, -91, 10, -126, 70, 0, 32, 32, 32, 87, 73, 70, 73};  //wifi
    public static byte[] network_cable = {90, -91, 10, -126, 70, 0, 32, 32, 32, 32, 69, 84, 72};  //有线
    /**
     * Seven 0x20 bytes at that address blank the label.
     */
    public static byte[] network_clear = {90, -91, 10, -126, 70, 0, 32, 32, 32, 32, 32, 32, 32};


    /**
     * 以下是普通命令
     */
    //机器编号刷新命令
    public static byte[] machinNoCmd(String machinNo) {
        // Writes to address 0x2900, shared by all pages; null text yields null instead of a frame.
        return pageCmd(ScreenPosition.COMMON_MACHIN_NUMBER, machinNo);
    }

    //版本号刷新命令
    public static byte[] versionCode(String versionCode) {
        // Same path as machinNoCmd, aimed at address 0x2800.
        return pageCmd(ScreenPosition.COMMON_VERSION_CODE, versionCode);
    }

    //时间
    public static byte[] dateCmd(@NotNull long timeMillis) {

        // Calendar.getInstance uses the default time zone, so the fields below are local time for
        // the given milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeMillis));

        // Keeps the last two digits of a four-digit year, e.g. 2024 gives "24" then 24; a year
        // below 1000 has too few digits and substring throws.
        byte[] year = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.YEAR)).substring(2, 4)));
        // Calendar.MONTH starts at 0 for January, so March is 2 and becomes 3.
        byte[] month = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.MONTH) + 1)));
        byte[] day = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
        byte[] hour = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))));
        byte[] minute = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.MINUTE))));
        byte[] sec = HexUtils.intToByteArray(Integer.valueOf(String.valueOf(calendar.get(Calendar.SECOND))));

        // Length 0x0A counts 0x82, address 0x00 0x10 and seven data bytes; element 3 of each
        // HexUtils array is the one byte per field, and a fixed 0x01 sits between day and hour.
        return new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x0A, (byte) 0x82, 0x00, 0x10,
                year[3], month[3], day[3], 0x01, hour[3], minute[3], sec[3]};
    }


    /**
     * 以下获取摇标页面命令, 坐标和文本（或历史交易记录）
     */
    public static byte[] pageStandbyCmd(@NotNull byte[] position, String content) {
        // Strings are encoded by pageCmd before framing.
        return pageCmd(position, content);
    }

    /**
     * Passes already-encoded bytes unchanged, so prepared data such as _clearScreenByte skips text
     * encoding.
     */
    public static byte[] pageStandbyCmd(@NotNull byte[] position, byte[] content) {
        return pageCmd(position, content);
    }

    // 摇标页面交易金额大小5A
    public static byte[] pageStanbyMoneyTextSize5ACmd = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05, (byte) 0x82, (byte) 0x14,
            (byte) 0x3A, (byte) 0x5A, (byte) 0x5A};

    // 摇标页面交易金额大小40
    public static byte[] pageStanbyMoneyTextSize40Cmd = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05, (byte) 0x82, (byte) 0x14,
            (byte) 0x3A, (byte) 0x40, (byte) 0x40};

    /**
     * 以下获取改价出码页面命令, 坐标和文本（或历史交易记录）
     */
    public static byte[] pagePayCmd(@NotNull byte[] position, String content) {
        // Same framing as pageStandbyCmd; only the address, normally a PAY_POSITION_* value,
        // differs.
        return pageCmd(position, content);
    }

    public static byte[] pagePayCmd(@NotNull byte[] position, byte[] content) {
        return pageCmd(position, content);
    }

    // 改价出码页面交易金额大小5A
    public static byte[] pagePaytMoneyTextSize5ACmd = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05, (byte) 0x82, (byte) 0xA3,
            (byte) 0x3A, (byte) 0x5A, (byte) 0x5A};

    // 改价出码页面交易金额大小40
    public static byte[] pagePayMoneyTextSize40Cmd = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05, (byte) 0x82, (byte) 0xA3,
            (byte) 0x3A, (byte) 0x40, (byte) 0x40};

    // 改价出码页面交易金额 文字颜色 黄色
    public static byte[] pagePayTextColorYelloCmd = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05,
            (byte) 0x82, (byte) 0xA5, (byte) 0x33, (byte) 0xFF, (byte) 0xE0};



    /**
     * 以下获取支付结果页面命令, 坐标和文本
     */
    public static byte[] pagePayResultCmd(@NotNull byte[] position, String content) {
        return pageCmd(position, content);
    }

    public static byte[] pagePayResultCmd(@NotNull byte[] position, byte[] content) {
        return pageCmd(position, content);
    }

    // 支付结果图标命令
    public static byte[] pagePayResultImageCmd(byte[] imageType) {
        // Length 0x05 covers 0x82, fixed address 0x60 0x00 and two value bytes; only imageType[0]
        // and [1] are read, e.g. PAY_RESULT_IMAGE_TIMEOUT ends the frame with 00 02.
        return new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x05, (byte) 0x82, (byte) 0x60, 0x00, imageType[0], imageType[1]};
    }


    /**
     * 以下获取 置灯改价支付模式选择 页面命令, 坐标和文本
     */
    public static byte[] pageMenuCmd(byte[] position, String content) {
        return pageCmd(position, content);
    }

    public static byte[] pageMenuCmd(byte[] position, byte[] content) {
        return pageCmd(position, content);

    }

    // 单页面自报
    private static byte[] pageCmd(byte[] position, String content) {
        if (content != null) {
            // 将字符串转为unicode编码的16进制串，再转为字节数组
            byte[] contentGBK = HexUtils.hexStringToBytes((
                    HanUnicodeUtil.enUnicode(content)
            ));
            // The byte overload frames the encoded bytes, so both overloads give the same layout.
            return pageCmd(position, contentGBK);
        }
        // Null text gives null, not an empty frame; callers must check before sending.
        return null;
    }

    // 单页面自报
    private static byte[] pageCmd(byte[] position, byte[] content) {
        if (content != null) {

            // 长度字节: 0x82 + 2字节地址 + 内容 + 结尾0x00
            int lenth = content.length + 4;
            // Only position[0] and position[1] are read, high byte first. The length travels in
            // one byte, so content.length + 4 has to fit in it. Example: 4 content bytes at
            // {0x11,0x00} give the header 5A A5 08 82 11 00.
            byte[] tempCmd = new byte[]{(byte) 0x5A, (byte) 0xA5, HexUtils.intToByteArray(lenth)[3], (byte) 0x82, position[0], position[1]};
            // Six header bytes, the content and one terminator: 4 content bytes make an 11-byte
            // frame whose last 8 bytes match length 8.
            byte[] resultCmd = new byte[content.length + tempCmd.length + 1];

            System.arraycopy(tempCmd, 0, resultCmd, 0, tempCmd.length);
            // Content starts at index 6, right after the address.
            System.arraycopy(content, 0, resultCmd, tempCmd.length, content.length);
            // The final slot holds the 0x00 terminator that the length already counts.
            System.arraycopy(new byte[]{0x00}, 0, resultCmd, resultCmd.length - 1, 1);

            return resultCmd;
        }
        return null;
    }


    /**
     * offlineCmd
     * 离线状态
     * 批量设置变量（指令将多个DGUS变量的显示文字或是数值同时修改）
     */
    public static byte[] offlineCmd = {90, -91, 69, -126, 16, 0, 0, 4, 0, 7, 0, -24, 0, 18, 0, -20, 0, 21, -8, 0, 0, -18, 0, 15, 0, -14,
            0, 21, -8, 0, 0, -12, 0, 12, 0, -8, 0, 21, -8, 0, 0, -6, 0, 9, 0, -2, 0, 21, -8, 0, 1, 0, 0, 6, 1, 4, 0, 21, -8, 0, 1, 6, 0, 3,
            1, 10, 0, 21, -8, 0, -1, 0};

    /**
     * 在线状态
     * 批量设置变量（指令将多个DGUS变量的显示文字或是数值同时修改）
     */
    public static byte[] onlineCmd = {90, -91, 69, -126, 16, 0, 0, 4, 0, 7, 0, -24, 0, 18, 0, -20, 0, 21, -1, -1, 0, -18,
            0, 15, 0, -14, 0, 21, -1, -1, 0, -12, 0, 12, 0, -8, 0, 21, -1, -1, 0, -6, 0, 9, 0, -2, 0, 21, -1, -1, 1, 0, 0, 6, 1, 4,
            0, 21, -1, -1, 1, 6, 0, 3, 1, 10, 0, 21, -1, -1, -1, 0};


    //横屏
    public static byte[] offlineCmd_horizontal = {90, -91, 69, -126, 16, 0, 0, 4, 0, 7, 1, -70, 0, 18, 1, (byte) 0xBE, 0, 21, -8, 0, 1, -64,
            0, 15, 1, -60, 0, 21, -8, 0, 1, -58, 0, 12, 1, (byte) 0xCA, 0, 21, -8, 0, 1, -52, 0, 9, 1, (byte) 0xD0, 0, 21, -8, 0, 1, -46, 0, 6, 1, (byte) 0xD6, 0, 21, -8, 0, 1, -40, 0, 3, 1, -36, 0, 21, -8, 0, -1, 0};

    /**
     * Writes from address 0x1000, and length 69 counts every byte after it, so edits must keep
     * that count. It matches offlineCmd_horizontal except that each pair after 0, 21 is 0xFF, 0xFF
     * where offline has -8, 0.
     */
    public static byte[] onlineCmd_horizontal = {90, -91, 69, -126, 16, 0, 0, 4, 0, 7, 1, -70, 0, 18, 1, (byte) 0xBE, 0, 21, (byte) 0xFF, (byte) 0xFF, 1, -64,
            0, 15, 1, -60, 0, 21, (byte) 0xFF, (byte) 0xFF, 1, -58, 0, 12, 1, (byte) 0xCA, 0, 21, (byte) 0xFF, (byte) 0xFF, 1, -52, 0, 9, 1, (byte) 0xD0, 0, 21, (byte) 0xFF, (byte) 0xFF, 1, -46, 0, 6, 1, (byte) 0xD6, 0, 21, (byte) 0xFF, (byte) 0xFF, 1, -40, 0, 3, 1, -36, 0, 21, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};


    //查询DGUS版本号命令
    public static byte[] check_screen_status = {90, -91, 4, -125, 0, 20, 1};

}
