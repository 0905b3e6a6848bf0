// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): receiver of dispatched events.
package com.xiaomi.onetrack.dispatch;

import com.xiaomi.onetrack.dispatch.batch.Event;

public interface EventDispatcher {
    void dispatch(Event event);
}
