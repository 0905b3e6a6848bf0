// Stand-in for the system UI's public notification provider (content://miui.statusbar.notification.public).
package stubs.device;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Answers whether an app may show focus notifications (the floating notice of the status bar's
 * island): the packages the phone's system UI lets show them, while the app's notifications are
 * on.
 */
public final class FocusNotifications extends ContentProvider {
    public static final String AUTHORITY = "miui.statusbar.notification.public";
    /** The system property saying that the status bar has an island. */
    public static final String ISLAND_PROPERTY = "persist.sys.feature.island";

    private final Set<String> allowed = new CopyOnWriteArraySet<>();

    /** Lets the package show focus notifications, as the system UI's settings do. */
    public FocusNotifications allow(String packageName) {
        allowed.add(packageName);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"canShowFocus".equals(method) || extras == null) {
            return null;
        }
        String packageName = extras.getString("package");
        boolean enabled = getContext().getSystemService(NotificationManager.class).areNotificationsEnabled();
        Bundle out = new Bundle();
        out.putBoolean("canShowFocus", enabled && allowed.contains(packageName));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
