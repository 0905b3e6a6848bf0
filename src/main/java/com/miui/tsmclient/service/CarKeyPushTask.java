/*
 * Contract for push handlers: matches decides whether a payload applies, and execute carries it
 * out; getTag defaults to the implementing class's name.
 */
package com.miui.tsmclient.service;

import android.content.Context;

import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;

import java.io.IOException;

interface CarKeyPushTask {
    void execute(Context context, CarKeyPushPayload carKeyPushPayload) throws IOException;

    boolean matches(CarKeyPushPayload carKeyPushPayload);

    default String getTag() {
        return getClass().getName();
    }
}
