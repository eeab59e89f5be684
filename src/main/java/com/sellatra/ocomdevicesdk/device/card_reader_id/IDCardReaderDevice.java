/*
 * Singleton wrapper for an ID-card reader on a serial port. loadSerialPort opens the port named in
 * Constant, and each chunk of received bytes is passed to the listener as hex text through
 * HexUtils.
 */
package com.sellatra.ocomdevicesdk.device.card_reader_id;

import android.annotation.SuppressLint;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.serial.Device;

import utils.HexUtils;

public class IDCardReaderDevice extends Device<IDCardReaderDevice> {
    private OnReadIDCardListener mListener=null;
    private IDCardReaderDevice(){}

    /**
     * Holder idiom: the instance is built when getInstance first touches Holder, and class
     * initialization runs only once.
     */
    @SuppressLint("StaticFieldLeak")
    private static class Holder {
        private static IDCardReaderDevice instance = new IDCardReaderDevice();
    }

    public static IDCardReaderDevice getInstance() {
        return Holder.instance;
    }

    public void setOnReadIDCardListener(OnReadIDCardListener listener){
        mListener=listener;
    }

    @Override
    public void onDataReceived(byte[] msg) {
        // With no listener set, received data is dropped.
        if(mListener!=null)
            mListener.readCardNo(HexUtils.bytesToHexString(msg));
    }

    @Override
    public void initSerialPort(String serialName, int baudrate) {
        openConnect(serialName,baudrate,this);
        // Sets a read interval of 500 for this port after openConnect; the keyboard device uses 10
        // for its port.
        SerialPortManager.setReadTimeInterval(serialName,500);
    }

    /**
     * 加载串口设备
     */
    public void loadSerialPort(){
        initSerialPort(Constant.SERIAL_PORT_IDCARD_NAME,Constant.SERIAL_PORT_IDCARD_BAUDRATE);
    }
}
