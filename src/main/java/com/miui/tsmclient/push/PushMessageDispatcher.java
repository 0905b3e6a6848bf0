/*
 * Turns a push message's JSON extras into an activity launch. The payload's "entry" object names a
 * type. "action" builds an implicit intent for the action string in "id", optionally limited to
 * "package", and "class" builds an explicit intent for the class named in "id". Both paths copy
 * the "extras" array into String extras through fillIntentExtra and start the activity from the
 * given context. Malformed JSON is logged and the message is dropped.
 */
package com.miui.tsmclient.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.ReflectUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageDispatcher {
    private static final String JSON_ENTRY = "entry";
    private static final String JSON_TYPE = "type";
    private static final String JSON_ID = "id";
    private static final String JSON_PKG = "package";
    private static final String JSON_EXTRA = "extras";
    private static final String JSON_EXTRA_KEY = "key";
    private static final String JSON_EXTRA_VALUE = "value";
    private static final String JSON_EXTRA_TYPE = "type";
    private static final String TYPE_ACTION = "action";
    private static final String TYPE_CLASS = "class";

    public static void dispatch(Context context, String extras) {
        if (context == null || TextUtils.isEmpty(extras)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(extras);
            // getJSONObject throws when "entry" is missing, which ends in the catch below with
            // nothing launched.
            JSONObject content = object.getJSONObject(JSON_ENTRY);
            String pushType = content.optString(JSON_TYPE);
            // action or class name
            String cmd = content.optString(JSON_ID);
            // optString returns "" for missing keys, so an entry without a type or id is ignored.
            // An unknown type matches neither branch and launches nothing.
            if (TextUtils.isEmpty(pushType) || TextUtils.isEmpty(cmd)) {
                return;
            }
            if (TYPE_ACTION.equals(pushType)) {
                // Unlike the other fields, "package" is required here: getString throws if it is
                // absent, and the catch drops the message. An empty value only skips setPackage.
                String pkg = content.getString(JSON_PKG);
                JSONArray ext = content.optJSONArray(JSON_EXTRA);
                Intent intent = new Intent(cmd);
                if (!TextUtils.isEmpty(pkg)) {
                    intent.setPackage(pkg);
                }
                fillIntentExtra(intent, ext);
                context.startActivity(intent);
            } else if (TYPE_CLASS.equals(pushType)) {
                LogUtils.v("type is class");
                Intent intent = new Intent(context,
                        ReflectUtil.getClassFromName(cmd));
                JSONArray ext = content.optJSONArray(JSON_EXTRA);
                fillIntentExtra(intent, ext);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            LogUtils.e("failed to parse message content", e);
        }
    }

    private static void fillIntentExtra(Intent intent, JSONArray ext) {
        if (intent != null && ext != null) {
            // Each element must be an object with a non-empty "key", and its "value" is added as a
            // String extra ("" when missing). A bad element is logged and skipped without stopping
            // the loop. For example, [{"key":"a","value":"1"},{"value":"2"}] adds only a=1.
            for (int i = 0; i < ext.length(); i++) {
                try {
                    JSONObject extra = ext.getJSONObject(i);
                    String key = extra.optString(JSON_EXTRA_KEY);
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = extra.optString(JSON_EXTRA_VALUE);
                    intent.putExtra(key, value);
                } catch (JSONException e) {
                    LogUtils.e("failed to fill intent extra", e);
                }
            }
            // NEW_TASK is required when starting an activity from a non-activity context. It is
            // added only inside this branch, so it is set only when the message carries an extras
            // array.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return;
        }
    }
}
