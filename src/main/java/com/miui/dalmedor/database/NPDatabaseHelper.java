/*
 * Opens the nextpay.db SQLite database with write-ahead logging and builds the trading records
 * table on first creation, taking its table and column names from the shared constants. Upgrades
 * only log the version change and leave existing tables as they are.
 */
package com.miui.dalmedor.database;

import static com.miui.dalmedor.database.NPDatabaseConstants.TABLE_TRADING_RECORDS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miui.dalmedor.database.NPDatabaseConstants.TradingRecordsTable;
import com.miui.dalmedor.util.LogUtils;

public class NPDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "nextpay.db";
    private static final int DB_VERSION = 1;

    private Context mContext;

    public NPDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Keeps the application context rather than the passed one, so the helper does not hold a
        // shorter-lived context alive.
        mContext = context.getApplicationContext();

        // Open db in WAL mode
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTradingRecordsTb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION reaches only this log line, so no schema change is applied.
        LogUtils.i("upgrading db from " + oldVersion + " to " + newVersion);
    }

    private void createTradingRecordsTb(SQLiteDatabase db) {
        // IF NOT EXISTS makes this a no-op when the table is already present; AUTOINCREMENT stops
        // _id values from being reused after rows are deleted.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_TRADING_RECORDS
                + "(_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TradingRecordsTable.COLUMN_KEY + " TEXT,"
                + TradingRecordsTable.COLUMN_VALUE + " TEXT"
                + ");";
        db.execSQL(sql);
    }
}
