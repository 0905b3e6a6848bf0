package com.miui.dalmedor.entity.eventbus;

public class MiPayBindEvent {
}
