/*
 * Turns a raw push message into a car-key action. The JSON string is parsed into a
 * CarKeyPushPayload, and a fixed list of six handlers is then checked in order. Only the first
 * handler whose matches accepts the payload has execute called, with the caller's Context. If the
 * input is null, the method logs it and returns. If no handler matches, nothing runs.
 */
package com.miui.tsmclient.service;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;
import com.miui.dalmedor.service.CarKeyPushTask;
import com.miui.dalmedor.service.ResumeDevicePayloadHandler;
import com.miui.dalmedor.service.ResumeKeyPayloadHandler;
import com.miui.dalmedor.service.SuspendDevicePayloadHandler;
import com.miui.dalmedor.service.SuspendKeyPayloadHandler;
import com.miui.dalmedor.service.TerminateKeyPayloadHandler;
import com.miui.dalmedor.service.VehicleDataPayloadHandler;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CarKeyPushDispatcher {
    public static void dispatch(Context context, String str) throws IOException {
        Logger.logVerbose("iccoa task content:" + str);
        // A null string is logged and dropped before Gson sees it, so the parse below only runs on
        // non-null input.
        if (str == null) {
            Logger.logWarn("invalid push data, payload is null");
            return;
        }
        CarKeyPushPayload carKeyPushPayload = new Gson().fromJson(str, CarKeyPushPayload.class);
        // The order in which handlers are added is the order of priority: terminate is tested
        // first and vehicle data last, so a payload that several handlers accept goes to the
        // earliest one.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new TerminateKeyPayloadHandler());
        arrayList.add(new SuspendKeyPayloadHandler());
        arrayList.add(new ResumeKeyPayloadHandler());
        arrayList.add(new SuspendDevicePayloadHandler());
        arrayList.add(new ResumeDevicePayloadHandler());
        arrayList.add(new VehicleDataPayloadHandler());
        Iterator it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CarKeyPushTask carKeyPushTask = (CarKeyPushTask) it.next();
            if (carKeyPushTask.matches(carKeyPushPayload)) {
                carKeyPushTask.execute(context, carKeyPushPayload);
                // Stops after the first match, so at most one handler runs per push; an
                // IOException from execute leaves the loop and reaches the caller.
                break;
            }
        }
    }
}
