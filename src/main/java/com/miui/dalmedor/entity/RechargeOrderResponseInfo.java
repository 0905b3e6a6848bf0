package com.miui.dalmedor.entity;

public class RechargeOrderResponseInfo {
}
