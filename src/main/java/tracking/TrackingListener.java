/*
 * Receives `TrackingDispatcher` reports; both callbacks do nothing here.
 */
package tracking;

import android.content.Context;

public class TrackingListener {
    public void onReport(Context context, int eventId) { }
    public void onReportWithTag(Context context, int eventId, String tag) { }
}
