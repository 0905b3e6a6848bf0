// Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk): result of an update check.
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse response);
}
