package com.sellatra.ocomdevicesdk.device.keybroad;

/**
 * 键盘回调接口
 */
public interface OnKeybroadListener {
    /**
     * 键盘输入
     * @param keyValue 输入的键值
     */
    void keyPress(String keyValue);

    /**
     * 键盘原始数据
     * @param originData 原始数据
     */
    void originData(byte[] originData);
}
