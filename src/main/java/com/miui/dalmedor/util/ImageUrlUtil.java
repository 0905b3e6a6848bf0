package com.miui.dalmedor.util;

/**
 * Image addresses under the name part of the callers use: {@link ImageUrls}. A full URL stays as
 * it is; a path is put under the download base.
 */
public class ImageUrlUtil extends ImageUrls {
    protected ImageUrlUtil() {
    }

    public static String create(String url) {
        return getImageUrl(url);
    }

    public static String getImageUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return buildImageUrl(url, null);
    }
}
