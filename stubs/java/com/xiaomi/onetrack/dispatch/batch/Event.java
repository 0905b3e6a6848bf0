// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): one event of a batch.
package com.xiaomi.onetrack.dispatch.batch;

public class Event {
}
