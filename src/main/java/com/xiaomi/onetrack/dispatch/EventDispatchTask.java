/*
 * Runs one EventTask against an EventDispatcher, splitting an EventBatch into single dispatch
 * calls in list order.
 */
package com.xiaomi.onetrack.dispatch;

import com.xiaomi.onetrack.dispatch.batch.Event;
import com.xiaomi.onetrack.dispatch.batch.EventBatch;
import com.xiaomi.onetrack.event.EventTask;

import java.util.List;

// Hands every event of a batch task to the dispatcher.
class EventDispatchTask implements Runnable {
    final EventDispatcher dispatcher;
    final EventTask event;

    EventDispatchTask(EventDispatcher dispatcher, EventTask event) {
        this.dispatcher = dispatcher;
        this.event = event;
    }

    @Override
    public void run() {
        List<Event> eventList;

        // Any task that is not an EventBatch, and any batch with a null or empty list, is dropped
        // without a dispatch.
        if (event instanceof EventBatch) {
            eventList = ((EventBatch) event).getEvents();
            if (eventList != null && eventList.size() > 0) {
                // Inside this loop, event names the list element, which shadows the field of the
                // same name.
                for (Event event : eventList) {
                    dispatcher.dispatch(event);
                }
            }
        }
    }
}
