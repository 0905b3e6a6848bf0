// Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk): the newer version on offer.
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public int versionCode;
}
