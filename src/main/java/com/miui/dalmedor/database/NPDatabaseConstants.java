/*
 * Holds the provider authority, content URIs and column names for the trading records key/value
 * table, so the database schema and the URIs that clients use share the same strings.
 */
package com.miui.dalmedor.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class NPDatabaseConstants {

    public static final String AUTHORITY = "com.miui.dalmedor.nextpay.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final class TradingRecordsTable implements BaseColumns {
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE = "value";
    }

    public static final String TABLE_TRADING_RECORDS = "trading_records";
    public static final String[] PROJECTION_TRADING_RECORDS = {TradingRecordsTable.COLUMN_KEY, TradingRecordsTable.COLUMN_VALUE};
    /**
     * Resolves to the base content URI plus "/trading_records", built by concatenating the parsed
     * base Uri's string form.
     */
    public static final Uri CONTENT_URI_TRADING_RECORDS = Uri.parse(CONTENT_URI + "/" + TABLE_TRADING_RECORDS);
}
