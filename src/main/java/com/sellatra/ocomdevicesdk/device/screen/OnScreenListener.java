package com.sellatra.ocomdevicesdk.device.screen;

/**
 * 屏幕监听
 */
public interface OnScreenListener {

}
