// Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk): codes of an update check.
package com.xiaomi.market.sdk;

public class UpdateStatus {
    public static final int STATUS_NO_UPDATE = 1;
}
