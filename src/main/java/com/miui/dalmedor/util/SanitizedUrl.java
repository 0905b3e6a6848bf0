package com.miui.dalmedor.util;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

import endpoint.ResponseParser;

public class SanitizedUrl extends GlideUrl {
    private String rawUrl;
    private String sanitizedUrl;

    private SanitizedUrl(String url) {
        super(url);
        rawUrl = url;
    }

    /**
     * An empty or null url is returned as is, not wrapped, hence the Object return type. Other
     * URLs are upgraded to https first, then go to the server on this machine when the setting names one.
     */
    public static Object create(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return new SanitizedUrl(ResponseParser.toLocalBackend(NextPayLinkUtils.upgradeToHttps(url)));
    }

    @Override
    public String getCacheKey() {
        // Computed once and then reused. When GalaxyAccessKeyId is present, all query parameters
        // are dropped before hashing. URLs differing only in their query then hash from the same
        // string.
        if (sanitizedUrl == null) {
            Uri originUri = Uri.parse(rawUrl);
            // 带 GalaxyAccessKeyId 时去掉全部查询参数
            String accessKey = originUri.getQueryParameter("GalaxyAccessKeyId");
            if (accessKey == null) {
                sanitizedUrl = rawUrl;
            } else {
                sanitizedUrl = originUri.buildUpon().clearQuery().build().toString();
            }
            UrlHasher hasher = new UrlHasher();
            sanitizedUrl = hasher.hashUrl(sanitizedUrl);
        }
        return sanitizedUrl;
    }
}
