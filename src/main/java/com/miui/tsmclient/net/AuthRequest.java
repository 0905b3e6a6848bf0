package com.miui.tsmclient.net;

import android.net.Uri;

import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.common.net.host.Host;

import java.util.LinkedHashMap;
import java.util.Map;

import auth.Account2;

/**
 * The full address of a page or call on one of the server's hosts: the host's base URL, the path
 * (its "%s" filled with the host's action) and the parameters in the query, with the account's
 * user id when there is an account.
 */
public class AuthRequest {
    /** Whether the app talks to the staging hosts (preview mode). */
    public static final boolean STAGING = AppEnvironment.isPreviewMode();

    private final String url;
    private final Map<String, String> params;

    private AuthRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public String getRequestFullUrl() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    public static class AuthRequestBuilder {
        private final Account2 account;
        private final Host host;
        private final String path;
        private final Map<String, String> params = new LinkedHashMap<>();

        private AuthRequestBuilder(Account2 account, Host host, String path, Map<String, String> params) {
            this.account = account;
            this.host = host;
            this.path = path;
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        this.params.put(e.getKey(), e.getValue());
                    }
                }
            }
        }

        public static AuthRequestBuilder newBuilder(Account2 account, Host host, String path, Map<String, String> params) {
            return new AuthRequestBuilder(account, host, path, params);
        }

        public AuthRequest create() {
            String resolved = path.contains("%s") ? String.format(path, host.getAction()) : path;
            Map<String, String> all = new LinkedHashMap<>(params);
            if (account != null && account.getUserId() != null) {
                all.put("userId", account.getUserId());
            }
            return new AuthRequest(host.getBaseUrl() + resolved, all);
        }
    }
}
