package com.miui.dalmedor.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.miui.dalmedor.util.Logger;

/**
 * The app's own provider (authority {@link DatabaseConstants#AUTHORITY}): one table per path, as
 * {@link DatabaseConstants} names them. The transit and bank card reference tables are read when
 * a card is read over NFC, the no-prompt bulletins when a bulletin may be shown, the trip records
 * by the transit cards' trip lists; the clear-data paths delete from them.
 */
public class DalmeDorProvider extends ContentProvider {
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {
            DatabaseConstants.TABLE_TRANS_CARD_INFO,
            DatabaseConstants.TABLE_BANK_INFO,
            DatabaseConstants.TABLE_NO_PROMPT_BULLETIN,
            DatabaseConstants.TABLE_TRAVEL_INFO,
    };

    static {
        for (int i = 0; i < TABLES.length; i++) {
            URI_MATCHER.addURI(DatabaseConstants.AUTHORITY, TABLES[i], i);
        }
    }

    private DatabaseHelper dbHelper;

    /** The table the uri names, or null for any other uri. */
    private static String tableOf(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match < 0) {
            Logger.warn("DalmeDorProvider unknown uri: " + uri);
            return null;
        }
        return TABLES[match];
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        if (table == null) {
            return null;
        }
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        if (table == null) {
            return null;
        }
        long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            return 0;
        }
        int rows = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            return 0;
        }
        int rows = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    /** The tables with the columns their readers and writers use. */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "dalmedor.db";
        private static final int DB_VERSION = 1;
        /** The transit cards the phone's reader knows (card code, name), shipped with the table. */
        private static final String[][] TRANS_CARDS = {
                {"SZT", "深圳通"}, {"SPTC", "上海公共交通卡"}, {"LNT", "岭南通"},
                {"HZT", "杭州通"}, {"SUZHOUTONG", "苏州通"}, {"WHT", "武汉通"},
        };
        /** The banks a read bank card's number names (BIN, name, logo in assets/card_logo), shipped with the table. */
        private static final String[][] BANKS = {
                {"622202", "中国工商银行", "card_logo_icbc.webp"}, {"622848", "中国农业银行", "card_logo_abc.webp"},
                {"621700", "中国建设银行", "card_logo_ccb.webp"}, {"622588", "招商银行", "card_logo_cmb.webp"},
        };

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseConstants.TABLE_TRANS_CARD_INFO
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER, card_code TEXT,"
                    + " card_name TEXT, card_logo TEXT, issuable INTEGER);");
            for (int i = 0; i < TRANS_CARDS.length; i++) {
                ContentValues row = new ContentValues();
                row.put("card_id", i + 1);
                row.put("card_code", TRANS_CARDS[i][0]);
                row.put("card_name", TRANS_CARDS[i][1]);
                db.insert(DatabaseConstants.TABLE_TRANS_CARD_INFO, null, row);
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseConstants.TABLE_BANK_INFO
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, bin_code TEXT, bank_name TEXT, bank_logo TEXT);");
            for (String[] bank : BANKS) {
                ContentValues row = new ContentValues();
                row.put("bin_code", bank[0]);
                row.put("bank_name", bank[1]);
                row.put("bank_logo", bank[2]);
                db.insert(DatabaseConstants.TABLE_BANK_INFO, null, row);
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseConstants.TABLE_NO_PROMPT_BULLETIN
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, bulletin_id TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseConstants.TABLE_TRAVEL_INFO
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, card_name TEXT, key INTEGER, value TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info("DalmeDorProvider upgrading db from " + oldVersion + " to " + newVersion);
        }
    }
}
