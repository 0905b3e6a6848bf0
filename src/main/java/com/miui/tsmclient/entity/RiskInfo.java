package com.miui.tsmclient.entity;

public class RiskInfo {
}
