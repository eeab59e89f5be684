/*
 * Callbacks giving success, response length and response bytes for the APDU switch step and for
 * each APDU operation.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

public interface OnProcessCPUCardListener {
    void onSwitchAPDUDone(boolean success, int apduContentLenth, byte[] apduContent);
    void onOperationAPDUDone(boolean success, int apduContentLenth, byte[] apduContent);
}
