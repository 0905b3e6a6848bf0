package app.cardrecord;

import android.content.ContentResolver;
import android.content.Context;

import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.dalmedor.util.LogUtils;

/**
 * Clears the user's own records in the app's provider when the app data is cleared: the trips of
 * the transit cards and the bulletins the user chose not to see again. The card and bank reference
 * tables stay.
 */
public class DataCleaner {

    public static void clear(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int trips = resolver.delete(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, null, null);
        int bulletins = resolver.delete(DatabaseConstants.CONTENT_URI_NO_PROMPT_BULLETIN, null, null);
        LogUtils.i("cleared " + trips + " trips, " + bulletins + " bulletins");
    }
}
