/*
 * Wraps the QR scanner as a single shared object that passes decoded text to one registered
 * listener, whether it comes from a serial port or from a USB scanner. Serial bytes arrive through
 * onDataReceived and are decoded as UTF-8, stripped of line breaks and handed on. The USB path
 * first tries the Vbar library and, if that fails, opens a USB connection and reads it on a
 * background thread that reassembles 64-byte packets. Both USB reader loops share the static
 * isLoop flag and the processThread field, and releaseUsbScanner uses these to stop whichever loop
 * was started.
 */
package com.sellatra.ocomdevicesdk.device.qrcode_scanner;

import android.annotation.SuppressLint;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.serial.Device;
import com.sellatra.ocomdevicesdk.utils.LogHelper;
import com.vguang.Vbar;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 扫描头对象，可监听串口数据回调
 * */
public class ScannerQRCodeDevice extends Device<ScannerQRCodeDevice> {
    private final static String TAG = ScannerQRCodeDevice.class.getSimpleName();
    /**
     * The instance is created when the holder class is first used, which happens on the first
     * getInstance call, and class initialization makes it exist only once.
     */
    private static class Holder {
        private static @SuppressLint("StaticFieldLeak") ScannerQRCodeDevice instance = new ScannerQRCodeDevice();
    }
    public static ScannerQRCodeDevice getInstance() {
        return Holder.instance;
    }
    private ScannerQRCodeDevice() {
    }

    /**
     * Holds one listener, and each set replaces the previous one; while it is null, results from
     * the serial path and from both USB loops are dropped.
     */
    private OnQRCodeScannerListener mListener = null;
    // 串口扫码回调
    public void setOnQRCodeScannerListener(OnQRCodeScannerListener listener) {
        this.mListener = listener;
    }
    // 串口扫码数据回调
    @Override
    public void onDataReceived(byte[] bytes) {
        // 解决数据
        LogHelper.printDataReceivedMsg(TAG, bytes);
        // Each call forwards only its own bytes and nothing is buffered between calls, so a code
        // that arrives split over two reads reaches the listener as two strings.
        String scanString = new String(bytes, Charset.forName("UTF-8"));
        onScanReceived(scanString);
    }
    // 扫码内容回调
    private void onScanReceived(String content) {
        if(this.mListener != null) {
            // Removes every CR and LF anywhere in the text, not just at the end, and then trims;
            // for example "ABC123\r\n" becomes "ABC123".
            content = content.replaceAll("[\r\n]", "").trim(); // 过滤串口传递数据中的换行符
            this.mListener.scanContent(content);
        }
    }

    /**
     * Points to the most recently started USB reader thread so that releaseUsbScanner can
     * interrupt it.
     */
    private Thread processThread;

    private Vbar mVBar = null;

    // 串口扫码
    public void loadSerialPort() {
        initSerialPort(Constant.SERIAL_PORT_NAME_QRCODE_SCAN, Constant.SERIAL_PORT_QRCODE_SCAN);
    }
    // USB扫码
    public void loadUsb() {
        mVBar = new Vbar();
        boolean isSuccess = mVBar.vbarOpen(); // 是否是微光扫码枪
        if (isSuccess) {
            LogHelper.unlimitedPrintSendMsg(TAG, "设置为微光扫码头");
            startUsbProcessThread(mVGuangReadRunable); // 启动微光解码读取线程
        } else {
            // When vbarOpen fails, the Vbar object is closed and cleared so that releaseUsbScanner
            // won't close it again, and then the other USB connection is tried.
            mVBar.closeDev();
            mVBar = null;
            int result = requestUSBConnection(); // 判断是否是纽特捷扫码枪
            if (result == RESULT_SUCCESS) {
                LogHelper.unlimitedPrintSendMsg(TAG, "设置为纽特捷扫码头");
                // The buffer must exist before the thread starts, because the reader fills it with
                // 64-byte bulk transfers.
                niutejiePacket = new byte[64];
                startUsbProcessThread(mNiutejieReadRunable); // 启动纽特捷解码读取线程
            } else if (result == RESULT_NO_DEVICE) {
                LogHelper.unlimitedPrintSendMsg(TAG, "纽特捷扫码头连接失败，请检查连接硬件");
            } else  {
                LogHelper.unlimitedPrintSendMsg(TAG, "已申请纽特捷扫码头usb权限，等待回复...");
            }
        }
    }

    /**
     * 新设备->逻辑板的组合扫码枪连接方法
     * **/
    public int loadNewToLogic() {
        // Does the same as the fallback branch of loadUsb, but skips Vbar and returns the result
        // code; only RESULT_SUCCESS starts a reader thread.
        int result = requestUSBConnection(); // 判断是否是纽特捷扫码枪
        if (result == RESULT_SUCCESS) {
            LogHelper.unlimitedPrintSendMsg(TAG, "设置为纽特捷扫码头");
            niutejiePacket = new byte[64];
            startUsbProcessThread(mNiutejieReadRunable); // 启动纽特捷解码读取线程
        } else if (result == RESULT_NO_DEVICE) {
            LogHelper.unlimitedPrintSendMsg(TAG, "纽特捷扫码头连接失败，请检查连接硬件");
        } else  {
            LogHelper.unlimitedPrintSendMsg(TAG, "已申请纽特捷扫码头usb权限，等待回复...");
        }
        return result;
    }

    /**
     * Static and volatile, so that the false value written by releaseUsbScanner is seen by the
     * running loop; each loop sets it true when it starts.
     */
    private static volatile boolean isLoop;
    private byte[] niutejiePacket;
    // 纽特捷扫码枪线程
    private final Runnable mNiutejieReadRunable = () -> {
        LogHelper.unlimitedPrintSendMsg(TAG, "开启纽特捷线程");
        StringBuilder sb = new StringBuilder();
        isLoop = true;
        // Each packet is read this way: byte 1 gives the payload length, the payload starts at
        // offset 5, and the last byte is 0x01 when more packets follow and 0x00 at the end of a
        // code. For example, packets of 58 and 10 payload bytes flagged 0x01 and then 0x00 become
        // one callback.
        while (isLoop) { // 由isLoop控制退出，线程中断时仅跳过读取
            try {
                if (!Thread.currentThread().isInterrupted()) {
                    if(getUsbDeviceConnection() != null && getInEndpoint() != null) {
                        // A timeout of 0 waits without limit, so isLoop is checked again only
                        // after a transfer returns.
                        int transferLength = getUsbDeviceConnection().bulkTransfer(getInEndpoint(), niutejiePacket, 64, 0);
                        // Reads shorter than 2 bytes or not exactly 64 bytes are retried at once,
                        // skipping the sleep.
                        if (transferLength > 0 && transferLength >= 2) {
                            if(transferLength == niutejiePacket.length) { // 正常长度64
                                try {
                                    // Uses the default charset; a length byte above 59 or below 0
                                    // runs past the buffer and throws, and the inner catch then
                                    // logs and skips the packet while keeping sb.
                                    String data = new String(niutejiePacket, 5, niutejiePacket[1]);
                                    // 判断是否结束
                                    if(niutejiePacket[niutejiePacket.length-1] == 0x00) {
                                        // 结束标志位判断是否有未读取内容
                                        if(sb.length()==0) {
                                            onScanReceived(data);
                                        } else {
                                            sb.append(data);
                                            onScanReceived(sb.toString());
                                            // Clears the buffer after delivery so the next code
                                            // starts empty.
                                            sb.delete(0, sb.length());
                                        }
                                    } else if (niutejiePacket[niutejiePacket.length-1] == 0x01) {
                                        sb.append(data);
                                    } else {
                                        // When the end flag is unknown, the packet is dropped and
                                        // any partial content stays in sb.
                                        LogHelper.unlimitedPrintSendMsg(TAG, "纽特捷结束位异常" + Arrays.toString(niutejiePacket));
                                    }
                                } catch (Exception warning) {
                                    LogHelper.unlimitedPrintSendMsg(TAG, "纽特捷扫码内容转换异常：" + warning.getMessage()
                                            + "    data:" + Arrays.toString(niutejiePacket));
                                    continue;
                                }
                            } else {
                                continue; // 长度异常时不休眠，直接重新读取
                            }
                        } else {
                            continue; // 长度异常时不休眠，直接重新读取
                        }
                    } else {
                        LogHelper.unlimitedPrintSendMsg(TAG, "读线程异常！     getUsbDeviceConnection() = "
                                + getUsbDeviceConnection() + "    mUsbInEndpoint = "+ getInEndpoint());
                        // A missing connection or endpoint ends the thread for good; sb is cleared
                        // and a new load is needed.
                        break;
                    }
                }
            } catch (Exception exception) {
                LogHelper.unlimitedPrintSendMsg(TAG,"接收线程处理异常："+exception.getMessage());
                continue;
            }
            try {
                // If the interrupt status is set, sleep throws at once and clears it, so the next
                // pass reads again; only isLoop=false ends the loop.
                Thread.sleep(1); // 线程休眠 不断进入唤醒状态
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
        sb.delete(0, sb.length()); // 清空内容
        LogHelper.printMsg(TAG, "已退出读取线程");
    };

    // 微光扫码枪线程
    private final Runnable mVGuangReadRunable = () -> {
        LogHelper.unlimitedPrintSendMsg(TAG, "开启微光线程");
        isLoop = true;
        while (isLoop) { // 由isLoop控制退出，线程中断时仅跳过读取
            try {
                if (!Thread.currentThread().isInterrupted()) {
                    // A non-null result goes to the listener without the CR/LF filtering used on
                    // the other paths.
                    String data = mVBar.getResultsingle(); // 获取扫码结果
                    if (data != null) {
                        if(mListener!=null) {
                            mListener.scanContent(data);
                        }
                    }
                    try {
                        Thread.sleep(1); // 线程休眠 不断进入唤醒状态
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        LogHelper.printMsg(TAG, "已退出读取线程");
    };

    // 初始化串口扫码头
    @Override
    public void initSerialPort(String serialName, int baudrate) {
        // Passes this device as the receiver, so incoming serial data reaches onDataReceived.
        openConnect(serialName, baudrate, this);
        SerialPortManager.setReadTimeInterval(serialName, 50000);
    }

    // 回收连接数据资源 释放相关
    @Override
    public void close() {
        // Releases the base-class resources and then the USB side, so a single call covers
        // whichever path was loaded.
        super.close();
        releaseUsbScanner();
    }

    public void releaseUsbScanner() {
        // 释放读取线程资源
        if(processThread!=null) {
            // isLoop is cleared before the interrupt because the interrupt alone only skips a
            // read, while the flag ends the loop at its next check.
            isLoop = false;
            processThread.interrupt();
        }
        // 扫码枪线程资源
        if (mVBar != null) {
            mVBar.closeDev();
            mVBar = null;
        }
        release();
    }

    private void startUsbProcessThread(Runnable runnable) {
        // Each start overwrites the field, so a thread started earlier can then be stopped only
        // through the shared isLoop flag.
        processThread = new Thread(runnable);
        processThread.start(); // 启动线程
    }
}
