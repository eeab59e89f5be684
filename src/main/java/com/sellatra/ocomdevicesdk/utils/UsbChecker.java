/*
 * Finds a USB device by vendor and product ID, gets permission for it, claims its printer-class
 * interface and records that interface's IN and OUT endpoints. initUsbDevice must be called first
 * to store the IDs and the application context. requestUSBConnection then releases any earlier
 * connection, fetches UsbManager and searches the attached devices. Without permission it asks the
 * system and returns RESULT_NO_PERMISSTION, so another call is needed once access is granted. The
 * getters give usable values only after RESULT_SUCCESS.
 */
package com.sellatra.ocomdevicesdk.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sellatra.ocomdevicesdk.Constant;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 描述：USB通讯帮助类
 */
public class UsbChecker {

    private final String TAG = UsbChecker.class.getSimpleName();

    /**
     * Codes returned by requestUSBConnection; only RESULT_SUCCESS means the connection and both
     * endpoints are ready.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NO_DEVICE = 1;
    public static final int RESULT_NO_PERMISSTION = 2;
    public static final int RESULT_CONNECT_FAIL = 3;
    public static final int RESULT_UNINIT = 4;

    private int PID;
    private int VID;

    private UsbManager mUsbManager = null;
    private Context mContext;
    private UsbDevice mUsbDevice = null;

    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbInterface mUsbInterface = null;

    /**
     * Keyed by device name, so each direction keeps one endpoint per device; an interface with two
     * OUT endpoints keeps only the later one.
     */
    private HashMap<String, UsbEndpoint> mUsbEndpointOutMap = new HashMap<>();
    private HashMap<String, UsbEndpoint> mUsbEndpointInMap = new HashMap<>();


    public void initUsbDevice(Context context, int PID, int VID) {
        this.PID = PID;
        this.VID = VID;
        this.mContext = context.getApplicationContext();
    }

    /**
     * 打开USB连接
     *
     * @return 返回通讯成功结果
     */
    @SuppressLint("WrongConstant")
    public int requestUSBConnection() {
        // Without a context from initUsbDevice, nothing can be looked up.
        if (mContext == null) {
            return RESULT_UNINIT;
        }
        // Releasing first means a repeated call never keeps the previous connection or endpoints.
        release();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        return requestPermisstion(this.PID, this.VID);
    }

    /**
     * USB设备初始化
     *
     * @param mUsbDevice 操作的usb设备
     * @return RESULT_CONNECT_FAIL 失败  RESULT_SUCCESS 成功
     */
    private int usbDeviceInit(UsbDevice mUsbDevice) {
        int j;
        // Stops at the first printer-class interface; if none matches, mUsbInterface is left
        // holding the last interface, which is why its class is tested again below.
        for (j = 0; j < mUsbDevice.getInterfaceCount(); j++) {
            mUsbInterface = mUsbDevice.getInterface(j);
            if (mUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }

        // The null test covers a device with no interfaces, where the loop never assigns
        // mUsbInterface after release cleared it.
        if (mUsbInterface != null && mUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
            mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
            if (mUsbDeviceConnection != null) {
                // Passing true as the force argument lets Android detach a kernel driver that
                // holds the interface.
                if (mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
                    for (j = 0; j < mUsbInterface.getEndpointCount(); j++) {
                        UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(j);
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mUsbEndpointOutMap.put(mUsbDevice.getDeviceName(), usbEndpoint);
                        } else {
                            mUsbEndpointInMap.put(mUsbDevice.getDeviceName(), usbEndpoint);
                        }
                    }

                    // Both directions are required; for example, an interface with only an OUT
                    // endpoint fills one map, fails this test and has its connection closed.
                    if (mUsbEndpointInMap.size() != 0 && mUsbEndpointOutMap.size() != 0) {
                        return RESULT_SUCCESS;
                    } else {
                        mUsbDeviceConnection.close();
                        return RESULT_CONNECT_FAIL;
                    }
                } else {
                    mUsbDeviceConnection.close();
                    return RESULT_CONNECT_FAIL;
                }
            } else {
                return RESULT_CONNECT_FAIL;
            }
        } else {
            return RESULT_CONNECT_FAIL;
        }
    }


    /**
     * 请求权限（弹框）
     */
    private int requestPermisstion(int PID, int VID) {
        this.PID = PID;
        this.VID = VID;

        if (mUsbManager == null) {
            LogHelper.unlimitedPrintSendMsg(TAG, "UsbManager为Null 请确认传入Context");
            return RESULT_NO_DEVICE;
        }
        // The first attached device whose vendor and product IDs both match is used, and any later
        // match is ignored.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        LogHelper.unlimitedPrintSendMsg(TAG, "开始搜索usb设备....：");
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            LogHelper.unlimitedPrintSendMsg(TAG, "搜索到usb设备：" + device.toString());
            if (device.getVendorId() == VID && device.getProductId() == PID) {
                LogHelper.unlimitedPrintSendMsg(TAG, "发现目标usb设备：" + device.toString());
                mUsbDevice = device;
                if (mUsbManager.hasPermission(mUsbDevice)) {
                    return usbDeviceInit(mUsbDevice);
                } else {
                    // The grant or refusal comes back as a broadcast with
                    // Constant.ACTION_USB_PERMISSION, and this method does not wait for it.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                            new Intent(Constant.ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
                    return RESULT_NO_PERMISSTION;
                }
            }
        }
        LogHelper.unlimitedPrintSendMsg(TAG, "搜索设备结束，没搜索到设备....：");
        return RESULT_NO_DEVICE;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return mUsbDeviceConnection;
    }

    /**
     * Needs a selected device; after release mUsbDevice is null and this call throws
     * NullPointerException.
     */
    public UsbEndpoint getInEndpoint() {
        return mUsbEndpointInMap.get(mUsbDevice.getDeviceName());
    }

    public UsbEndpoint getOutEndpoint() {
        return mUsbEndpointOutMap.get(mUsbDevice.getDeviceName());
    }

    /**
     * The interface is released before the connection closes, and nulling mUsbManager makes
     * requestUSBConnection fetch it again.
     */
    public void release() {
        mUsbDevice = null;
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
            }
            mUsbDeviceConnection.close();
        }
        mUsbEndpointInMap.clear();
        mUsbEndpointOutMap.clear();
        mUsbDeviceConnection = null;
        mUsbInterface = null;
        mUsbManager = null;
    }
}
