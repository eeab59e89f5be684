/*
 * Watches USB broadcasts and reloads or releases the matching device singletons. After regist,
 * onReceive sorts each broadcast by action: permission results, attaches and detaches. The device
 * is matched by its product and vendor id pair. PID 8199 with VID 20785 is routed to
 * KeybroadDevice, and PID 2407 with VID 1550 is routed to ScannerQRCodeDevice. Broadcasts for any
 * other device are only logged. Each branch holds this receiver's monitor while it works on the
 * singletons.
 */
package com.sellatra.ocomdevicesdk.device.keybroad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;
import com.sellatra.ocomdevicesdk.device.qrcode_scanner.ScannerQRCodeDevice;
import com.sellatra.ocomdevicesdk.utils.LogHelper;
import com.sellatra.ocomdevicesdk.utils.UsbChecker;

public class USBReceiver extends BroadcastReceiver{

    private static final String TAG = USBReceiver.class.getSimpleName();

    /**
     * Subscribes to the permission-result action from Constant and to the attach and detach
     * broadcasts. A null activity is only logged, and nothing is registered.
     */
    public void regist(Activity activity) {
        if (activity != null) {
            IntentFilter usbfilter = new IntentFilter();
            usbfilter.addAction(Constant.ACTION_USB_PERMISSION);
            usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            activity.registerReceiver(this, usbfilter);
        } else {
            LogHelper.unlimitedPrintSendMsg(TAG, "activity不能为Null");
        }
    }

    /**
     * Needs the same activity that was given to regist. Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered with it.
     */
    public void unregist(Activity activity) {
        if (activity != null) {
            activity.unregisterReceiver(this);
        } else {
            LogHelper.unlimitedPrintSendMsg(TAG, "activity不能为Null");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (Constant.ACTION_USB_PERMISSION.equals(action)) { // USB授权广播
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (device != null) {
                    // EXTRA_PERMISSION_GRANTED defaults to false, so a broadcast without it falls
                    // into the denied branch, which only logs the product id.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // 已授权
                        if (device.getProductId() == 8199 && device.getVendorId() == 20785) {
                            LogHelper.unlimitedPrintSendMsg(TAG, "广播回调  usb键盘授权成功");
                            // If OCOMDeviceLoader has no init listener, the grant is dropped. The
                            // return leaves onReceive, skipping only the scanner check, which
                            // cannot match this id pair anyway.
                            if (OCOMDeviceLoader.mInitListener == null) {
                                LogHelper.unlimitedPrintSendMsg(TAG, "请初始化设备");
                                return;
                            }
                            // If KeybroadDevice reports its CRC load as done, the connection is
                            // requested and loaded directly. Otherwise loading is handed to
                            // OCOMDeviceLoader.loadSC20ForReceiver.
                            boolean crcLoadDone = KeybroadDevice.getInstance().isCRCLoadDone();
                            if (crcLoadDone) {
                                KeybroadDevice.getInstance().requestUSBConnection();
                                KeybroadDevice.getInstance().loadUsb();
                            } else {
                                OCOMDeviceLoader.loadSC20ForReceiver();
                            }
                        }

                        if (device.getProductId() == 2407 && device.getVendorId() == 1550) {
                            LogHelper.unlimitedPrintSendMsg(TAG, "广播回调  usb扫码头授权成功");
                            ScannerQRCodeDevice.getInstance().loadUsb();
                        }
                    } else {
                        LogHelper.unlimitedPrintSendMsg(TAG, "广播回调  usb授权失败，设备PID：" + device.getProductId());
                    }
                } else {
                    LogHelper.unlimitedPrintSendMsg(TAG, "usb授权 device = null");
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {  //插入广播
            synchronized (this) {
                UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);// 获取USB设备对象
                if (device != null) {
                    LogHelper.unlimitedPrintSendMsg(TAG, "usb设备，PID：" + device.getProductId() + "   VID：" + device.getVendorId() +" 已经接入");
                    // On attach, the keyboard is reloaded only when CRC load is done. Its USB
                    // state is released first, and loadUsb runs only if requestUSBConnection
                    // returns UsbChecker.RESULT_SUCCESS. If CRC load is not done, this attach does
                    // nothing for the keyboard.
                    if (device.getProductId() == 8199 && device.getVendorId() == 20785) {
                        boolean crcLoadDone = KeybroadDevice.getInstance().isCRCLoadDone();
                        if (crcLoadDone) {
                            KeybroadDevice.getInstance().releaseUsbKeybroad();
                            int result = KeybroadDevice.getInstance().requestUSBConnection();
                            LogHelper.unlimitedPrintSendMsg(TAG, "重新加载usb结果：" + result);
                            if (result == UsbChecker.RESULT_SUCCESS) {
                                KeybroadDevice.getInstance().loadUsb();
                            }
                        }
                    }
                    // The scanner is released and then loaded again, with no result check between
                    // the two calls.
                    if (device.getProductId() == 2407 && device.getVendorId() == 1550) {
                        ScannerQRCodeDevice.getInstance().releaseUsbScanner();
                        ScannerQRCodeDevice.getInstance().loadUsb();
                    }
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { //拔出广播
            synchronized (this) {
                UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);// 获取USB设备对象
                if (device != null) {
                    LogHelper.unlimitedPrintSendMsg(TAG, "usb设备，PID：" + device.getProductId() + "   VID：" + device.getVendorId() +" 已经断开连接");
                    // Detach only releases. The device is loaded again only by a later attach or
                    // permission broadcast.
                    if (device.getProductId() == 8199 && device.getVendorId() == 20785) {
                        KeybroadDevice.getInstance().releaseUsbKeybroad();
                    }
                    if (device.getProductId() == 2407 && device.getVendorId() == 1550) {
                        ScannerQRCodeDevice.getInstance().releaseUsbScanner();
                    }
                }
            }
        }
    }
}
