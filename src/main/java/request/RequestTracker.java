package request;

/**
 * Told when each request goes out and when its exchange ends, with the HTTP status (or -1 when
 * the server could not be reached).
 */
public interface RequestTracker {
    void onRequestStart(String url);

    void onRequestEnd(String url, int statusCode);
}
