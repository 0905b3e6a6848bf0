package com.miui.dalmedor.entity.eventbus;

/**
 * Posted when a bank card was removed, so card lists reload.
 */
public class MiPayRemoveEvent {
}
