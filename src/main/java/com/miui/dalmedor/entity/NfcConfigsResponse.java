package com.miui.dalmedor.entity;

public class NfcConfigsResponse {
    public static class NfcConfigs {}
}
