package com.miui.dalmedor.entity.evreza;

public class GenerateSessionInfo {
}
