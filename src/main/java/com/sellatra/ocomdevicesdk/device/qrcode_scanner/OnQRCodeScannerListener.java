package com.sellatra.ocomdevicesdk.device.qrcode_scanner;

/**
 * 扫描结果回调 <br />
 * */
public interface OnQRCodeScannerListener {
    /**
     * 二维码内容回调<br />
     * @param content 回调二维码内容<br />
     * */
    void scanContent(String content);
}
