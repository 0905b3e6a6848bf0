package com.miui.dalmedor.service;

import android.content.Context;

import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;

import java.io.IOException;

/**
 * One kind of car-key server push (terminate, suspend, resume, vehicle data). CarKeyPushDispatcher
 * hands a push to the first task that matches its action.
 */
public interface CarKeyPushTask {
    boolean matches(CarKeyPushPayload payload);

    void execute(Context context, CarKeyPushPayload payload) throws IOException;

    /** The tag the task logs under: its class name. */
    default String getTag() {
        return getClass().getSimpleName();
    }
}
