/*
 * Drives a keypad reached either through a serial port or through USB bulk endpoints, and both
 * paths share the same decoding. Initialization sends a device-info request of two zero bytes. The
 * first 5- or 6-byte reply sets the static device number and type, sets crcJudge and notifies
 * OCOMDeviceLoader, or triggers a retry when the number is one repeated character or pair. After
 * that, info replies are screened and forwarded as raw data, and other replies are decoded as
 * UTF-8 and passed to keyPress. The USB path runs its own read thread, governed by the volatile
 * isReceiveLoop flag, and throttles key presses.
 */
package com.sellatra.ocomdevicesdk.device.keybroad;

import android.annotation.SuppressLint;
import android.util.Log;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;
import com.sellatra.ocomdevicesdk.serial.Device;
import com.sellatra.ocomdevicesdk.utils.LogHelper;

import java.nio.charset.Charset;

import utils.HexUtils;

/**
 * 键盘
 */
public class KeybroadDevice extends Device<KeybroadDevice> {

    private final static String TAG = KeybroadDevice.class.getSimpleName();
    private OnKeybroadListener mListener = null;
    /**
     * 键盘类型-竖版
     */
    public final static int DEVICE_TYPE_VERTICAL = 0x1D;
    /**
     * 键盘类型-横版
     */
    public final static int DEVICE_TYPE_HORIZONTAL = 0x2D;
    /**
     * 键盘类型-未知
     */
    public final static int DEVICE_TYPE_UNKNOW = 0x00;

    /**
     * Stays true until an info reply with an acceptable number is stored. While it is true nothing
     * reaches the listener, and a rejected number sets it back to true before re-requesting.
     */
    private static boolean isFristGetDeviceInfo = true;

    /**
     * 初始化 - 设备类型
     */
    private static int deviceType = DEVICE_TYPE_VERTICAL;

    /**
     * 初始化 - 设备号
     */
    private static int deviceNumber = Integer.MAX_VALUE;


    /**
     * 权重校验使用的设备号
     */
    public static int CRC_DEVICE_NUMBER = 20070000;

    /**
     * 权重校验使用的设备型号
     */
    public static int CRC_DEVICE_TYPE = 29;

    /**
     * 权重校验标识
     */
    private static boolean crcJudge = false;


    /**
     * Time in ms of the last non-info USB reply, whether it was delivered or dropped. Starting at
     * 0 lets the first press always pass the 100 ms check.
     */
    private static long usbKeyBroadIntervalTime = 0;

    private KeybroadDevice() {
    }

    @SuppressLint("StaticFieldLeak")
    private static class Holder {
        private static KeybroadDevice instance = new KeybroadDevice();
    }

    public static KeybroadDevice getInstance() {
        return Holder.instance;
    }

    public void loadSerialPort() {
        initSerialPort(Constant.SERIAL_PORT_NAME_KEYBROAD, Constant.SERIAL_PORT_KEYBROAD);
    }


    @Override
    public void initSerialPort(String serialName, int baudrate) {
        openConnect(serialName, baudrate, this);
        // Short read interval of 10 for the keypad port, against 500 for the ID-card port.
        SerialPortManager.setReadTimeInterval(serialName, 10);
    }

 /**
  * Clears the loop flag before release; the read thread sees it only after its current
  * bulkTransfer call returns.
  */
 public void releaseUsbKeybroad(){
    isReceiveLoop=false;
    release();
}

    /**
     * USB加载
     */
    public void loadUsb() {
        // Needs both endpoints and a connection from the base class; otherwise it only logs and no
        // thread starts.
        if (getInEndpoint() != null && getOutEndpoint() != null && getUsbDeviceConnection() != null ) {
            isReceiveLoop = true;
            // One 64-byte buffer, reused by every read on the thread.
            packet = new byte[64];
            startUsbProcessThread();
        } else {
            LogHelper.unlimitedPrintSendMsg(TAG, "读取线程打开失败，原因：  mUsbInEndpoint = "
                    + getInEndpoint()
                    + "      getOutEndpoint() = " + getOutEndpoint()
                    + "      getUsbDeviceConnection() = " + getUsbDeviceConnection());

        }

    }

    private Thread mReceiveThread;
    private byte[] packet;
    /**
     * volatile so a write from close or releaseUsbKeybroad on another thread is seen by the read
     * loop.
     */
    private volatile boolean isReceiveLoop;

    private void startUsbProcessThread() {
        LogHelper.unlimitedPrintSendMsg(TAG, "开启USB键盘接收线程");
            mReceiveThread = new Thread(() -> {
                while (isReceiveLoop) {
                    try {
                        // An interrupted thread skips the read and loops again; it leaves only
                        // once isReceiveLoop is false, which close sets before interrupting.
                        if (Thread.currentThread().isInterrupted())
                            continue;
                        if (null != getUsbDeviceConnection() && getInEndpoint() != null) {
                            // Timeout 0 makes the call wait until data arrives. The result is a
                            // byte count, and zero or negative results are ignored.
                            int i = getUsbDeviceConnection().bulkTransfer(getInEndpoint(),
                                    packet, packet.length, 0);
                            // 读到数据
                            if (i > 0) {
                                byte[] originData;
                                // Packets starting with a type byte (0x1D or 0x2D) are cut to 5
                                // bytes, a length checkDeviceInfoMessage accepts as an info reply.
                                // Any other packet is reduced to its first byte, so 0x41 becomes
                                // {0x41} and later the key "A".
                                if (packet[0] == DEVICE_TYPE_HORIZONTAL || packet[0] == DEVICE_TYPE_VERTICAL) {
                                    originData = new byte[5];
                                    System.arraycopy(packet,0,originData,0,originData.length);
                                } else {
                                    originData = new byte[1];
                                    originData[0] = packet[0];
                                }
                                onUsbKeybroadReceive(originData);
                            }
                        } else {
                            LogHelper.unlimitedPrintSendMsg(TAG, "读线程异常！     getUsbDeviceConnection() = "
                                    + getUsbDeviceConnection()
                                    + "    mUsbInEndpoint = " + getInEndpoint());
                            // A missing connection or endpoint ends the thread instead of looping
                            // without reading.
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.printMsg(TAG, "已退出读取线程");
                    }

                }
                LogHelper.unlimitedPrintSendMsg(TAG, "关闭USB键盘接收线程");
                try {
                    Thread.sleep(1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            });


        mReceiveThread.start();
    }


    public boolean isCRCLoadDone() {
        return crcJudge;
    }

    public void setOnKeybroadListener(OnKeybroadListener listener) {
        mListener = listener;
    }

    /**
     * 发送 获取设备信息 的指令
     */
    public void getDeviceInfo() {
        // USB is used whenever a connection exists. Over serial this variant sends with a 500
        // delay, while getDeviceInfoForInit sends at once.
        LogHelper.printSendMsg(TAG, new byte[]{0x00, 0x00});
        if (getUsbDeviceConnection() != null) {
            sendMessageToUsbKeybroad(new byte[]{0x00, 0x00});
        } else {
            sendMessageForResultAsyncDelay(500, new byte[]{0x00, 0x00});
        }
    }

    public void getDeviceInfoForInit() {
        LogHelper.printSendMsg(TAG, new byte[]{0x00, 0x00});
        if (getUsbDeviceConnection() != null) {
            sendMessageToUsbKeybroad(new byte[]{0x00, 0x00});
        } else {
            sendMessageForResultAsync(new byte[]{0x00, 0x00});
        }
    }


    /**
     * Serial entry point, with the same steps as onUsbKeybroadReceive except for the USB key
     * throttle.
     */
    @Override
    public void onDataReceived(byte[] msg) {
        LogHelper.printDataReceivedMsg(TAG, msg);
        // Once initialized, every reply goes to originData. Info replies whose number is a single
        // repeated character or pair are replaced by null and stop here.
        if (!isFristGetDeviceInfo) {
            if (mListener != null) {
                if (checkDeviceInfoMessage(msg)) {
                    String dn = getDeviceNumber(msg);
                    if (dn != null &&
                            (dn.replace(dn.substring(0,2),"").length() == 0
                            || dn.replace(dn.substring(0,1),"").length() == 0)) {
                        LogHelper.unlimitedPrintSendMsg(TAG, "键盘数据异常，异常数据：" + HexUtils.bytesToHexString(msg) +"，已拦截");
                        mListener.originData(null);
                        return;
                    }
                }
                // Accepted info replies and key replies both reach originData, and key replies
                // also reach keyPress below.
                mListener.originData(msg);
            }
        }

        // Info replies after initialization change no stored state; number and type are set once.
        if (checkDeviceInfoMessage(msg)) {
            if(isFristGetDeviceInfo) {
                isFristGetDeviceInfo=false;
                LogHelper.unlimitedPrintSendMsg(TAG, "开始获取设备号");
                String deviceNumStr = getDeviceNumber(msg);
                LogHelper.unlimitedPrintSendMsg(TAG, "已获取设备号：" + deviceNumStr);
                if (deviceNumStr != null && deviceNumStr.length() != 0) {
                    if (deviceNumStr.replace(deviceNumStr.substring(0,2),"").length() == 0
                            || deviceNumStr.replace(deviceNumStr.substring(0,1),"").length() == 0) {
                        LogHelper.unlimitedPrintSendMsg(TAG, "初始化获取设备号有误,异常数据："
                                + HexUtils.bytesToHexString(msg) +"，正在重新初始化获取...");
                        // Resetting the flag before re-requesting sends the next info reply
                        // through this branch again, with no limit on attempts.
                        isFristGetDeviceInfo = true;
                        getDeviceInfoForInit();
                        return;
                    }
                    // The eight hex characters are parsed as a decimal integer, so text 20070001
                    // becomes 20070001.
                    deviceNumber = Integer.parseInt(deviceNumStr);
                    deviceType = getDeviceType(msg);
                    crcJudge = true;
                    // Static listener called directly; it must be set before the first accepted
                    // info reply arrives.
                    OCOMDeviceLoader.mInitListener.onInited();
                }
            }
        } else {
            // Any reply that is not 5 or 6 bytes is treated as key text.
            String key = new String(msg, Charset.forName("UTF-8"));
            if (mListener != null) {
                mListener.keyPress(key);
            }
        }
    }

    private void onUsbKeybroadReceive(byte[] msg) {
        LogHelper.printDataReceivedMsg(TAG, msg);
        if (!isFristGetDeviceInfo) {
            if (mListener != null) {
                if (checkDeviceInfoMessage(msg)) {
                    String dn = getDeviceNumber(msg);
                    if (dn != null &&
                            (dn.replace(dn.substring(0,2),"").length() == 0
                                    || dn.replace(dn.substring(0,1),"").length() == 0)) {
                        LogHelper.unlimitedPrintSendMsg(TAG, "键盘数据异常，异常数据：" + HexUtils.bytesToHexString(msg) +"，已拦截");
                        mListener.originData(null);
                        return;
                    }
                }
                mListener.originData(msg);
            }
        }

        if (checkDeviceInfoMessage(msg)) {
            if(isFristGetDeviceInfo) {
                isFristGetDeviceInfo=false;
                LogHelper.unlimitedPrintSendMsg(TAG, "开始获取设备号");
                String deviceNumStr = getDeviceNumber(msg);
                LogHelper.unlimitedPrintSendMsg(TAG, "已获取设备号：" + deviceNumStr);
                if (deviceNumStr != null && deviceNumStr.length() != 0) {
                    if (deviceNumStr.replace(deviceNumStr.substring(0,2),"").length() == 0
                            || deviceNumStr.replace(deviceNumStr.substring(0,1),"").length() == 0) {
                        LogHelper.unlimitedPrintSendMsg(TAG, "初始化获取设备号有误,异常数据："
                                + HexUtils.bytesToHexString(msg) +"，正在重新初始化获取...");
                        isFristGetDeviceInfo = true;
                        getDeviceInfoForInit();
                        return;
                    }
                    deviceNumber = Integer.parseInt(deviceNumStr);
                    deviceType = getDeviceType(msg);
                    crcJudge = true;
                    OCOMDeviceLoader.mInitListener.onInited();
                }
            }
        } else {
            String key = new String(msg, Charset.forName("UTF-8"));
            if (mListener != null) {
                long tempTime = System.currentTimeMillis();
                // A press within 100 ms of the previous one is dropped but still moves the
                // timestamp, so steady repeats never get through. With presses at 0, 80 and 150
                // ms, 80 is dropped and 150 is only 70 after 80, so it is dropped too.
                if ((tempTime - usbKeyBroadIntervalTime) < 100){
                    usbKeyBroadIntervalTime = tempTime;
                    return;
                }
                usbKeyBroadIntervalTime = tempTime;
                mListener.keyPress(key);
            }
        }
    }

    /**
     * 向USB键盘发送数据
     *
     * @param data
     */
    public void sendMessageToUsbKeybroad(byte[] data) {
        // Waits until the write completes because the timeout is 0. The outcome is only logged;
        // null data or no connection does nothing.
        if (null != getUsbDeviceConnection() && data != null) {
            try {
                int i = getUsbDeviceConnection().bulkTransfer(getOutEndpoint(), data, data.length, 0);
                if (i > 0) {
                    LogHelper.printMsg(TAG, "发送成功");
                } else {
                    LogHelper.printMsg(TAG, "发送失败");
                }
            } catch (Exception e) {
                LogHelper.unlimitedPrintSendMsg(TAG, "usb 发送线程异常2");
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取设备型号
     *
     * @param msg
     */
    public static int getDeviceType(byte[] msg) {
        // Reads the type from byte 0; other values, or a message of the wrong length, give
        // DEVICE_TYPE_UNKNOW.
        if (checkDeviceInfoMessage(msg)) {
            if (msg[0] == DEVICE_TYPE_VERTICAL){
                return DEVICE_TYPE_VERTICAL;
            }else if (msg[0] == DEVICE_TYPE_HORIZONTAL){
                return DEVICE_TYPE_HORIZONTAL;
            }
        }else {
            Log.e(TAG, "获取设备号错误");
        }
        return DEVICE_TYPE_UNKNOW;  //未知
    }

    /**
     * 获取设备号
     *
     * @param msg
     */
    public static String getDeviceNumber(byte[] msg) {
        String deviceNumStr = null;
        if (checkDeviceInfoMessage(msg)) {
            // Takes hex-text characters 2 to 10, which are bytes 1 to 4 when each byte gives two
            // characters, skipping the type byte.
            deviceNumStr = HexUtils.bytesToHexString(msg).substring(2, 10);
        }
        return deviceNumStr;
    }

    /**
     * 判断是否为 获取设备信息 的返回报文
     *
     * @param msg
     * @return
     */
    public static boolean checkDeviceInfoMessage(byte[] msg) {
        // Classifies by length alone: any 5- or 6-byte message counts as an info reply, whatever
        // its content.
        if (msg != null && (msg.length == 6 || msg.length == 5)) {
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Runs the base close first, then stops the USB read thread by clearing the flag and
        // interrupting it.
        super.close();
        if (mReceiveThread !=null){
            isReceiveLoop=false;
            mReceiveThread.interrupt();
        }
    }

    /**
     * Type and number are set by the first accepted info reply; before that they are the vertical
     * type and Integer.MAX_VALUE.
     */
    public int getInitDeviceType(){
        return deviceType;
    }
    public int getInitDeviceNumber(){
        return deviceNumber;
    }
}
