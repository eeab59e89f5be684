/*
 * Callbacks for a decoded card number and for raw reply bytes tagged with a read type.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

public interface OnReadCardListener {

    void readCardNo(String cardNo);
    void originData(int readType,byte[] origin);
}
