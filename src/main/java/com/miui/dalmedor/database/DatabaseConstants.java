package com.miui.dalmedor.database;

import android.net.Uri;

/**
 * The tables of the app's own provider (authority {@link #AUTHORITY}) and the columns read from
 * them: the transit and bank card reference data for read cards, the bulletins the user chose not
 * to see again, and the trip records of the transit cards.
 */
public final class DatabaseConstants {
    public static final String AUTHORITY = "com.miui.dalmedor.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String TABLE_TRANS_CARD_INFO = "trans_card_info";
    public static final String TABLE_BANK_INFO = "bank_info";
    public static final String TABLE_NO_PROMPT_BULLETIN = "no_prompt_bulletin";
    public static final String TABLE_TRAVEL_INFO = "travel_info";

    public static final Uri CONTENT_URI_TRANS_CARD_INFO = Uri.withAppendedPath(CONTENT_URI, TABLE_TRANS_CARD_INFO);
    public static final Uri CONTENT_URI_BANK_INFO = Uri.withAppendedPath(CONTENT_URI, TABLE_BANK_INFO);
    public static final Uri CONTENT_URI_NO_PROMPT_BULLETIN = Uri.withAppendedPath(CONTENT_URI, TABLE_NO_PROMPT_BULLETIN);
    public static final Uri CONTENT_URI_TRAVEL_INFO = Uri.withAppendedPath(CONTENT_URI, TABLE_TRAVEL_INFO);

    /** A transit card: its id and code, name, logo file and whether it can be issued. */
    public static final String[] PROJECTION_TRANS_CARD_INFO = {"card_id", "card_code", "card_name", "card_logo", "issuable"};
    /** A bank by the BIN of its cards: name and logo. */
    public static final String[] PROJECTION_BANK_NAME_AND_LOGO = {"bank_name", "bank_logo"};
    /** A trip of a transit card: card name, time (key) and the encrypted record (value). */
    public static final String[] PROJECTION_TRAVEL_INFO = {"card_name", "key", "value"};

    private DatabaseConstants() {
    }
}
