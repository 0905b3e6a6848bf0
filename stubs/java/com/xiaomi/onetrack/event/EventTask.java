// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): a unit of event work.
package com.xiaomi.onetrack.event;

public abstract class EventTask {
}
