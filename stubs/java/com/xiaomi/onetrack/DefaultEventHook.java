// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): hook that marks events as daily-active events.
package com.xiaomi.onetrack;

public class DefaultEventHook {
    public boolean isCustomDauEvent(String event) {
        return false;
    }
}
