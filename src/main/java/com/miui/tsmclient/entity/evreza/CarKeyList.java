package com.miui.tsmclient.entity.evreza;

public class CarKeyList {
}
