/*
 * Builds NextPay links and intents. It turns an id into a link Uri, resolves that Uri through
 * EntranceManager into an explicit intent, upgrades http URLs, and merges card query parameters
 * into a Uri. It also sends a service intent carrying a card.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miui.dalmedor.entity.CardInfo;

import java.util.HashMap;
import java.util.Map;

import app.entrance.EntranceManager;

public class NextPayLinkUtils extends NextPayNavigator {


    public static Intent createActivityIntent(Context context, String id) {
        // The id is formatted straight into the id query parameter, so a null id becomes the text
        // "null".
        Intent linkIntent = new Intent(Intent.ACTION_VIEW, buildNextPayUri(id));
        EntranceManager.EntranceResult entranceResult = EntranceManager.getInstance(context).parseIntent(linkIntent, null);
        Intent intent = new Intent();

        // An unresolved link still returns an intent, but with no component and the extra
        // "flag_is_not_valid" set to true, so callers must check that flag.
        if (entranceResult == null) {
            Logger.debug("createActivityEntry failed! id:" + id);
            intent.putExtra("flag_is_not_valid", true);
            return intent;
        }

        // The entry id is used as a class name inside the caller's own package.
        intent.setClassName(context, entranceResult.getEntryId());
        intent.putExtras(entranceResult.getExtras());

        return intent;
    }

    public static Uri buildNextPayUri(String id) {
        return Uri.parse(String.format("https://app.nextpay.com?id=%s", id));
    }

    public static String upgradeToHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }
        return url;
    }

    public static Uri appendCardParams(Uri uri, CardInfo card) {
        // getQueryParameter returns the first value, so a repeated key keeps only its first value.
        // The HashMap also does not keep the original parameter order. Any existing "source" or
        // "cardName" is overwritten.
        Map<String, String> query = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            query.put(key, uri.getQueryParameter(key));
        }
        query.put("source", "phone");
        query.put("cardName", card.mCardType);

        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private static final String ACTION_SET_DOUBLE_PRESS_POWER = "com.miui.dalmedor.action.SET_DOUBLE_PRESS_POWER";

    /**
     * Setting the package limits delivery to com.miui.dalmedor, whose PublicTsmFeatureService takes
     * the action. A null context is a no-op.
     */
    public static void sendDoublePressPowerIntent(Context context, CardInfo card) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(ACTION_SET_DOUBLE_PRESS_POWER);
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("card_info", card);

        IntentSendUtils.startService(context, intent);
    }


}
