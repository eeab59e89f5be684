/*
 * 替身(stand-in)：代替终端自带的串口原生库 com.castle.serialport，只含SDK调用的成员。
 * 直接读写串口设备文件；Java无法设置波特率(伪终端也没有波特率)，baudrate 只记录不使用。
 * 系统属性 serialport.root 设置时加在每个串口路径前面，把代码里固定的 /dev/ttysWK2 等指向本机(如 socat 伪终端)。
 */
package com.castle.serialport;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPortManager {

    private static final String TAG = SerialPortManager.class.getSimpleName();

    private static final Map<String, Port> mPorts = new ConcurrentHashMap<>();

    /**
     * 串口数据回调
     */
    public interface OnReadListener {
        void onDataReceived(byte[] bytes);
    }

    private static class Port {
        private RandomAccessFile mFile;
        private FileChannel mChannel;
        private volatile int mReadInterval = 0; // 每次读取后的暂停时间(微秒)
        private volatile boolean isReading = true;
    }

    /**
     * 打开串口，listener 不为空时开启读取线程
     */
    public static synchronized void openSerialPort(String path, int baudrate, OnReadListener listener) {
        if (path == null || mPorts.containsKey(path)) {
            return;
        }
        Port port = new Port();
        try {
            port.mFile = new RandomAccessFile(System.getProperty("serialport.root", "") + path, "rw");
        } catch (IOException e) {
            Log.e(TAG, "串口打开失败：" + path + "  " + e.getMessage());
            return;
        }
        port.mChannel = port.mFile.getChannel();
        mPorts.put(path, port);
        if (listener != null) {
            Thread readThread = new Thread(() -> readLoop(port, listener), "serial-" + path);
            readThread.setDaemon(true);
            readThread.start();
        }
    }

    private static void readLoop(Port port, OnReadListener listener) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        while (port.isReading) {
            try {
                buffer.clear();
                int length = port.mChannel.read(buffer);
                if (length < 0) {
                    break;
                }
                if (length > 0 && port.isReading) {
                    listener.onDataReceived(Arrays.copyOf(buffer.array(), length));
                }
                int interval = port.mReadInterval;
                Thread.sleep(interval / 1000, (interval % 1000) * 1000);
            } catch (IOException | InterruptedException e) {
                break;
            }
        }
    }

    /**
     * 设置每次读取后的暂停时间(微秒)
     */
    public static void setReadTimeInterval(String path, int interval) {
        Port port = path == null ? null : mPorts.get(path);
        if (port != null) {
            port.mReadInterval = interval;
        }
    }

    /**
     * 按顺序发送多条数据，串口未打开时不发送
     */
    public static void sendBytes(String path, byte[][] msgs, int flags) {
        Port port = path == null ? null : mPorts.get(path);
        if (port == null || msgs == null) {
            return;
        }
        synchronized (port) {
            try {
                for (byte[] msg : msgs) {
                    if (msg != null) {
                        port.mFile.write(msg);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "串口发送失败：" + path + "  " + e.getMessage());
            }
        }
    }

    /**
     * 关闭串口并停止读取线程
     */
    public static synchronized void closeSerialPort(String path) {
        Port port = path == null ? null : mPorts.remove(path);
        if (port != null) {
            port.isReading = false;
            try {
                port.mFile.close();
            } catch (IOException e) {
                Log.e(TAG, "串口关闭失败：" + path + "  " + e.getMessage());
            }
        }
    }
}
