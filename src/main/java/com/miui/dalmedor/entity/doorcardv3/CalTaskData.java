package com.miui.dalmedor.entity.doorcardv3;

public class CalTaskData {
}
