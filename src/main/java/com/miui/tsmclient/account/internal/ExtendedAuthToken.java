/*
 * Holds an auth token paired with a security value and converts it to and from one comma-joined
 * string; parse reads what toPlain writes, and equals and hashCode compare both fields with null
 * treated as a value.
 */
package com.miui.tsmclient.account.internal;

import android.text.TextUtils;

public class ExtendedAuthToken {
    private static final String SP = ",";
    public final String authToken;
    public final String security;

    public static ExtendedAuthToken build(String auth_token, String security) {
        return new ExtendedAuthToken(auth_token, security);
    }

    /**
     * Needs exactly two non-empty comma-separated parts, else null: "t,s" gives token t and
     * security s, "t,s,x" has three parts, and "t," splits to one part because split drops
     * trailing empty strings.
     */
    public static ExtendedAuthToken parse(String rawString) {
        if (TextUtils.isEmpty(rawString)) {
            return null;
        }
        String[] split = rawString.split(SP);
        if (split.length != 2 || TextUtils.isEmpty(split[0]) || TextUtils.isEmpty(split[1])) {
            return null;
        }
        return new ExtendedAuthToken(split[0], split[1]);
    }

    private ExtendedAuthToken(String auth_token, String security) {
        this.authToken = auth_token;
        this.security = security;
    }

    public String toPlain() {
        return this.authToken + SP + this.security;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExtendedAuthToken that = (ExtendedAuthToken) o;
        String str = this.authToken;
        if (str != null) {
            if (!str.equals(that.authToken)) {
                return false;
            }
        } else if (that.authToken != null) {
            return false;
        }
        String str2 = this.security;
        if (str2 != null) {
            return str2.equals(that.security);
        }
        return that.security == null;
    }

    @Override
    public int hashCode() {
        String str = this.authToken;
        // Computes 31 times the token hash plus the security hash, a null field counting as 0, so
        // objects that equals treats as equal get equal hashes.
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.security;
        return result + (str2 != null ? str2.hashCode() : 0);
    }
}
