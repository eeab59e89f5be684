/*
 * Starts the SDK's device singletons and chooses between two hardware layouts. init or init_id
 * first registers the USB QR scanner and the USB keyboard, then requests the keyboard's USB
 * connection. On success it loads the SC20 layout, which uses two serial ports plus the USB
 * scanner and keyboard. With no device it loads the all-serial layout. With any other result it
 * loads nothing and waits, and loadSC20ForReceiver later finishes the load. The initXxxDevice
 * helpers open a single device on a port and rate chosen by the caller.
 */
package com.sellatra.ocomdevicesdk.device;

import android.content.Context;
import android.util.Log;

import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.device.card_reader.CardReaderDevice;
import com.sellatra.ocomdevicesdk.device.card_reader_id.IDCardReaderDevice;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.device.psam_card_reader.PSamCardReaderDevice;
import com.sellatra.ocomdevicesdk.device.qrcode_scanner.ScannerQRCodeDevice;
import com.sellatra.ocomdevicesdk.device.screen.BaseSerialPortView;
import com.sellatra.ocomdevicesdk.device.screen.ScreenDevice;
import com.sellatra.ocomdevicesdk.utils.LogHelper;
import com.sellatra.ocomdevicesdk.utils.UsbChecker;

import io.reactivex.plugins.RxJavaPlugins;

public class OCOMDeviceLoader {
    private static String TAG = OCOMDeviceLoader.class.getSimpleName();
    /**
     * Public static switch, written only by isDebug.
     */
    public static boolean logcatIsOpen = false;//是否开启log

    /**
     * Set only inside the load methods, so a call that ends waiting for USB permission leaves it
     * false.
     */
    private static boolean isInited = false;

    /**
     * Stored by init and init_id once they get past the guard. Each such call replaces the earlier
     * value.
     */
    public static OnInitDeviceListener mInitListener;

    /**
     * 初始化设备
     *
     * @param context
     */
    public static void init(Context context, OnInitDeviceListener onInitListener) {
        if (!isInited) {
            Log.e(TAG, "正在初始化...");
            // Without a global handler, RxJava rethrows errors that cannot reach a subscriber,
            // which can crash the app. Here they are only printed.
            RxJavaPlugins.setErrorHandler(throwable -> throwable.printStackTrace());
            mInitListener = onInitListener;
            ScannerQRCodeDevice.getInstance().initUsbDevice(context, 2407, 1550);//usb扫码枪设备
            KeybroadDevice.getInstance().initUsbDevice(context, 8199, 20785);//usb键盘设备,能读取硬件版本和固件版本用来区分SC10和SC20
            // Decides the branch below. On a pending result nothing is loaded until
            // loadSC20ForReceiver runs.
            int result = KeybroadDevice.getInstance().requestUSBConnection();//申请usb键盘权限
            if (result == UsbChecker.RESULT_SUCCESS) {//存在SC20
                loadSC20();
            } else if (result == UsbChecker.RESULT_NO_DEVICE) {//不存在SC20
                loadSerialDevice();
            } else {//已经申请过键盘权限了
                LogHelper.unlimitedPrintSendMsg(TAG, "已申请键盘usb权限，等待回复...");
            }
        } else {
            LogHelper.unlimitedPrintSendMsg(TAG, "请勿重复初始化sdk");
        }
    }

    /**
     * 初始化设备（身份证模式）
     *
     * @param context
     */
    public static void init_id(Context context, OnInitDeviceListener onInitListener) {
        // Set before the isInited check, so it takes effect even when the SDK is already
        // initialised.
        BaseSerialPortView.isIDMode = true;
        if (!isInited) {
            Log.e(TAG, "正在初始化...");
            RxJavaPlugins.setErrorHandler(throwable -> throwable.printStackTrace());
            mInitListener = onInitListener;
            ScannerQRCodeDevice.getInstance().initUsbDevice(context, 2407, 1550);//usb扫码枪设备
            KeybroadDevice.getInstance().initUsbDevice(context, 8199, 20785);//usb键盘设备,能读取硬件版本和固件版本用来区分SC10和SC20
            int result = KeybroadDevice.getInstance().requestUSBConnection();//申请usb键盘权限
            if (result == UsbChecker.RESULT_SUCCESS) {//存在SC20
                loadSC20();
            } else if (result == UsbChecker.RESULT_NO_DEVICE) {//不存在SC20
                // This branch is the only difference from init: it loads the ID card layout
                // instead of the plain serial one.
                loadSerialDeviceIDCard();
            } else {//已经申请过键盘权限了
                LogHelper.unlimitedPrintSendMsg(TAG, "已申请键盘usb权限，等待回复...");
            }
        } else {
            LogHelper.unlimitedPrintSendMsg(TAG, "请勿重复初始化sdk");
        }
    }

    /**
     * 加载串口模块
     */
    private static void loadSerialDevice() {
        // Set before any port is opened, so any later init call hits the guard.
        isInited = true;
        ScreenDevice.getInstance().loadSerialPort();//串口屏
        CardReaderDevice.getInstance().loadSerialPort();//刷卡器
        ScannerQRCodeDevice.getInstance().loadSerialPort();//串口扫码枪
        KeybroadDevice.getInstance().loadSerialPort();//串口键盘
        KeybroadDevice.getInstance().getDeviceInfoForInit();//获取设备信息
    }

    /**
     * 加载串口模块（身份证模式）
     */
    private static void loadSerialDeviceIDCard() {
        isInited = true;
        // Unlike loadSerialDevice, the screen uses loadSerialPortSingle and the ID card reader is
        // loaded as well.
        ScreenDevice.getInstance().loadSerialPortSingle();//串口屏
        CardReaderDevice.getInstance().loadSerialPort();//刷卡器
        IDCardReaderDevice.getInstance().loadSerialPort();//身份证读卡器
        ScannerQRCodeDevice.getInstance().loadSerialPort();//串口扫码枪
        KeybroadDevice.getInstance().loadSerialPort();//串口键盘
        KeybroadDevice.getInstance().getDeviceInfoForInit();//获取设备信息
    }

    /**
     * 加载SC20 usb设备
     */
    public static void loadSC20ForReceiver() {
        // Repeats the request, for the case where init stopped while permission was pending. Its
        // result is not checked, and the load goes ahead regardless.
        KeybroadDevice.getInstance().requestUSBConnection();//重新申请一次权限
        loadSC20();
    }

    /**
     * 加载SC20 usb设备
     */
    private static void loadSC20() {
        isInited = true;
        // SC20 layout: the screen runs at 9600 and the card reader at the card reader rate of
        // 57600, each on its SC20 port. The scanner and keyboard go over USB.
        initScreenDevice(Constant.SC_20_SCREEN_SERIAL_NAME, 9600);
        initCardReaderDevice(Constant.SC_20_CARDREADER_SERIAL_NAME, Constant.SERIAL_PORT_CARDCODE_SCAN);

        ScannerQRCodeDevice.getInstance().loadUsb();
        KeybroadDevice.getInstance().loadUsb();
        KeybroadDevice.getInstance().getDeviceInfoForInit();//获取设备信息
    }

    /**
     * 是否开启调试模式(开启后打印log)
     */
    public static void isDebug(boolean flag) {
        // Only stores the flag in logcatIsOpen.
        logcatIsOpen = flag;
    }

    /**
     * These helpers open one device on a port and rate chosen by the caller, outside the layouts
     * above.
     */
    public static void initCardReaderDevice(String serialName, int baudrate) {
        CardReaderDevice.getInstance().initSerialPort(serialName, baudrate);
    }

    public static void initKeybroadDevice(String serialName, int baudrate) {
        KeybroadDevice.getInstance().initSerialPort(serialName, baudrate);
    }

    public static void initScannerQRCodeDevice(String serialName, int baudrate) {
        ScannerQRCodeDevice.getInstance().initSerialPort(serialName, baudrate);
    }

    public static void initScreenDevice(String serialName, int baudrate) {
        ScreenDevice.getInstance().initSerialPort(serialName, baudrate);
    }

    public static void initPSAMCardDevice(String serialName, int baudrate) {
        PSamCardReaderDevice.getInstance().initSerialPort(serialName, baudrate);
    }

    /**
     * Callback type that init and init_id keep in mInitListener.
     */
    public interface OnInitDeviceListener {
        void onInited();
    }
}
