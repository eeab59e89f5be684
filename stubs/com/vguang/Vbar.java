/*
 * 替身(stand-in)：代替微光(Vguang)扫码头驱动 com.vguang.Vbar，只含SDK调用的成员。
 * 系统属性 vbar.device 指向一个可读文件时视为已接入微光扫码头，每行是一次扫码结果；未设置时视为未接入。
 */
package com.vguang;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Vbar {

    private static final String TAG = Vbar.class.getSimpleName();

    private BufferedReader mReader = null;

    /**
     * 打开微光扫码头
     *
     * @return 是否打开成功
     */
    public boolean vbarOpen() {
        String device = System.getProperty("vbar.device");
        if (device == null) {
            return false;
        }
        try {
            mReader = new BufferedReader(new FileReader(device));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "微光扫码头打开失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取一次扫码结果，暂无结果时返回null
     */
    public String getResultsingle() {
        try {
            return mReader == null ? null : mReader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 关闭设备
     */
    public void closeDev() {
        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                Log.e(TAG, "微光扫码头关闭失败：" + e.getMessage());
            }
            mReader = null;
        }
    }
}
