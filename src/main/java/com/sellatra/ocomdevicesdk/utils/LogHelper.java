/*
 * Static helpers that write to logcat at error level and turn byte payloads into text with
 * HexUtils.bytesToHexString. Every helper except unlimitedPrintSendMsg does nothing unless
 * OCOMDeviceLoader.logcatIsOpen is true.
 */
package com.sellatra.ocomdevicesdk.utils;

import android.util.Log;

import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import utils.HexUtils;

public class LogHelper {

    /**
     * Logs whatever the switch says; UsbChecker uses it so device search messages always appear.
     */
    public static void unlimitedPrintSendMsg(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    public static void printMsg(String TAG, String msg) {
        if (OCOMDeviceLoader.logcatIsOpen) {
            Log.e(TAG, msg);
        }
    }

    public static void printSendMsg(String TAG, byte[] data) {
        if (OCOMDeviceLoader.logcatIsOpen) {
            Log.e(TAG, "send：-->" + HexUtils.bytesToHexString(data));
        }
    }

    /**
     * Writes one log line for each array in the batch, in order.
     */
    public static void printSendMsg(String TAG, byte[][] data) {
        if (OCOMDeviceLoader.logcatIsOpen) {
            for (byte[] bytes : data) {
                Log.e(TAG, "send-->" + HexUtils.bytesToHexString(bytes));
            }
        }
    }

    public static void printDataReceivedMsg(String TAG, byte[] data) {
        if (OCOMDeviceLoader.logcatIsOpen) {
            Log.e(TAG, "received<--" + HexUtils.bytesToHexString(data));
        }
    }

    public static void printDataReceivedMsg(String TAG, byte[][] data) {
        if (OCOMDeviceLoader.logcatIsOpen) {
            for (byte[] bytes : data) {
                Log.e(TAG, "received<--" + HexUtils.bytesToHexString(bytes));
            }
        }
    }
}
