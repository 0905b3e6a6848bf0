package request;

/**
 * Holds the one RequestTracker that RequestManager reports each request to.
 */
public class RequestTrackerRegistry {
    private static final RequestTrackerRegistry INSTANCE = new RequestTrackerRegistry();

    private volatile RequestTracker tracker;

    public static RequestTrackerRegistry getInstance() {
        return INSTANCE;
    }

    public void setRequestTracker(RequestTracker tracker) {
        this.tracker = tracker;
    }

    public void onRequestStart(String url) {
        RequestTracker t = tracker;
        if (t != null) {
            t.onRequestStart(url);
        }
    }

    public void onRequestEnd(String url, int statusCode) {
        RequestTracker t = tracker;
        if (t != null) {
            t.onRequestEnd(url, statusCode);
        }
    }
}
