/*
 * Builds request frames for a contactless card reader and decodes its replies. It covers scanning
 * for a card number, M1 key verification and block read/write, and switching a CPU card to APDU
 * mode and sending APDUs. Every builder goes through creatCommonMessage, which adds a leading
 * length byte and a trailing XOR check byte around a command and its values. Reply parsers read
 * byte 0 as a length and byte 1 as a status, where 0x00 means success, and getContentData slices
 * out the data after them. The class keeps no state; range-checked builders return null on bad
 * input, and parsers return null or -1 for failed replies.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

import android.util.Log;

import java.util.Arrays;

import utils.HexUtils;

public class CardReaderMessageManager {

    private final static String TAG=CardReaderMessageManager.class.getSimpleName();


    /**
     * Command codes that creatCommonMessage writes at index 1 of a request; in replies, index 1
     * instead holds the status byte that isSuccess checks.
     */
    private static final byte COMMAND_SCAN_CARD = 0x20;
    private static final byte COMMAND_M1_VERIFY = 0x06;
    private static final byte COMMAND_M1_READ_CARD = 0x08;
    private static final byte COMMAND_M1_WRITE_CARD = 0x09;
    private static final byte COMMAND_CPU_SWITCH = 0x31;
    private static final byte COMMAND_CPU_OPERATION = 0x32;


    /**
     * 扫描感应卡
     */
    private static final byte SCAN_CARD_VALUE = 0x52;
    /**
     * M1验证密钥A
     */
    public static final byte M1_VERIFY_MOD_KEY_A = 0x60;
    /**
     * M1验证密钥B
     */
    public static final byte M1_VERIFY_MOD_KEY_B = 0x61;


    /**
     * Decodes the card number from a scan reply by taking four bytes, turning them into hex text
     * and reordering that text; returns null unless the reply succeeded and is exactly 9 bytes
     * long.
     */
    static String readScanCard2Number(byte[] content) {
        String cardNo = null;
        if (isSuccess(content)) {
            // Bytes 4 to 7 hold the number; any other reply length gives null even when the status
            // is success.
            if (content.length != 9) {
                return cardNo;
            }
            byte[] cardNoByte = new byte[4];
            cardNoByte[0] =  content[4];
            cardNoByte[1] =  content[5];
            cardNoByte[2] =  content[6];
            cardNoByte[3] =  content[7];
            String cardNoStr = HexUtils.bytesToHexString(cardNoByte);
            StringBuilder sb=new StringBuilder();
            String tempExchange=null;
            // The loop swaps each pair of characters and the final reverse flips the whole string,
            // so two-character groups come out in reverse order. For input ABCDEFGH the loop
            // builds BADCFEHG, and reversing gives GHEFCDAB.
            for (int i=0;i<cardNoStr.length();i++){
                if (i%2==0){
                    tempExchange=cardNoStr.substring(i,i+1);
                }else {
                    sb.append(cardNoStr.substring(i,i+1));
                    sb.append(tempExchange);
                    tempExchange=null;
                }
            }
            cardNo = sb.reverse().toString();
        }
        return cardNo;
    }

    /**
     * 检验检测结果, 执行 读M1卡  M1写卡 CPU切换,   CPU操作
     * @param content
     * @return true  执行成功       false 执行失败
     */
    static boolean checkResult(byte[] content) {
        return isSuccess(content);
    }

    /**
     * 判断指令状态
     *
     * @param content
     * @return
     */
    private static boolean isSuccess(byte[] content) {
        // Replies shorter than two bytes have no status byte and count as failures.
        if (content.length < 2) {
            return false;
        }
        return content[1] == 0x00;
    }


    /**
     * 获取返回数据长度  (不包含执行状态  1Bit  和  数据长度数据  1Bit)
     *
     * @param content
     * @return
     */
    private static int getContentDataLenth(byte[] content){
        // Parses byte 0 through its hex text as a base-16 count that includes the status byte, so
        // subtracting one leaves the data length; a count of 5 gives 4.
        return Integer.parseInt(HexUtils.toHexString(content[0]), 16) - 1;
    }

    /**
     * 获取返回数据内容
     *
     * @param content
     * @return
     */
    private static byte[] getContentData(byte[] content) {
        byte[] contentData = null;
        if (isSuccess(content)) {
            int contentDataLenth = getContentDataLenth(content);
            if (contentDataLenth > 0) {
                // Data starts after the length and status bytes, so a length of 4 copies indexes 2
                // to 5. If the count runs past the end, Arrays.copyOfRange pads with zero bytes. A
                // count of 1 or less gives null, as does a failed status.
                contentData = Arrays.copyOfRange(content, 2, contentDataLenth + 2);
            }
        }
        return contentData;
    }

    /**
     * 创建 : 扫描IC卡 - 获卡号信息报文
     * @return
     */
    static byte[] creatScanCard2Message() {
        // With the single value 0x52 the frame is {0x02, 0x20, 0x52, 0x72}, where the last byte is
        // 0x20 XOR 0x52.
        return creatCommonMessage(COMMAND_SCAN_CARD, SCAN_CARD_VALUE);
    }

    /**
     * 创建 : IC卡 M1命令 验证密钥
     * @param mode        {@link #M1_VERIFY_MOD_KEY_A},{@link #M1_VERIFY_MOD_KEY_B}
     * @param sectorCode  块号(-256~63)
     * @param password    密码
     * @return
     */
    static byte[] creatM1Verify(byte mode, int sectorCode, byte[] password) {
        // An out-of-range sector code returns null instead of a frame, so callers must check
        // before sending; inside the range the int is cast to one byte.
        if (!(sectorCode <= 63 && sectorCode >= -256)) {
            Log.e(TAG, "The scope of sectorCode must be -256 - 255");
            return null;
        }
        // Payload order is mode, sector byte, then the password bytes.
        byte[] sendData = new byte[password.length + 2];
        sendData[0] = mode;
        sendData[1] = (byte) sectorCode;
        System.arraycopy(password, 0, sendData, 2, password.length);
        return creatCommonMessage(COMMAND_M1_VERIFY, sendData);
    }

    /**
     * 创建 : IC卡 M1命令 读块
     * @param blockNumber 语句块号码
     * @return
     */
    static byte[] creatM1ReadCard(int blockNumber) {
        if (!(blockNumber <= 255 && blockNumber >= -256)) {
            Log.e(TAG, "The scope of blockNumber must be -256 - 255");
            return null;
        }
        // Block 4 gives the frame {0x02, 0x08, 0x04, 0x0C}.
        return creatCommonMessage(COMMAND_M1_READ_CARD, (byte) blockNumber);
    }

    /**
     * 创建 : IC卡 M1命令 写块
     * @param blockNumber 数据块号码
     * @param blockData   数据块数据
     * @return
     */
    static byte[] creatM1WriteCard(int blockNumber, byte[] blockData) {
        if (!(blockNumber <= 255 && blockNumber >= -256)) {
            Log.e(TAG, "The scope of blockNumber must be -256 - 255");
            return null;
        }
        // Payload is the block byte followed by the data; with 16 data bytes the length byte is 18
        // and the frame is 20 bytes long.
        byte[] sendData = new byte[blockData.length + 1];
        sendData[0] = (byte) blockNumber;
        System.arraycopy(blockData, 0, sendData, 1, blockData.length);
        return creatCommonMessage(COMMAND_M1_WRITE_CARD, sendData);
    }

    /**
     * 读取M1卡块数据
     * @param content
     * @return
     */
    static byte[] readM1BlockData(byte[] content){
        return getContentData(content);
    }

    /**
     * 创建 : IC卡 CPU切换到APDU 操作模式
     * @return
     */
    static byte[] creatCPUSwitch2APDU() {
        // With no values the frame is {0x01, 0x31, 0x31}: length 1, the command, and a check byte
        // equal to the command.
        return creatCommonMessage(COMMAND_CPU_SWITCH);
    }

    /**
     * 创建 : IC卡 CPU操作 发送APDU指令
     * @param apduLenth 所要发送的APDU指令长度
     * @param APDU 所要发送的APDU指令
     * @return
     */
    static byte[] creatCPUOperationAPDU(int apduLenth, byte[] APDU) {
        if (!(apduLenth <= 255 && apduLenth >= -256)) {
            Log.e(TAG, "The scope of blockNumber must be -256 - 255");
            return null;
        }
        byte[] sendData = new byte[APDU.length + 1];
        // The leading payload byte is apduLenth as passed, taken separately from APDU.length.
        sendData[0] = (byte) apduLenth;
        System.arraycopy(APDU, 0, sendData, 1, APDU.length);
        return creatCommonMessage(COMMAND_CPU_OPERATION, sendData);
    }

    /**
     * {@link #creatCPUSwitch2APDU()}之后，调用 {@link #checkResult(byte[])}
     * @return 响应APDU指令长度, 不包含 (执行状态  1Bit  和 响应APDU长度数据 1Bit)
     */
    static int readCPUAPDULenth(byte[] content){
        // Returns the first data byte, which holds the response APDU length, or -1 when the reply
        // failed or carried no data.
        byte[] contentData = getContentData(content);
        if (contentData!=null && contentData.length > 0){
            return Integer.parseInt(HexUtils.toHexString(contentData[0]), 16);
        }
        return -1;
    }

    /**
     *
     * @param contentData    调用{@link #getContentData(byte[])} 返回的数据
     * @return
     */
    static int readCPUAPDUHeadLenth(byte[] contentData){
        // Same read as readCPUAPDULenth, but on data that getContentData has already sliced.
        if (contentData!=null && contentData.length > 0){
            return Integer.parseInt(HexUtils.toHexString(contentData[0]), 16);
        }
        return -1;
    }

    /**
     * {@link #creatCPUSwitch2APDU()}之后，调用 {@link #checkResult(byte[])}
     * @return
     */
    static byte[] readCPUAPDUData(byte[] content){
        byte[] contentData = getContentData(content);
        if(contentData!=null && contentData.length > 0){
            // Drops the leading length byte. A reply holding only that byte gives an empty array;
            // a failed or data-less reply gives null.
            byte[] apduData = new byte[contentData.length - 1];
            if (contentData.length - 1 >= 0)
                System.arraycopy(contentData, 1, apduData, 0,contentData.length - 1);
            return apduData;
        }
        return null;
    }

    /**
     * IC读卡器指令
     * @param command  指令含义
     * @param values   指令值
     * @return         指令报文
     */
    private static byte[] creatCommonMessage(byte command, byte... values) {
        // Layout is [1 + value count][command][values...][XOR of command and all values]. The
        // length byte is left out of the XOR, and n values make a frame of n + 3 bytes.
        byte[] result = new byte[values.length + 3];
        result[0] = (byte) (1 + values.length);
        result[1] = command;
        byte xorContent = command;
        for (int i = 0; i < values.length; i++) {
            result[i + 2] = values[i];
            xorContent ^= values[i];
        }
        result[result.length - 1] = xorContent;
        return result;
    }


}
