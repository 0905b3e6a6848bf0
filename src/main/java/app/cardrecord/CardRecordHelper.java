package app.cardrecord;

import android.content.Context;

/**
 * Keeps the application context the card-record code works in; AppEnvironment.init sets it at
 * start.
 */
public class CardRecordHelper {
    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
