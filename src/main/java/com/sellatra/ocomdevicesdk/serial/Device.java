/*
 * Base class for devices driven over a serial port, which also inherits USB lookup from
 * UsbChecker. openConnect must run first. It stores the port path and baud rate, opens the port
 * through SerialPortManager, creates a single-thread scheduler and starts a consumer thread that
 * drains a bounded queue. The plain send methods write to the port at once, while the Async
 * variants only enqueue and leave the consumer to send each array in arrival order. Delayed sends
 * and closing share the one scheduler thread, so they run one after another.
 */
package com.sellatra.ocomdevicesdk.serial;

import android.util.Log;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.utils.LogHelper;
import com.sellatra.ocomdevicesdk.utils.UsbChecker;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import utils.HexUtils;

public abstract class Device<T> extends UsbChecker implements SerialPortManager.OnReadListener {
    private static final String TAG = Device.class.getSimpleName();

    private String mPath = null;
    private int mBaudrate = -1;


    /**
     * Created by the first openConnect and reused afterwards; its single thread serialises delayed
     * sends and port closing.
     */
    private Scheduler SCHEDULER;

    /**
     * With capacity 30, once 30 arrays are waiting, put in the Async methods blocks the caller
     * until the consumer thread takes one.
     */
    private int QUEUE_LENTH = 30;
    private LinkedBlockingQueue<byte[]> mAsyncQueue = new LinkedBlockingQueue<>(QUEUE_LENTH);

    private Thread mAsycSendThread;
    /**
     * Cleared by each openConnect and set by close; the consumer loop tests it before each take.
     */
    private boolean isFinish = false;

    protected void openConnect(String serialName, int baudrate) {
        openConnect(serialName, baudrate, null);
    }


    protected void openConnect(String serialName, int baudrate, SerialPortManager.OnReadListener listener) {

        // A null name or negative baud rate returns before any field except isFinish changes, so
        // an earlier path, baud rate and scheduler stay in place.
        isFinish = false;

        if (serialName == null) {
            Log.e(TAG, "串口名不能为空");
            return;
        }

        if (baudrate < 0) {
            Log.e(TAG, "串口名不能为空");
            return;
        }

        if (SCHEDULER == null) {
            SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor());
        }

        this.mPath = serialName;
        this.mBaudrate = baudrate;
        SerialPortManager.openSerialPort(mPath, mBaudrate, listener);

        // A consumer is started only when none exists or the earlier one has ended, so repeated
        // openConnect calls share one consumer thread.
        if (mAsycSendThread == null || !mAsycSendThread.isAlive()) {
            mAsycSendThread = new Thread(() -> {
                while (!isFinish) {
                    try {
                        // take blocks until an array is queued; an interrupt is logged and the
                        // loop goes on while isFinish is false.
                        byte[] msg = mAsyncQueue.take();
                        sendMessageForResult(msg);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            });

            mAsycSendThread.start();

        }
    }


    protected void sendMessage(byte[] msg) {
        if (msg == null) {
            Log.e(TAG, "不能发送空内容");
            return;
        }

        if (checkInit()) {
            LogHelper.printSendMsg(TAG, msg);
            SerialPortManager.sendBytes(mPath, new byte[][]{msg}, 2);
        }
    }


    protected void sendMessage(byte[]... msgs) {
        if (msgs == null) {
            Log.e(TAG, "不能发送空内容");
            return;
        }
        if (checkInit()) {
            LogHelper.printSendMsg(TAG, msgs);
            SerialPortManager.sendBytes(mPath, msgs, 2);
        }
    }

    /**
     * Uses the same write path as sendMessage and does not wait for any reply.
     */
    protected void sendMessageForResult(byte[] msg) {
        if (msg == null) {
            Log.e(TAG, "不能发送空内容");
            return;
        }
        if (checkInit()) {
            LogHelper.printSendMsg(TAG, msg);
            SerialPortManager.sendBytes(mPath, new byte[][]{msg}, 2);
        }
    }

    protected void sendMessageForResult(byte[]... msgs) {
        if (msgs == null) {
            Log.e(TAG, "不能发送空内容");
            return;
        }
        if (checkInit()) {
            LogHelper.printSendMsg(TAG, msgs);
            SerialPortManager.sendBytes(mPath, msgs, 2);
        }
    }

    protected void sendMessageAsync(byte[] msg) {
        if (msg == null) {
            Log.e(TAG, "sendMessageAsync 不能发送空内容");
            return;
        }

        if (checkInit()) {
            try {
                mAsyncQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Arrays are queued one at a time in order; if the thread is interrupted while waiting for
     * room, the arrays after that point are not queued.
     */
    protected void sendMessageAsync(byte[]... msgs) {
        if (msgs == null) {
            Log.e(TAG, "sendMessageAsync 不能发送空内容");
            return;
        }
        if (checkInit()) {
            try {
                for (byte[] temp : msgs) {
                    mAsyncQueue.put(temp);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void sendMessageForResultAsync(byte[] msg) {
        if (msg == null) {
            Log.e(TAG, "sendMessageForResultAsync 不能发送空内容");
            return;
        }
        if (checkInit()) {
            try {
                mAsyncQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void sendMessageForResultAsync(byte[]... msgs) {
        if (msgs == null) {
            Log.e(TAG, "sendMessageForResultAsync 不能发送空内容");
            return;
        }
        if (checkInit()) {
            try {
                for (byte[] temp : msgs) {
                    mAsyncQueue.put(temp);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 顺序发送多条数据
     *
     * @param msgs   多条数据
     * @param period 发送间隔
     */
    private void sendMessageForResultDelay(long period, byte[]... msgs) {
        // Sends each array with sendMessage and sleeps period milliseconds after each one, the
        // last included; for example, period 100 with three arrays sends at about 0, 100 and 200
        // ms and completes near 300 ms.
        Maybe.create((MaybeOnSubscribe<Boolean>) maybeEmitter -> {
            for (byte[] tempMessage : msgs) {
                sendMessage(tempMessage);
                Thread.sleep(period);
            }
            maybeEmitter.onSuccess(true);
        }).subscribeOn(SCHEDULER).unsubscribeOn(SCHEDULER).observeOn(SCHEDULER).subscribe();

    }

    /**
     * 顺序发送多条数据
     *
     * @param msgs   多条数据
     * @param period 发送间隔
     */
    protected void sendMessageForResultAsyncDelay(long period, byte[]... msgs) {
        // Same timing as the method above, but through sendMessageForResult; because SCHEDULER has
        // one thread, a second batch starts only after the first has finished sleeping.
        Maybe.create((MaybeOnSubscribe<Boolean>) maybeEmitter -> {
            for (byte[] tempMessage : msgs) {
                sendMessageForResult(tempMessage);
                Thread.sleep(period);
            }
            maybeEmitter.onSuccess(true);
        }).subscribeOn(SCHEDULER).unsubscribeOn(SCHEDULER).observeOn(SCHEDULER).subscribe();
    }

    protected void sendMessageForResultAsyncDelay(long period, byte[] msg) {
        // Maybe.timer counts on its own default scheduler, and observeOn moves the single send
        // onto SCHEDULER behind any batch already running there.
        Maybe.timer(period, TimeUnit.MILLISECONDS).subscribeOn(SCHEDULER).unsubscribeOn(SCHEDULER).observeOn(SCHEDULER).
                subscribe(
                        time -> {
                            sendMessageForResult(msg);
                        }
                );

    }

    /**
     * True once openConnect has passed its checks and stored a path and baud rate; otherwise every
     * send method logs and skips the write.
     */
    private boolean checkInit(){
        if (this.mPath == null) {
            Log.e(TAG, "请先初始化并打开连接");
            return false;
        }

        if (this.mBaudrate < 0) {
            Log.e(TAG, "请先初始化并打开连接");
            return false;
        }

        return true;
    }

    private String[] changeMessage(byte[][] commands) {
        String[] cmdStr = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            cmdStr[i] = HexUtils.bytesToHexString(commands[i]);
        }
        return cmdStr;
    }

    /**
     * SCHEDULER is non-null here, because openConnect creates it before it sets mPath.
     */
    public void close() {
        if (this.mPath != null) {

            isFinish = true;
            mAsyncQueue.clear();
            // Closing runs on SCHEDULER, so it happens after any delayed sends already scheduled
            // there.
            Maybe.create(maybeEmitter -> SerialPortManager.closeSerialPort(mPath))
                    .subscribeOn(SCHEDULER)
                    .unsubscribeOn(SCHEDULER)
                    .observeOn(SCHEDULER).subscribe();


        }
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        LogHelper.printDataReceivedMsg(TAG, bytes);
    }

    public void checkDevice() {
        // Sends a single zero byte through sendMessage, so openConnect must have run first.
        sendMessage(new byte[]{0x00});
    }

    public abstract void initSerialPort(String serialName, int baudrate);
}
