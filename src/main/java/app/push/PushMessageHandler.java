/*
 * Turns a push message's JSON content into an activity launch. The entry's type picks how the
 * target is found: an action string with an optional package, or a class name loaded by
 * reflection. Both paths start the activity in a new, cleared task and copy key/value extras as
 * strings. JSON and missing-activity errors are logged and swallowed.
 */
package app.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ReflectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  推送消息处理
 */
public class PushMessageHandler {

    /**
     *
     * @param context
     * @param content
     * {
     *     "entry":{
     *         "id":"456",
     *         "type":"action"|"class",
     *         "package":"<包名>", //type为action时需要
     *         "extras":[
     *              {
     *                  "key":"moreinfo",
     *                  "value":"1234"
     *              }
     *         ]
     *     }
     *
     * }
     */
    public static void launchFromMessage(Context context, String content) {
        // A null context or empty content is ignored without logging.
        if (context == null || TextUtils.isEmpty(content)) {
            return;
        }
        // Only JSONException and ActivityNotFoundException are caught; any other exception reaches
        // the caller.
        try {
            JSONObject jsonContent = new JSONObject(content);
            // A missing entry object throws JSONException, logged as a parse failure.
            JSONObject jsonEntry = jsonContent.getJSONObject("entry");
            String type = jsonEntry.optString("type");
            String id = jsonEntry.optString("id");
            // optString yields an empty string for absent keys, so a missing type or id returns
            // silently; an unknown type falls through both branches and launches nothing.
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
                return;
            }
            if ("action".equals(type)) {
                // getString makes package mandatory for action entries, so a missing key is logged
                // as a parse failure, while an empty value leaves the intent implicit.
                String pkg = jsonEntry.getString("package");
                JSONArray extras = jsonEntry.optJSONArray("extras");
                // The id serves as the intent action.
                Intent launchIntent = new Intent(id);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.putExtra("removeTaskForRootActivity", true);
                if (!TextUtils.isEmpty(pkg)) {
                    launchIntent.setPackage(pkg);
                }
                putExtras(launchIntent, extras);
                context.startActivity(launchIntent);
            } else if ("class".equals(type)) {
                Logger.warn("type is class");
                // Here the id is read as a class name and the intent targets that class directly.
                Class<?> clz = ReflectionUtils.loadClass(id);
                Intent launchIntent = new Intent(context, clz);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.putExtra("removeTaskForRootActivity", true);
                JSONArray extras = jsonEntry.optJSONArray("extras");
                putExtras(launchIntent, extras);
                context.startActivity(launchIntent);
            }
        } catch (JSONException e) {
            Logger.error("failed to parse message content", e);
        } catch (ActivityNotFoundException e) {
            Logger.error("no activity found for message", e);
        }
    }

    /**
     * Each extra must be an object with a non-empty key; optString turns a number value into its
     * text and a missing value into an empty string, and a bad element is logged and skipped
     * without stopping the loop.
     */
    private static void putExtras(Intent intent, JSONArray extras) {
        if (intent == null || extras == null) {
            return;
        }
        for (int i = 0; i < extras.length(); i++) {
            try {
                JSONObject extra = extras.getJSONObject(i);
                String key = extra.optString("key");
                if (!TextUtils.isEmpty(key)) {
                    String value = extra.optString("value");
                    intent.putExtra(key, value);
                }
            } catch (JSONException e) {
                Logger.error("failed to fill intent extra", e);
            }
        }
        // The early return on null extras skips this flag, which both callers already set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}
