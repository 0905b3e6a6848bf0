/*
 * Wraps one CarKeyCardInfo reference fixed at construction; a null argument is stored and returned
 * unchanged.
 */
package com.miui.dalmedor.entity.eventbus;

import com.miui.dalmedor.entity.CarKeyCardInfo;

public class CarKeyCardInfoEvent {
    private CarKeyCardInfo mCardInfo;

    public CarKeyCardInfoEvent(CarKeyCardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CarKeyCardInfo getCardInfo() {
        return mCardInfo;
    }

}
