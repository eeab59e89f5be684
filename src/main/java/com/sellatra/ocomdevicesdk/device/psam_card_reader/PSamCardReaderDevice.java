/*
 * Drives the PSAM card reader over a serial port as a singleton built on Device. Each command
 * method checks its arguments for null, records the command type in nowType, and sends a frame
 * built by PSamCardCommandManager. When a reply comes in, onDataReceived combines its command byte
 * with nowType to choose which OnPSamCardListener callback to call. Only the latest command type
 * is kept, so a reply is always read as belonging to the most recent command. setListener and
 * initSerialPort are expected before any command.
 */
package com.sellatra.ocomdevicesdk.device.psam_card_reader;

import android.annotation.SuppressLint;

import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.serial.Device;
import com.sellatra.ocomdevicesdk.utils.LogHelper;

/**
 * @description PSAM卡读卡器Android端控制类
 */
public class PSamCardReaderDevice extends Device<PSamCardReaderDevice> {

    private static final String TAG = PSamCardReaderDevice.class.getSimpleName();

    /**
     *  部分命令参数
     */
    public static final byte[] RESET_MOD_1 = new byte[] { 0, 0 };           // TA=11, TB=10 复位信息
    public static final byte[] RESET_MOD_2 = new byte[] { 0, 1 };           // TA=11, TB=01 复位信息
    public static final byte[] RESET_MOD_3 = new byte[] { 0, 0x10 };        // TA=11, TB=00 复位信息
    public static final byte[] RESET_MOD_4 = new byte[] { 0, 0x11 };        // TA=00000000, TB=000000xx  复位信息
    public static final byte[] RESET_MOD_5 = new byte[] { 1, 0 };           // TA=11, TB=10 最小系统上电模式
    public static final byte[] RESET_MOD_6 = new byte[] { 1, 1 };           // TA=11, TB=01 最小系统上电模式
    /**
     * The cold-reset modes are one byte, while the other modes are two. Either is sent unchanged
     * as reset data, so a one-byte mode gives a length word of 4.
     */
    public static final byte[] RESET_MOD_9600 = new byte[] { 0 };           // 冷复位 9600波特率
    public static final byte[] RESET_MOD_38400 = new byte[] { 1 };          // 冷复位 38400波特率
    public static final byte[] RESET_MOD_115200 = new byte[] { 0x10 };      // 冷复位 115200波特率

    /**
     * Each SAM position is a single byte, which is what creatSendAPDUCmd has room for ahead of the
     * APDU.
     */
    public static final byte[] SAM_NUMBER_1 = new byte[] { 0 };             // SAM卡位置
    public static final byte[] SAM_NUMBER_2 = new byte[] { 1 };             // SAM卡位置
    public static final byte[] SAM_NUMBER_3 = new byte[] { 2 };             // SAM卡位置
    public static final byte[] SAM_NUMBER_4 = new byte[] { 3 };             // SAM卡位置
    public static final byte[] SAM_NUMBER_5 = new byte[] { 4 };             // SAM卡位置
    public static final byte[] SAM_NUMBER_6 = new byte[] { 5 };             // SAM卡位置

    public static final byte[] PPS_MOD_1 = new byte[] { 0, 0 };             // TA= 0001 0001(11), PPS2=0000 0000(10)
    public static final byte[] PPS_MOD_2 = new byte[] { 0, 1 };             // TA= 0001 0001(11), PPS2=0000 0001(01)
    public static final byte[] PPS_MOD_3 = new byte[] { 0, 0x10 };          // TA= 0001 0001(11), PPS2=0001 0000(00)
    public static final byte[] PPS_MOD_4 = new byte[] { 0, 0x11 };          // TA= 00000000, PPS2=000000xx
    public static final byte[] PPS_MOD_5 = new byte[] { 1, 0 };             // TA= 0001 0001(11), PPS2=0000 0000(10)
    public static final byte[] PPS_MOD_6 = new byte[] { 1, 1 };             // TA= 0001 0001(11), PPS2=0000 0001(01)
    public static final byte[] PPS_MOD_DEFAULT = new byte[] { 0x11, 0 };    // TA= 0001 0001(11), PPS2=0000 0000

    public static final byte[] PPS_SETTING_9600 = new byte[] { 0x10, 0x11 };    // TA= 0001 0000(11), PPS2=0001 0001
    public static final byte[] PPS_SETTING_38400 = new byte[] { 0x10, 0x13 };   // TA= 0001 0000(11), PPS2=0001 0011
    public static final byte[] PPS_SETTING_115200 = new byte[] { 0x10, 0x18 };  // TA= 0001 0000(11), PPS2=0001 1000

    public static final byte[] WORK_CLOCK_SETTING_1Mhz = new byte[] { 1 };
    public static final byte[] WORK_CLOCK_SETTING_2Mhz = new byte[] { 2 };
    public static final byte[] WORK_CLOCK_SETTING_3Mhz = new byte[] { 3 };
    public static final byte[] WORK_CLOCK_SETTING_4Mhz = new byte[]{ 4 };
    public static final byte[] WORK_CLOCK_SETTING_6Mhz = new byte[] { 6 };
    public static final byte[] WORK_CLOCK_SETTING_12Mhz = new byte[] { 12 };

    public static final byte[] BAUDRATE_SETTING_4800 = new byte[] { 0 };
    public static final byte[] BAUDRATE_SETTING_9600 = new byte[] { 1 };
    public static final byte[] BAUDRATE_SETTING_14400 = new byte[] { 2 };
    public static final byte[] BAUDRATE_SETTING_19200 = new byte[] { 3 };
    public static final byte[] BAUDRATE_SETTING_28800 = new byte[] { 4 };
    public static final byte[] BAUDRATE_SETTING_38400 = new byte[] { 5 };
    public static final byte[] BAUDRATE_SETTING_57600 = new byte[] { 6 };
    public static final byte[] BAUDRATE_SETTING_115200 = new byte[] { 7 };

    /**
     * 单例模式
     */
    public static  PSamCardReaderDevice getInstance() {
        // The Holder class creates the instance on the first getInstance call, and JVM class
        // initialisation makes that happen once.
        return PSamCardReaderDevice.Holder.instance;
    }

    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        private static PSamCardReaderDevice instance = new PSamCardReaderDevice();
    }

    /**
     * 读卡器结果监听器
     */
    private OnPSamCardListener mListener;


    @Override
    public void initSerialPort(String PATH, int baudrate) {
        // Hands the path, the baud rate and this instance to Device.openConnect.
        openConnect(PATH, baudrate, this);
    }

    public void initSerialPort() {
        // The no-argument form takes the port name and baud rate from Constant.
        initSerialPort(Constant.SERIAL_PORT_NAME_M536BD, Constant.SERIAL_PORT_M536BD);
    }


    /**
     * Replaces any earlier listener. With null, every incoming reply is ignored.
     */
    public void setListener(OnPSamCardListener listener) {
        this.mListener = listener;
    }

    /** 当前命令类型 */
    public static int nowType = -1;

    /**
     * These values match the commandType numbering in OnPSamCardListener.originData. nowType
     * starts at -1, which matches none of them until a command has been sent.
     */
    private static final int TYPE_RESET = 0x01;
    private static final int TYPE_APDU = 0x02;
    private static final int TYPE_PPS = 0x03;
    private static final int TYPE_WORKCLOCK = 0x04;
    private static final int TYPE_BAUDRATE = 0x05;

    @Override
    public void onDataReceived(byte[] msg) {
        if (mListener != null) {
            // Every reply goes to originData first, before it is decoded, along with the current
            // nowType.
            mListener.originData(nowType, msg);
            // This reads index 4, so a reply shorter than 5 bytes throws here, after originData
            // has already run.
            byte cmdWord = PSamCardCommandManager.getResultCmdword(msg);
            switch (cmdWord) {
                // This byte is shared by reset and PPS replies, so nowType decides which callback
                // runs. If nowType is neither, no typed callback is made.
                case PSamCardCommandManager.CMD_WORD_RESET_PPS:
                    if (nowType == TYPE_RESET) {
                        // Success callbacks get getResultData, which is null when the length word
                        // is 3. Failure callbacks get the whole raw reply.
                        mListener.onReset(true, PSamCardCommandManager.getResultData(msg));
                    } else if (nowType == TYPE_PPS) {
                        mListener.onSendPPS(true, PSamCardCommandManager.getResultData(msg));
                    }
                    break;
                case PSamCardCommandManager.CMD_WORD_APDU:
                    mListener.onSendAPDU(true, PSamCardCommandManager.getResultData(msg));
                    break;
                case PSamCardCommandManager.CMD_WORD_WORKCLOCK:
                    mListener.onSetWorkclock(true, PSamCardCommandManager.getResultData(msg));
                    break;
                case PSamCardCommandManager.CMD_WORD_BAUDRATE:
                    mListener.onSetBaudrate(true, PSamCardCommandManager.getResultData(msg));
                    break;
                case PSamCardCommandManager.ERROR_WORD_RESET_PPS:
                    if (nowType == TYPE_RESET) {
                        mListener.onReset(false, msg);
                    } else if (nowType == TYPE_PPS) {
                        mListener.onSendPPS(false, msg);
                    }
                    break;
                case PSamCardCommandManager.ERROR_WORD_APDU:
                    mListener.onSendAPDU(false, msg);
                    break;
                case PSamCardCommandManager.ERROR_WORD_WORKCLOCK:
                    mListener.onSetWorkclock(false, msg);
                    break;
                case PSamCardCommandManager.ERROR_WORD_BAUDRATE:
                    mListener.onSetBaudrate(false, msg);
                    break;
                // Any other command byte, including ERROR_WORD_COMMON, is reported as a failure of
                // whatever command nowType records. With nowType still at -1, nothing is called.
                default:
                    if (nowType == TYPE_RESET) {
                        mListener.onReset(false, msg);
                    } else if (nowType == TYPE_PPS) {
                        mListener.onSendPPS(false, msg);
                    } else if (nowType == TYPE_APDU) {
                        mListener.onSendAPDU(false, msg);
                    } else if (nowType == TYPE_WORKCLOCK) {
                        mListener.onSetWorkclock(false, msg);
                    } else if (nowType == TYPE_BAUDRATE) {
                        mListener.onSetBaudrate(false, msg);
                    }
                    break;
            }
        }
    }

    /**
     * 最小系统上电复位/冷复位
     */
    public void reset(byte[] reset_mod){
        // A rejected call returns before nowType changes, so the type of the previous command
        // stays recorded.
        if (reset_mod == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "reset_mod 不可为空!");
            return;
        }
        // nowType is set before sending so the reply finds the right type even if it arrives
        // quickly.
        nowType = TYPE_RESET;
        sendMessage(PSamCardCommandManager.creatResetCmd(reset_mod));
    }

    /**
     * APDU 命令收发时序
     * @param sam_number
     * @param apdu
     */
    public void sendAPDU(byte[] sam_number, byte[] apdu){
        if (sam_number == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "sam_number 不可为空!");
            return;
        }
        if (apdu == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "apdu 不可为空!");
            return;
        }
        nowType = TYPE_APDU;
        // sam_number must be one byte long, one of the SAM_NUMBER constants.
        sendMessage(PSamCardCommandManager.creatSendAPDUCmd(sam_number, apdu));
    }

    /**
     * PPS 协商时序
     */
    public void sendPPS(byte[] pps_mode, byte[] pps_setting) {
        if (pps_mode == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "pps_mode 不可为空!");
            return;
        }
        if (pps_setting == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "pps_setting 不可为空!");
            return;
        }
        nowType = TYPE_PPS;
        // The mode and setting are joined into one data block. For example, PPS_MOD_DEFAULT with
        // PPS_SETTING_9600 sends 11 00 10 11 under command 0x37 with a length word of 7.
        sendMessage(PSamCardCommandManager.creatSendPPSCmd(pps_mode, pps_setting));
    }

    /**
     * 设置 SAM 卡工作时钟
     */
    public void setWorkclock(byte[] work_clock_setting) {
        if (work_clock_setting == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "work_CLOCK_setting 不可为空!");
            return;
        }
        nowType = TYPE_WORKCLOCK;
        sendMessage(PSamCardCommandManager.creatSetSamCardWorkClockCmd(work_clock_setting));
    }

    /**
     * 设置 PSAM 读卡器的通信波特率
     */
    public void setBaudrate(byte[] baudrate_setting) {
        if (baudrate_setting == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "baudrate_setting 不可为空!");
            return;
        }
        nowType = TYPE_BAUDRATE;
        // The reply is reported through onSetBaudrate, or through originData alone if no
        // listener-matching type applies.
        sendMessage(PSamCardCommandManager.creatBaudrateSettingCmd(baudrate_setting));
    }
}
