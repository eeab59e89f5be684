package com.sellatra.ocomdevicesdk.device.card_reader_id;

/**
 * 读身份证回调接口
 */
public interface OnReadIDCardListener {
    /**
     * 读身份证回调结果
     * @param cardNo  身份证顺序卡号
     */
    void readCardNo(String cardNo);
}
