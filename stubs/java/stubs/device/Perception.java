// Stand-in for the phone's perception service (package com.xiaomi.aicr): its perception and capability providers.
package stubs.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One provider under both authorities of the service. It describes what it perceives (the Wi-Fi
 * place the phone is at), keeps the combinations apps listen to and the consent each app gave to
 * the capability, and learns from the swipes an app reports which card is used at which Wi-Fi
 * place (the access point the phone is connected to). When the phone joins a Wi-Fi place where a
 * card was used, it tells each listener the card used there most often, calling the listener's
 * provider as coming from this service (through {@link #setCaller}, the phone's binder identity).
 */
public final class Perception extends ContentProvider {
    public static final String PACKAGE = "com.xiaomi.aicr";
    public static final String AUTHORITY = "com.xiaomi.aicr.foundation.perception.provider.PerceptionProvider";
    public static final String CAPABILITY_AUTHORITY = "com.xiaomi.aicr.provider.OpenCapabilityProvider";
    /** The meta-data naming the version of the service, and its version. */
    public static final String VERSION_META = "PERCEPTION_VERSION";
    public static final float VERSION = 1.1f;
    /** The type of the phone's perception sensor. */
    public static final int SENSOR_TYPE = 33171666;

    static final String SCHEMA = "SensorLocationPerception";
    static final String ATOMIC = "wifi_location_detection";
    static final String ARGUMENT = "id";

    /** Runs a call to another app as coming from this service. */
    public interface Caller {
        void call(Runnable call);
    }

    private static Caller caller = Runnable::run;

    /** Listeners by tag: where to call (uri), the action and the combination they listen to. */
    private final Map<String, String[]> listeners = new LinkedHashMap<>();
    private final Set<String> consents = new HashSet<>();
    /** Per access point, how often each card id was swiped there. */
    private final Map<String, Map<Float, Integer>> samples = new HashMap<>();

    public static void setCaller(Caller phoneCaller) {
        caller = phoneCaller;
    }

    @Override
    public boolean onCreate() {
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaceChanged();
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        switch (method) {
            case "method_get_perception_spec":
                out.putString("key_perception_spec", spec(null).toString());
                break;
            case "method_is_combination_exist":
                out.putBoolean("key_result_boolean", listeners.containsKey(extras.getString("key_client_tag_name")));
                break;
            case "method_listen_event":
                listeners.put(extras.getString("key_client_tag_name"), new String[]{arg,
                        extras.getString("key_perception_action"), extras.getString("key_perceptions_combination")});
                out.putInt("result_code", 0);
                break;
            case "method_unlisten_event":
                listeners.remove(extras.getString("key_client_tag_name"));
                break;
            case "check_cta_agreed":
                out.putBoolean("check_cta_switch", consents.contains(arg + "/" + extras.getInt("Capability")));
                break;
            case "common_request_cta":
                // The user agrees on the service's consent page.
                consents.add(arg + "/" + extras.getInt("Capability"));
                out.putInt("Status", 0);
                break;
            case "send_swipe_card_notify":
                String place = currentPlace();
                if (place != null) {
                    samples.computeIfAbsent(place, k -> new HashMap<>())
                            .merge(extras.getFloat("key_send_swipe_card_notify"), 1, Integer::sum);
                }
                break;
            case "nfc_delete_card_notify":
                for (Map<Float, Integer> counts : samples.values()) {
                    counts.remove(extras.getFloat("key_nfc_delete_card_notify"));
                }
                break;
            case "delete_all_nfc_data":
                samples.clear();
                break;
            default:
                return null;
        }
        return out;
    }

    /** The phone joined a Wi-Fi place: the listeners learn the card used there most often. */
    private void onPlaceChanged() {
        Float card = null;
        Map<String, String[]> targets;
        synchronized (this) {
            String place = currentPlace();
            int best = 0;
            for (Map.Entry<Float, Integer> e : samples.getOrDefault(place, new HashMap<>()).entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    card = e.getKey();
                }
            }
            targets = new LinkedHashMap<>(listeners);
        }
        if (card == null) {
            return;
        }
        for (String[] target : targets.values()) {
            Bundle result = new Bundle();
            result.putString("key_perception_result", spec(card).toString());
            caller.call(() -> {
                Uri uri = Uri.parse(target[0]);
                // The call as the platform hands it to the listener's provider, with its authority.
                try (ContentProviderClient client = getContext().getContentResolver().acquireContentProviderClient(uri)) {
                    ContentProvider listener = client == null ? null : client.getLocalContentProvider();
                    if (listener != null) {
                        listener.call(uri.getAuthority(), target[1], null, result);
                    }
                }
            });
        }
    }

    private String currentPlace() {
        WifiInfo info = getContext().getSystemService(WifiManager.class).getConnectionInfo();
        return info == null || info.getBSSID() == null ? null : info.getBSSID();
    }

    /** What the service perceives; with a card id, the perception of the card used at this place. */
    private static JSONObject spec(Float card) {
        try {
            JSONObject argument = new JSONObject().put("name", ARGUMENT).put("description", "card id")
                    .put("format", "float").put("condition", new JSONArray()).put("extra", "")
                    .put("value", card == null ? new JSONArray() : new JSONArray().put(card.doubleValue()));
            JSONObject atomic = new JSONObject().put("name", ATOMIC).put("schemaname", SCHEMA).put("id", 1)
                    .put("description", "wifi place").put("isTriggered", card != null)
                    .put("timestamp", String.valueOf(System.currentTimeMillis()))
                    .put("arguments", new JSONArray().put(argument));
            JSONObject schema = new JSONObject().put("name", SCHEMA).put("id", 1).put("description", "location")
                    .put("atomics", new JSONArray().put(atomic));
            return new JSONObject().put("device", PACKAGE).put("description", "perception")
                    .put("versioncode", "11").put("version", String.valueOf(VERSION))
                    .put("schemas", new JSONArray().put(schema));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
