/*
 * Contract for components that receive an Android Handler and post messages to it.
 */
package com.miui.dalmedor.ui.inapp;

import android.os.Handler;
import android.os.Message;

public interface InAppHandler {
    void setHandler(Handler handler);

    void postMessage(int what);

    void postMessage(Message message);

}
