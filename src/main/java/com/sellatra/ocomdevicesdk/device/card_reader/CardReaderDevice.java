/*
 * Drives a serial card reader as a singleton. Each public command sets nowReadType and sends a
 * frame, and onDataReceived parses every reply according to that type and routes it to the
 * matching listener. Card numbers come from a poll sent every 300 ms by a private RxTimerHelper.
 * Those replies also feed a small state machine that reports a card being laid down, kept or
 * picked up, and a filter that stops the same frame being reported twice in a row. M1 and CPU
 * commands cancel the poll first, so its replies are not parsed as theirs. CPU APDU replies that
 * arrive in chunks are joined in static buffers until the announced length is in.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

import android.annotation.SuppressLint;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.RxTimerHelper;
import com.sellatra.ocomdevicesdk.serial.Device;
import com.sellatra.ocomdevicesdk.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

import utils.HexUtils;

public class CardReaderDevice extends Device<CardReaderDevice> {
    public static final String TAG = CardReaderDevice.class.getSimpleName();

    /**
     * Values of nowReadType. -1 means no command is outstanding, and replies then fall to the
     * default case and are ignored.
     */
    private static final int READ_CARD_NUMBER = 1;
    private static final int M1_VERIFY = 2;
    private static final int M1_READ_CARD = 3;
    private static final int M1_WRITE_CARD = 4;
    private static final int CPU_FM1702_RATS = 5;
    private static final int CPU_MIFARE_PRO_APDU = 6;

    /**
     * Any of these may be null. A missing listener for the current read type sets nowReadType back
     * to -1 when the next reply arrives; for card numbers this happens only when both card
     * listeners are missing.
     */
    private OnReadCardListener mListener = null;
    private OnProcessM1CardListener mProcessM1CardListener = null;
    private OnProcessCPUCardListener mProcessCPUCardListener = null;
    private OnCardProximityStatusListener mCardProximityStatusListener = null;
    /**
     * Number last seen in the field, or null when the field is empty.
     */
    private static String proximityCardNumber = null;  //存在感应区的卡号
    /**
     * Raw frame of the last card read, compared with each new frame to suppress repeats. It is
     * cleared when a poll finds no card or when the card is switched to APDU mode.
     */
    private static byte[] mRepeatCardNumberMsg = null;  //用于重复数据过滤
    /**
     * Holds only 0 (field empty) or 1 (card present), given the assignments below.
     */
    private static long proximityCount = 0;//在感应区存在的次数
    /**
     * Chooses the parser in onDataReceived. Each command method sets it before sending.
     */
    private static int nowReadType = -1;
    /**
     * Per-instance ticker that sends the card-number poll. Only its interval is used.
     */
    private RxTimerHelper mCardReaderTask = new RxTimerHelper();

    //拼接信息临时变量
    private static int tempSpliceDataLenth = 0;
    /**
     * Splice state for a CPU APDU reply that arrives in chunks: the expected payload length, the
     * bytes gathered so far, a flag that is 1 while joining and -1 when done, and whether joining
     * is under way.
     */
    private static byte[] tempSpliceData = null;
    private static int tempSpliceFlag = 0;
    private static boolean isSplicing = false;

    /**
     * Defaults to true, so identical consecutive card reads are reported once. With false, every
     * poll hit is reported.
     */
    private static boolean isSeparateCardNumber = true;//是否分离读卡结果

    /**
     * Holder idiom: the instance is built when getInstance first touches Holder, and JVM class
     * initialisation makes that thread-safe.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        private static CardReaderDevice instance = new CardReaderDevice();
    }

    public static CardReaderDevice getInstance() {
        return CardReaderDevice.Holder.instance;
    }

    public void setOnReadCardListener(OnReadCardListener l) {
        this.mListener = l;
    }

    public void setOnProcessM1CardListener(OnProcessM1CardListener l) {
        this.mProcessM1CardListener = l;
    }

    public void setOnProcessCPUCardListener(OnProcessCPUCardListener l) {
        this.mProcessCPUCardListener = l;
    }

    public void setOnCardProximityStatusListener(OnCardProximityStatusListener l) {
        this.mCardProximityStatusListener = l;
    }

    public void loadSerialPort() {
        initSerialPort(Constant.SERIAL_PORT_NAME_CARDCODE_SCAN, Constant.SERIAL_PORT_CARDCODE_SCAN);
    }

    @Override
    public void initSerialPort(String serialPortName, int serialPortBaudrate) {
        openConnect(serialPortName, serialPortBaudrate, this);
        SerialPortManager.setReadTimeInterval(serialPortName, 500);
    }

    @Override
    public void onDataReceived(byte[] receiveByte) {
        LogHelper.printDataReceivedMsg(TAG, receiveByte);
        // Every reply goes raw to originData, tagged with the read type, before any parsing.
        if (mListener != null) {
            mListener.originData(nowReadType, receiveByte);
        }
        switch (nowReadType) {
            case READ_CARD_NUMBER:
                // null when the frame carries no card number, which counts as an empty field
                // below.
                String result = CardReaderMessageManager.readScanCard2Number(receiveByte);

                /**
                 * 判断卡移动状态
                 */
                if (mCardProximityStatusListener != null) {
                    //这次存在卡
                    if (result != null) {
                        //之前存在卡
                        if (proximityCount != 0) {
                            //持续在感应区内
                            if (proximityCount < 1) {
                                //同一张卡
                                if (result.equals(proximityCardNumber)) {
                                    proximityCount++;
                                    proximityCardNumber = result;
                                    mCardProximityStatusListener.laidDown(proximityCardNumber);
                                } else {//换了一张卡
                                    proximityCount++;
                                    String oldNum = proximityCardNumber;
                                    proximityCardNumber = result;
                                    mCardProximityStatusListener.pickedUp(oldNum);
                                    mCardProximityStatusListener.laidDown(proximityCardNumber);
                                }
                            } else {
                                //同一张卡
                                if (result.equals(proximityCardNumber)) {
                                    // Same number again: keeping fires on each poll while the card
                                    // stays, about every 300 ms.
                                    mCardProximityStatusListener.keeping(proximityCardNumber);
                                } else {//换了一张卡
                                    // A different card with no empty poll in between. The old card
                                    // is reported picked up before the new one is laid down, and
                                    // the count stays 1.
                                    String oldNum = proximityCardNumber;
                                    proximityCount = 1;
                                    proximityCardNumber = result;
                                    mCardProximityStatusListener.pickedUp(oldNum);
                                    mCardProximityStatusListener.laidDown(proximityCardNumber);
                                }
                            }
                        } else {
                            // First card after an empty field: the count goes from 0 to 1 and
                            // laidDown fires once.
                            proximityCount++;
                            proximityCardNumber = result;
                            mCardProximityStatusListener.laidDown(proximityCardNumber);
                        }
                    } else {
                        //之前是否也不存在卡
                        if (proximityCount != 0) {
                            // Empty poll after a card: pickedUp fires with the old number and the
                            // state resets. Further empty polls do nothing.
                            String oldNum = proximityCardNumber;
                            proximityCount = 0;
                            proximityCardNumber = null;
                            mCardProximityStatusListener.pickedUp(oldNum);
                        }
                    }
                }

                // Example with the filter on: polls returning card A, A, nothing, A call
                // readCardNo twice, because the empty poll clears the stored frame.
                if (result != null) {
                    if (mListener != null) {
                        if (isSeparateCardNumber) {
                            //数据去重
                            if (!HexUtils.isByteEqual(receiveByte, mRepeatCardNumberMsg)) {
                                mListener.readCardNo(result);
                            }
                            // Stored whether or not it was reported, so only a changed frame, or
                            // one after an empty poll, reaches the listener.
                            mRepeatCardNumberMsg = receiveByte;
                        } else {
                            mListener.readCardNo(result);
                        }
                    }
                } else {
                    mRepeatCardNumberMsg = null;
                }

                // With no listener for card results, the type drops to -1, so later poll replies
                // hit the default case. This does not stop the poll timer.
                if (mListener == null && mCardProximityStatusListener == null) {
                    nowReadType = -1;
                }
                break;
            case M1_VERIFY:
                if (mProcessM1CardListener != null) {
                    // checkResult turns the reply into a pass or fail flag. Write replies use it
                    // too.
                    boolean verifyResult = CardReaderMessageManager.checkResult(receiveByte);
                    mProcessM1CardListener.onVerifyDone(verifyResult);
                } else {
                    nowReadType = -1;
                }
                break;
            case M1_READ_CARD:
                if (mProcessM1CardListener != null) {
                    byte[] readDataResult = CardReaderMessageManager.readM1BlockData(receiveByte);
                    // A null result from the parser means failure. The raw frame is then handed
                    // back with false instead of the block data.
                    if (readDataResult != null) {
                        mProcessM1CardListener.onReadCardDone(true, readDataResult);
                    } else {
                        mProcessM1CardListener.onReadCardDone(false, receiveByte);
                    }
                } else {
                    nowReadType = -1;
                }
                break;
            case M1_WRITE_CARD:
                if (mProcessM1CardListener != null) {
                    boolean writeResult = CardReaderMessageManager.checkResult(receiveByte);
                    mProcessM1CardListener.onWriteCardDone(writeResult);
                } else {
                    nowReadType = -1;
                }
                break;
            case CPU_FM1702_RATS:
                if (mProcessCPUCardListener != null) {
                    //切换APDU时清空之前记录去重数据
                    mRepeatCardNumberMsg = null;
                    int mSwitchAPDURestultLenth = CardReaderMessageManager.readCPUAPDULenth(receiveByte);
                    // -1 from the length reader marks a failed reply, and the raw frame then goes
                    // to the listener.
                    if (mSwitchAPDURestultLenth != -1) {
                        byte[] mSwitchAPDURestultData = CardReaderMessageManager.readCPUAPDUData(receiveByte);
                        mProcessCPUCardListener.onSwitchAPDUDone(true, mSwitchAPDURestultLenth, mSwitchAPDURestultData);
                    } else {
                        mProcessCPUCardListener.onSwitchAPDUDone(false, -1, receiveByte);
                    }
                } else {
                    nowReadType = -1;
                }
                break;
            case CPU_MIFARE_PRO_APDU:
                if (mProcessCPUCardListener != null) {
                    //如果之前是拼接模式
                    if (isSplicing && tempSpliceFlag == 1) {
                        byte[] lastData = tempSpliceData;
                        byte[] tempData = new byte[lastData.length + receiveByte.length];
                        System.arraycopy(lastData, 0, tempData, 0, lastData.length);
                        System.arraycopy(receiveByte, 0, tempData, lastData.length, receiveByte.length);
                        //判断数据长度是否接收完毕
                        if (tempData.length < tempSpliceDataLenth + 2) {
                            tempSpliceData = tempData;
                            return;
                        } else {
                            //数据接收完毕执行数据返回
                            int mOperationAPDURestultLenth = CardReaderMessageManager.readCPUAPDULenth(tempData);
                            if (mOperationAPDURestultLenth != -1) {
                                byte[] mOperationAPDURestultData = CardReaderMessageManager.readCPUAPDUData(tempData);
                                mProcessCPUCardListener.onOperationAPDUDone(true, mOperationAPDURestultLenth, mOperationAPDURestultData);
                            } else {
                                mProcessCPUCardListener.onOperationAPDUDone(false, -1, tempData);
                            }
                            // Reset so that the next reply is treated as the first chunk of a new
                            // answer.
                            isSplicing = false;
                            tempSpliceData = null;
                            tempSpliceFlag = -1;
                            return;
                        }
                    }
                    //开始拼接卡片回复数据，返回拼接状态
                    int spliceDataLenth = CardReaderMessageManager.readCPUAPDUHeadLenth(receiveByte);
                    //如果小于设置预估值+2(crc byte),则数据拼接
                    if (receiveByte.length < spliceDataLenth + 2) {
                        // Too short, so keep it and wait. The next frame received goes through the
                        // continuation branch above.
                        isSplicing = true;
                        tempSpliceFlag = 1;
                        tempSpliceData = receiveByte;
                        tempSpliceDataLenth = spliceDataLenth;
                    } else {
                        //数据接收完毕执行数据返回
                        int mOperationAPDURestultLenth = CardReaderMessageManager.readCPUAPDULenth(receiveByte);
                        if (mOperationAPDURestultLenth != -1) {
                            byte[] mOperationAPDURestultData = CardReaderMessageManager.readCPUAPDUData(receiveByte);
                            mProcessCPUCardListener.onOperationAPDUDone(true, mOperationAPDURestultLenth, mOperationAPDURestultData);
                        } else {
                            mProcessCPUCardListener.onOperationAPDUDone(false, -1, receiveByte);
                        }
                    }
                } else {
                    nowReadType = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 读卡重复数据是否分开处理,默认分开
     *
     * @param isSeparateCardNumber
     */
    public void setSeparateCardNumber(boolean isSeparateCardNumber) {
        // A static field, so the setting holds for the shared instance until it is changed.
        CardReaderDevice.isSeparateCardNumber = isSeparateCardNumber;
    }

    /**
     * 读卡器 开始读卡(提供高频读卡2功能)
     */
    public void startReadCardNo() {
        nowReadType = READ_CARD_NUMBER;
        // Sends the scan command every 300 ms, and its replies arrive in onDataReceived as
        // READ_CARD_NUMBER. Calling this again restarts the interval.
        startCardReaderIntervalTask(300, (data) -> {
            LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatScanCard2Message());
            sendMessageForResult(CardReaderMessageManager.creatScanCard2Message());
        });
    }

    /**
     * 读卡器 停止读卡(提供高频读卡2功能)
     */
    public void stopReadCardNo() {
        // The type is cleared along with the timer, so any reply still in flight is ignored.
        nowReadType = -1;
        stopCardReaderIntervalTask();
    }

    /**
     * 读卡器 M1卡密码验证
     *
     * @param verifyMode 密码验证模式(密码A、密码B)
     * @param sectorCode 区块编号
     * @param cardPwd    密码
     */
    public void m1_verify(byte verifyMode, int sectorCode, byte[] cardPwd) {
        // Stops the card-number poll so its replies are not parsed as the verify result. The other
        // M1 commands take the same step.
        mCardReaderTask.cancelInterval();
        nowReadType = M1_VERIFY;
        LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatM1Verify(verifyMode, sectorCode, cardPwd));
        sendMessageForResultAsync(CardReaderMessageManager.creatM1Verify(verifyMode, sectorCode, cardPwd));
    }

    /**
     * 读卡器 M1卡读卡
     *
     * @param sectorCode 区块编号
     */
    public void m1_readCard(int sectorCode) {
        mCardReaderTask.cancelInterval();
        nowReadType = M1_READ_CARD;
        LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatM1ReadCard(sectorCode));
        sendMessageForResultAsync(CardReaderMessageManager.creatM1ReadCard(sectorCode));
    }

    /**
     * 读卡器 M1卡读卡(多数据读取)
     *
     * @param sectorCodes 区块编号
     */
    public void m1_readCard(int... sectorCodes) {
        mCardReaderTask.cancelInterval();
        nowReadType = M1_READ_CARD;
        // Builds one read frame per block and sends them with a delay of 40 between them, and each
        // reply fires onReadCardDone separately. With no blocks nothing is sent, but the poll is
        // still stopped and the type is set. A single int argument resolves to the overload above.
        if (sectorCodes.length > 0) {
            byte[][] mReadCmd = new byte[sectorCodes.length][];
            for (int i = 0; i < sectorCodes.length; i++) {
                mReadCmd[i] = CardReaderMessageManager.creatM1ReadCard(sectorCodes[i]);
            }
            LogHelper.printSendMsg(TAG, mReadCmd);
            sendMessageForResultAsyncDelay(40, mReadCmd);
        }
    }

    /**
     * 读卡器 M1卡写卡
     *
     * @param sectorCode 区块编号
     * @param cardData   数据
     */
    public void m1_writeCard(int sectorCode, byte[] cardData) {
        mCardReaderTask.cancelInterval();
        nowReadType = M1_WRITE_CARD;
        LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatM1WriteCard(sectorCode, cardData));
        sendMessageForResultAsync(CardReaderMessageManager.creatM1WriteCard(sectorCode, cardData));
    }

    /**
     * 读卡器 M1卡写卡(多数据写入)
     * Map<区号, 卡数据>
     *
     * @param cmdMap 区块编号和对应卡数据
     */
    @SuppressLint("CheckResult")
    public void m1_writeCard(HashMap<Integer, byte[]> cmdMap) {
        mCardReaderTask.cancelInterval();
        nowReadType = M1_WRITE_CARD;
        // Frames follow HashMap iteration order, not insertion order, so the blocks are written in
        // no set order. A null map sends nothing.
        if (cmdMap != null) {
            byte[][] mWriteCmd = new byte[cmdMap.size()][];
            int i = 0;
            for (Map.Entry<Integer, byte[]> entry : cmdMap.entrySet()) {
                mWriteCmd[i] = CardReaderMessageManager.creatM1WriteCard(entry.getKey(), entry.getValue());
                i++;
            }
            LogHelper.printSendMsg(TAG, mWriteCmd);
            sendMessageForResultAsyncDelay(40, mWriteCmd);
        }
    }

    /**
     * 读卡器 CPU卡切换APDU模式
     */
    public void cpu_switchAPDU() {
        // stopReadCardNo cancels the poll and clears the type, which is then set for the APDU
        // switch.
        stopReadCardNo();
        nowReadType = CPU_FM1702_RATS;
        LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatCPUSwitch2APDU());
        sendMessageForResultAsync(CardReaderMessageManager.creatCPUSwitch2APDU());
    }

    /**
     * 读卡器 CPU卡操作APDU指令
     *
     * @param operationLenth APDU操作数据长度
     * @param operationAPDU  APDU中各个操作数
     */
    public void cpu_operationAPDU(int operationLenth, byte[] operationAPDU) {
        stopReadCardNo();
        nowReadType = CPU_MIFARE_PRO_APDU;
        // Drops any unfinished splice, so a stale partial reply is not joined to this command's
        // answer.
        isSplicing = false;
        LogHelper.printSendMsg(TAG, CardReaderMessageManager.creatCPUOperationAPDU(operationLenth, operationAPDU));
        sendMessageForResultAsync(CardReaderMessageManager.creatCPUOperationAPDU(operationLenth, operationAPDU));
    }

    /**
     * 开始高频读卡任务
     *
     * @param milliseconds 时间间隔
     * @param mission      任务回调
     */
    private void startCardReaderIntervalTask(long milliseconds, RxTimerHelper.IRxTimerNext mission) {
        // Any running poll is cancelled before the new interval starts, so only one poll runs at a
        // time.
        mCardReaderTask.cancelInterval();
        mCardReaderTask.interval(milliseconds, mission);
    }

    /**
     * 停止高频读卡任务
     */
    private void stopCardReaderIntervalTask() {
        nowReadType = -1;
        mCardReaderTask.cancelInterval();
    }
}
