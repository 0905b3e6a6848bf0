package com.miui.dalmedor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.NonTransactionIxroFen;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import network.RequestManager;
import tsm.request.GroupConfigRequest;

/**
 * The rules that turn the secure element's non-transaction HCI events (car-key and other applet
 * events) into records: each rule names an applet AID pattern and the event data patterns it
 * knows. The rules come from the server's client configuration and are kept on the phone, so
 * events are matched without the network; until they are loaded the first lookup loads them.
 */
public final class IxroFenRuleManager {
    static final String CONFIG_GROUP = "NON_TRANSACTION_EVENT_RULES";
    private static final String PREF_NAME = "ixrofen_rules";
    private static final String KEY_RULES = "rules";
    private static final IxroFenRuleManager INSTANCE = new IxroFenRuleManager();

    private List<NonTransactionIxroFen> rules;

    private IxroFenRuleManager() {
    }

    public static IxroFenRuleManager getInstance() {
        return INSTANCE;
    }

    /** The rule whose event data pattern matches, for an applet the rule covers; null if none. */
    public NonTransactionIxroFen findEvent(String aid, String data) {
        if (TextUtils.isEmpty(aid)) {
            return null;
        }
        for (NonTransactionIxroFen rule : rules()) {
            if (rule.isSupport(aid, data)) {
                return rule;
            }
        }
        return null;
    }

    /** The rule that covers the applet; null if none. */
    public NonTransactionIxroFen getRule(String aid) {
        if (TextUtils.isEmpty(aid)) {
            return null;
        }
        for (NonTransactionIxroFen rule : rules()) {
            if (rule.getAid() != null && Pattern.compile(rule.getAid()).matcher(aid).matches()) {
                return rule;
            }
        }
        return null;
    }

    /** Loads the rules from the server again (on this thread); the kept rules stay if that fails. */
    public void refreshRules() {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return;
        }
        try {
            GroupConfigInfo info = RequestManager.getInstance(context)
                    .execute(new GroupConfigRequest(CONFIG_GROUP, null)).getData();
            if (info == null || !info.isSuccess()) {
                Logger.w("IxroFenRuleManager: rules not loaded, " + info);
                return;
            }
            List<NonTransactionIxroFen> fresh = info.getInfoList(null, CONFIG_GROUP, NonTransactionIxroFen.class);
            synchronized (this) {
                rules = Collections.unmodifiableList(new ArrayList<>(fresh));
            }
            prefs(context).edit().putString(KEY_RULES, new Gson().toJson(fresh)).apply();
        } catch (IOException e) {
            Logger.w("IxroFenRuleManager: rules not loaded", e);
        }
    }

    public void refresh() {
        refreshRules();
    }

    public void reload() {
        refreshRules();
    }

    /** Forgets the rules; the next lookup loads them again. */
    public synchronized void reset() {
        rules = null;
        Context context = AppEnvironment.getContext();
        if (context != null) {
            prefs(context).edit().remove(KEY_RULES).apply();
        }
    }

    private List<NonTransactionIxroFen> rules() {
        synchronized (this) {
            if (rules == null) {
                rules = stored();
            }
            if (rules != null) {
                return rules;
            }
        }
        refreshRules();
        synchronized (this) {
            return rules == null ? Collections.<NonTransactionIxroFen>emptyList() : rules;
        }
    }

    private static List<NonTransactionIxroFen> stored() {
        Context context = AppEnvironment.getContext();
        String json = context == null ? null : prefs(context).getString(KEY_RULES, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            List<NonTransactionIxroFen> list = new Gson().fromJson(json, new TypeToken<List<NonTransactionIxroFen>>() { }.getType());
            return list == null ? null : Collections.unmodifiableList(list);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
