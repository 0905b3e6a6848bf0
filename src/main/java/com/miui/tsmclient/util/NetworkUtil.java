package com.miui.tsmclient.util;

import com.miui.dalmedor.util.NetworkUtils;

/**
 * Network state and web page addresses under the name part of the callers use; it is
 * {@link NetworkUtils}.
 */
public final class NetworkUtil extends NetworkUtils {
    private NetworkUtil() {
    }

    public static String getHtml(String path) {
        return buildUrl(path);
    }

    public static String getTransCardHelpUrl(String cardType) {
        return getCustomerServiceUrl(cardType);
    }

    public static String getTransferProtocolUrl(String cardType) {
        return getCardTypeUrl(cardType);
    }

    public static String getCommonHelpUrl() {
        return getCommonProblemUrl();
    }
}
