// Stand-in for the push SDK (com.xiaomi.mipush.sdk): client that keeps its settings on the device; no push server.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * There is no push server here: registering, aliases, user accounts and the accept time are kept
 * in the app's preferences, and each command's result is broadcast to the app's own
 * {@link PushMessageReceiver} (action {@link #ACTION_RECEIVE_MESSAGE}), as the service would.
 */
public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_UNREGISTER = "unregister";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    private static final String PREFS = "mipush_client";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_ALIASES = "aliases";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_ACCEPT_TIME = "accept_time";

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            sendResult(context, COMMAND_REGISTER, Collections.emptyList(), 1, "app id or key is empty");
            return;
        }
        prefs(context).edit().putString(KEY_APP_ID, appId).apply();
        sendResult(context, COMMAND_REGISTER, Collections.singletonList(appId), 0, null);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
        sendResult(context, COMMAND_UNREGISTER, Collections.emptyList(), 0, null);
    }

    public static void setAlias(Context context, String alias, String category) {
        update(context, KEY_ALIASES, alias, true, COMMAND_SET_ALIAS);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        update(context, KEY_ALIASES, alias, false, COMMAND_UNSET_ALIAS);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_ALIASES, Collections.emptySet()));
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        update(context, KEY_ACCOUNTS, userAccount, true, COMMAND_SET_ACCOUNT);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        update(context, KEY_ACCOUNTS, userAccount, false, COMMAND_UNSET_ACCOUNT);
    }

    public static List<String> getAllUserAccount(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_ACCOUNTS, Collections.emptySet()));
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        String time = String.format(java.util.Locale.US, "%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin);
        prefs(context).edit().putString(KEY_ACCEPT_TIME, time).apply();
        sendResult(context, COMMAND_SET_ACCEPT_TIME, Collections.singletonList(time), 0, null);
    }

    public static void clearNotification(Context context, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notifyId);
        }
    }

    private static void update(Context context, String key, String value, boolean add, String command) {
        if (TextUtils.isEmpty(value)) {
            sendResult(context, command, Collections.emptyList(), 1, "empty argument");
            return;
        }
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_APP_ID, null) == null) {
            sendResult(context, command, Collections.singletonList(value), 1, "not registered");
            return;
        }
        Set<String> values = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs.edit().putStringSet(key, values).apply();
        sendResult(context, command, Collections.singletonList(value), 0, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void sendResult(Context context, String command, List<String> arguments, long resultCode, String reason) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, new MiPushCommandMessage(command, arguments, resultCode, reason));
        context.sendBroadcast(intent);
    }
}
