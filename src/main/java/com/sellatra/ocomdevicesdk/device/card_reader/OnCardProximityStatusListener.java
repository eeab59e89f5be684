/*
 * Callbacks for card presence changes, each given the card number as text.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

public interface OnCardProximityStatusListener {
    void pickedUp(String cardNo);
    void laidDown(String cardNo);
    void keeping(String cardNo);
}
