// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): a task holding several events.
package com.xiaomi.onetrack.dispatch.batch;

import com.xiaomi.onetrack.event.EventTask;

import java.util.List;

public class EventBatch extends EventTask {
    private final List<Event> events;

    public EventBatch(List<Event> events) {
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }
}
