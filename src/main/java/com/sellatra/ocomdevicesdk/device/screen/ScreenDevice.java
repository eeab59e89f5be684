/*
 * Wraps the screen serial link as one shared Device instance. The front port is opened with this
 * object as receiver, and loadSerialPort also opens a back port through SerialPortManager with no
 * listener. Port settings live in static Constant fields, which initSerialPort rewrites and later
 * open or close calls read. Received bytes pass through the base class and then reach the listener
 * as hex.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import android.annotation.SuppressLint;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.serial.Device;

import utils.HexUtils;

/**
 * 前置屏幕封装
 */
public class ScreenDevice extends Device<ScreenDevice> {

    /**
     * The holder is loaded on the first getInstance call, and the JVM initialises it once, so no
     * lock is needed.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        private static ScreenDevice instance = new ScreenDevice();
    }

    public static ScreenDevice getInstance() {
        return ScreenDevice.Holder.instance;
    }


    public void loadSerialPort() {
        openConnect(
                Constant.SERIAL_PORT_FRONT_SCREEN_NAME,
                Constant.SERIAL_PORT_FRONT_SCREEN_BAUDRATE,
                this
        );
        SerialPortManager.openSerialPort(
                Constant.SERIAL_PORT_BACK_SCREEN_NAME,
                Constant.SERIAL_PORT_BACK_SCREEN_BAUDRATE, null
        );
    }

    public void loadSerialPortSingle() {
        openConnect(
                Constant.SERIAL_PORT_FRONT_SCREEN_NAME,
                Constant.SERIAL_PORT_FRONT_SCREEN_BAUDRATE,
                this
        );
    }

    @Override
    public void close() {
        // Base cleanup runs first, then both ports are closed by name, the back one included even
        // after loadSerialPortSingle.
        super.close();
        SerialPortManager.closeSerialPort(Constant.SERIAL_PORT_FRONT_SCREEN_NAME);
        SerialPortManager.closeSerialPort(Constant.SERIAL_PORT_BACK_SCREEN_NAME);
    }

    /**
     * 初始化串口配置并打开前置屏串口
     */
    @Override
    public void initSerialPort(String serialName, int baudrate) {
        Constant.SERIAL_PORT_FRONT_SCREEN_NAME = serialName;
        Constant.SERIAL_PORT_FRONT_SCREEN_BAUDRATE = baudrate;

        // Clears the back screen settings, so later close or loadSerialPort calls read null and
        // -1.
        Constant.SERIAL_PORT_BACK_SCREEN_NAME = null;
        Constant.SERIAL_PORT_BACK_SCREEN_BAUDRATE = -1;

        openConnect(
                Constant.SERIAL_PORT_FRONT_SCREEN_NAME,
                Constant.SERIAL_PORT_FRONT_SCREEN_BAUDRATE, this
        );
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        super.onDataReceived(bytes);
        if (mListener != null) {
            mListener.onCallback(HexUtils.bytesToHexString(bytes));
        }
    }

    /**
     * 屏幕数据回调，收到的数据以16进制字符串返回
     */
    private OnScreenCallbackListener mListener = null;

    public interface OnScreenCallbackListener {
        void onCallback(String str);
    }

    public void setOnScreenCallbackListener(OnScreenCallbackListener listener) {
        mListener = listener;
    }

    /*
    查询DGUS版本号
     */
    public void checkScreenStatus()  {
        // Sends read command 0x83 for address 0x00 0x14, count 1; replies handed to onDataReceived
        // go to the listener as hex.
        sendMessageForResultAsync(ScreenCommands.check_screen_status);
    }

}
