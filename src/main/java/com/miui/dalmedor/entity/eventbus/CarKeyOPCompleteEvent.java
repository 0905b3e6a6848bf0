/*
 * Has no fields, so an instance conveys nothing beyond its type.
 */
package com.miui.dalmedor.entity.eventbus;

/**
 * 用来监听车钥匙各种操提示弹窗是否完全关闭
 */
public class CarKeyOPCompleteEvent {
    public CarKeyOPCompleteEvent() {
    }
}
