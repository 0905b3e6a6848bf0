// Stand-in for the phone's wearable companion app (package com.mi.health): its NFC open service, which tells the wallet the watches bound to the phone.
package stubs.device;

import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.nfc.NfcOpenService;

/**
 * The companion app's NFC open service (action com.mi.health.nfc.XMOPENSERVICE): it answers the
 * watches bound to the phone, each with its device id, model, name and type, as
 * {resultCode, resultMsg, list}. No watch is bound until one is added.
 */
public final class WearApp extends NfcOpenService.Stub {
    public static final String PACKAGE = "com.mi.health";
    public static final String ACTION = "com.mi.health.nfc.XMOPENSERVICE";
    private static final String DESCRIPTOR = "com.mi.health.nfc.opensdk.IXMWearNfcOpenService";

    private final List<JSONObject> watches = new CopyOnWriteArrayList<>();

    public WearApp() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Binds a watch to the phone. */
    public WearApp addWatch(String did, String model, String name, int type) throws JSONException {
        watches.add(new JSONObject().put("did", did).put("model", model).put("name", name).put("type", type));
        return this;
    }

    @Override
    public String getNfcInfo() {
        try {
            return new JSONObject().put("resultCode", 0).put("resultMsg", "").put("list", new JSONArray(watches)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
