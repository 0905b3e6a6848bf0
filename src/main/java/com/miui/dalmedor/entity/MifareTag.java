package com.miui.dalmedor.entity;

public class MifareTag {
}
