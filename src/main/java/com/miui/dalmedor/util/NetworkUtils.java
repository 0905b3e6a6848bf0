package com.miui.dalmedor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import endpoint.AuthEndpoint;

/**
 * Network state, from the ConnectivityManager, and the addresses of the app's web pages, which
 * lie under the TSM server's base URL.
 */
public class NetworkUtils {
    private static final String PATH_CUSTOMER_SERVICE = "views/busCard/customerService/index.html?cardName=%1$s";
    private static final String PATH_TRANSFER_PROTOCOL = "views/busCard/protocols/transferOut.html?cardName=%1$s";
    private static final String PATH_COMMON_PROBLEM = "views/busCard/commonQuestion/index.html";

    protected NetworkUtils() {
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * The page's full address: a path is put under the server's base URL; a full URL stays as it
     * is.
     */
    public static String buildUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = new AuthEndpoint().getBaseUrl();
        return path.startsWith("/") ? base + path.substring(1) : base + path;
    }

    public static String getUrl(String path) {
        return buildUrl(path);
    }

    public static String buildWebUrl(String path) {
        return buildUrl(path);
    }

    public static String buildH5Url(String path) {
        return buildUrl(path);
    }

    public static String getWebUrl(String path) {
        return buildUrl(path);
    }

    public static String formatUrl(String path) {
        return buildUrl(path);
    }

    /**
     * The customer-service page of a transit card type.
     */
    public static String getCustomerServiceUrl(String cardType) {
        return buildUrl(String.format(PATH_CUSTOMER_SERVICE, cardType == null ? "" : cardType));
    }

    /**
     * The transfer protocol page of a transit card type.
     */
    public static String getCardTypeUrl(String cardType) {
        return buildUrl(String.format(PATH_TRANSFER_PROTOCOL, cardType == null ? "" : cardType));
    }

    /**
     * The common-problems page of the transit cards.
     */
    public static String getCommonProblemUrl() {
        return buildUrl(PATH_COMMON_PROBLEM);
    }
}
