package com.sellatra.ocomdevicesdk.device.card_reader;

/**
 * Results of M1 key verification, block read and block write.
 */
public interface OnProcessM1CardListener {

    /**
     *
     * @param success  true 验证成功 / false 验证失败
     */
    void onVerifyDone(boolean success);
    void onReadCardDone(boolean success, byte[] blockData);
    void onWriteCardDone(boolean success);
  
}
