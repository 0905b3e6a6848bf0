package com.miui.dalmedor.entity;

public class MyPositionInfo {
}
