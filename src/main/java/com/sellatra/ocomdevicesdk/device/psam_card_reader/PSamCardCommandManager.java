/*
 * Builds command frames for the PSAM card reader and picks apart its replies. An outgoing frame is
 * AA 66, then a two-byte length word, a command byte, the data with a 0x00 inserted after every
 * 0xAA, and a one-byte checksum. The reply accessors assume the same layout: the command byte at
 * index 4, and the data from index 5 up to the last byte. PSamCardReaderDevice uses the builders
 * when sending and getResultCmdword and getResultData when a reply arrives.
 */
package com.sellatra.ocomdevicesdk.device.psam_card_reader;

import android.util.Log;

import java.nio.ByteBuffer;

import utils.HexUtils;

/**
 * @description PSAM卡读卡器命令管理类
 */
public class PSamCardCommandManager {

    private static final byte[] HEAD_WORD = { (byte) 0xAA, (byte) 0x66 };

    /**
     * 命令字
     */
    protected static final byte CMD_WORD_RESET_PPS = 0x37;

    protected static final byte CMD_WORD_APDU = 0x38;

    protected static final byte CMD_WORD_WORKCLOCK = 0x36;

    protected static final byte CMD_WORD_BAUDRATE = 0x15;

    /**
     * 返回错误命令字
     */
    protected static final byte ERROR_WORD_RESET_PPS = (byte) 0xC8;

    protected static final byte ERROR_WORD_APDU = (byte) 0xC7;

    protected static final byte ERROR_WORD_WORKCLOCK = (byte) 0xC9;

    protected static final byte ERROR_WORD_BAUDRATE = (byte) 0xEA;

    protected static final byte ERROR_WORD_COMMON = (byte) 0xFF;


    /**
     * 创建复位命令
     *
     * @param reset_mode 复位模式
     * @return
     */
    public static byte[] creatResetCmd(byte[] reset_mode) {
        return creatCommonCommand(HEAD_WORD, CMD_WORD_RESET_PPS, reset_mode);
    }

    /**
     * 发送 APDU 命令
     * @param sam_number
     * @param apdu
     * @return
     */
    public static byte[] creatSendAPDUCmd(byte[] sam_number, byte[] apdu) {
        // The buffer has room for only one byte ahead of apdu, so sam_number must be a single
        // byte. A longer array makes ByteBuffer.put throw BufferOverflowException.
        ByteBuffer bf = ByteBuffer.allocate(apdu.length +1);
        bf.put(sam_number);
        bf.put(apdu);
        return creatCommonCommand(HEAD_WORD, CMD_WORD_APDU,bf.array());
    }

    public static byte[] creatSendPPSCmd(byte[] pps_mode, byte[] pps_setting) {
        ByteBuffer bf = ByteBuffer.allocate(pps_mode.length + pps_setting.length);
        bf.put(pps_mode);
        bf.put(pps_setting);
        return creatCommonCommand(HEAD_WORD, CMD_WORD_RESET_PPS,bf.array());
    }

    public static byte[] creatSetSamCardWorkClockCmd(byte[] clock_setting) {
        return creatCommonCommand(HEAD_WORD, CMD_WORD_WORKCLOCK, clock_setting);
    }

    public static byte[] creatBaudrateSettingCmd(byte[] baudrate_setting) {
        return creatCommonCommand(HEAD_WORD, CMD_WORD_BAUDRATE, baudrate_setting);
    }

    /**
     * 通用命令创建方法
     *
     * @param headWord 帧头
     * @param cmdWord 命令字
     * @param data 数据段
     * @return
     */
    private static byte[] creatCommonCommand(byte[] headWord, byte cmdWord, byte[] data) {
        Log.e("psamTest","data = " + HexUtils.bytesToHexString(data));
        byte[] finalData = repeatProcess(data);
        Log.e("psamTest","finalData = " + HexUtils.bytesToHexString(finalData));
        // The length counts the data before stuffing, plus 3. For example, a two-byte reset mode
        // gives 5 even if one of its bytes is 0xAA.
        byte[] lenthWord = HexUtils.intToHex16Byte(data.length + 3);
        Log.e("psamTest","lenthWord = " + HexUtils.bytesToHexString(lenthWord));

        // The size is 2 head bytes, 2 length bytes, 1 command byte, the stuffed data and 1
        // checksum byte, which adds up to 6 plus finalData.length. The checksum slot stays zero
        // until the final put.
        ByteBuffer bf = ByteBuffer.allocate(6 + finalData.length);
        bf.put(headWord);
        bf.put(lenthWord);
        bf.put(cmdWord);
        bf.put(finalData);

        int CUM_SUM_INT = 0;
        byte[] tempCmd = bf.array();
        byte cumSumWord;
        Log.e("psamTest","开始计算...");
        // The sum starts at index 2, so the head is left out. The still-zero checksum slot adds
        // nothing. Java bytes are signed, so a 0xAA byte adds -86.
        for (int i = 2; i < tempCmd.length; i++) {
            CUM_SUM_INT += tempCmd[i];
            Log.e("psamTest","CUM_SUM_INT = " + CUM_SUM_INT);
        }
        Log.e("psamTest","计算结束！  CUM_SUM_INT = " + CUM_SUM_INT);
        // The checksum is element 3 of the array HexUtils.intToByteArray returns for the running
        // sum.
        cumSumWord = HexUtils.intToByteArray(CUM_SUM_INT)[3];
        bf.put(cumSumWord);
        return bf.array();
    }

    /**
     * 重复字节数据处理 遇见 0xAA 则重复填加 0x00
     * @param data
     * @return
     */
    private static byte[] repeatProcess(byte[] data) {
        // The first pass sizes the output with one extra byte per 0xAA. For example, {01, AA, 02}
        // counts 4 and becomes {01, AA, 00, 02}.
        int count = data.length;
        for (byte temp:data) {
            if (temp == (byte) 0xAA) count++;
        }
        ByteBuffer bf = ByteBuffer.allocate(count);
        for (byte temp:data) {
            if (temp == (byte) 0xAA) {
                bf.put(new byte[]{temp, 0x00});
            } else {
                bf.put(temp);
            }
        }
        return bf.array();
    }

    /**
     * 获取返回数据内 命令字
     *
     * @param data
     * @return
     */
    protected static byte getResultCmdword(byte[] data) {
        // The reply must be at least 5 bytes long, or this index throws
        // ArrayIndexOutOfBoundsException.
        return data[4];
    }

    /**
     * 获取返回数据中命令字之后、校验字之前的数据段
     *
     * @param data 返回原数据
     * @return 数据段，长度值为 3 时返回 null
     */
    protected static byte[] getResultData(byte[] data) {

        int resultLenth = getResultLenthWord(data);

        // A length word of 3 means the frame has no data, so callers get null instead of an empty
        // array.
        if (resultLenth == 0x03) {
            return null;
        }

        // This copies everything between the command byte and the last byte, as received. For
        // example, a 9-byte reply yields indices 5 to 7, three bytes.
        byte[] tempData = new byte[data.length - 6];
        System.arraycopy(data, 5, tempData, 0, tempData.length);
        return tempData;
    }

    /**
     * 获取返回数据 内 长度值
     *
     * @param data
     * @return
     */
    private static int getResultLenthWord(byte[] data) {
        // Bytes 2 and 3 become the two low positions of a four-byte array passed to
        // HexUtils.byteArrayToInt.
        byte[] lenthByte = new byte[] { 0x00, 0x00, data[2], data[3] };
        return HexUtils.byteArrayToInt(lenthByte);
    }

}
