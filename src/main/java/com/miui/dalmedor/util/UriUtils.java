package com.miui.dalmedor.util;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;

/**
 * Adds a card's identity to a web page's address, so the page knows which card it is about.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The URI with the card's number ("card_no"), logical number ("logic_card_no") and type
     * ("card_type") as query parameters; the fields the card lacks are left out.
     */
    public static Uri appendCardParams(Uri uri, CardInfo cardInfo) {
        if (uri == null || cardInfo == null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        appendIfSet(builder, "card_no", cardInfo.mCardNo);
        appendIfSet(builder, "logic_card_no", cardInfo.mRealCardNo);
        appendIfSet(builder, "card_type", cardInfo.mCardType);
        return builder.build();
    }

    private static void appendIfSet(Uri.Builder builder, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(name, value);
        }
    }
}
