/*
 * Stores travel records for each traffic card in a content provider. Each row is keyed by card
 * name and trade time and holds the record's text, DES-encrypted with a key derived from the card
 * name. get loads a card's rows into mTravelingInfoMap and then serves that cached list. save runs
 * on a single worker thread: it evicts the oldest entry once the card holds MAX_COUNT, then
 * inserts the new row and appends it to the cached list. query hands out copies and returns an
 * empty list for a card that get has not loaded.
 */
package com.miui.tsmclient.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.entity.TravelInfo;
import com.miui.tsmclient.util.DesUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.tsmclient.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TravelingInfoDataManager {

    /**
     * Cap per card: the save that would bring a card to twenty-one entries first removes the
     * oldest one.
     */
    private static final int MAX_COUNT = 20;
    private static volatile TravelingInfoDataManager sInstance;
    /**
     * Maps each card name to its records, oldest trade time first as get loads them, with later
     * saves appended at the end.
     */
    private Map<String, List<TravelInfo>> mTravelingInfoMap = new HashMap<>();
    private Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Synchronizes on TradingRecordDataManager.class, the same monitor that that class uses.
     */
    public static TravelingInfoDataManager getInstance() {
        if (sInstance == null) {
            synchronized (TradingRecordDataManager.class) {
                if (sInstance == null) {
                    sInstance = new TravelingInfoDataManager();
                }
            }
        }
        return sInstance;
    }

    private TravelingInfoDataManager() {
    }

    public void save(final Context context, final TravelInfo travelInfo) {
        LogUtils.d("save traveling info ");
        if (context == null || travelInfo == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // get returns the cached list itself, so the remove and add below change
                // mTravelingInfoMap directly.
                List<TravelInfo> trafficList = get(context, travelInfo.getTrafficCardName());
                if (!ObjectUtils.isCollectionEmpty(trafficList) && trafficList.size() >= MAX_COUNT) {
                    // Index 0 is the oldest entry because get orders rows by key, the trade time.
                    // The provider row is deleted before the cached entry is dropped.
                    delete(context, travelInfo.getTrafficCardName(), trafficList.get(0).getTradeTime());
                    trafficList.remove(0);
                }

                try {
                    // The key is the first eight characters of Coder.stringToHexString of the card
                    // name. A shorter result makes substring throw; that exception is caught
                    // below, and nothing is inserted or cached. The plaintext is
                    // travelInfo.toString(), which get later splits on '|' into four fields.
                    String value = DesUtils.encryptDes(travelInfo.toString(),
                            Coder.stringToHexString(travelInfo.getTrafficCardName()).substring(0, 8));
                    ContentValues values = new ContentValues(3);
                    values.put("card_name", travelInfo.getTrafficCardName());
                    values.put("key", travelInfo.getTradeTime());
                    values.put("value", value);
                    context.getContentResolver().insert(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, values);
                    // Added to the cache only after insert returns without throwing.
                    trafficList.add(travelInfo);
                } catch (Exception e) {
                    LogUtils.d(" encrypt data fail " + e);
                }
            }
        });
    }

    /**
     * Reads only the in-memory map, never the provider, and returns copies. A card that was never
     * loaded, or was deleted, gives an empty list.
     */
    public List<TravelInfo> query(String cardName) {
        return deepCopy(mTravelingInfoMap.get(cardName));
    }

    /**
     * Deletes every row for the card and drops its cache entry. It returns the provider's
     * deleted-row count, or 0 when there is no context.
     */
    public int delete(Context context, String cardName) {
        if (context == null) {
            return 0;
        }
        String selection = "card_name = ?";
        String[] selectionArgs = new String[] {String.valueOf(cardName)};
        int result = context.getContentResolver()
                .delete(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, selection, selectionArgs);
        LogUtils.i("delete all, travel info cache count: " + result);
        mTravelingInfoMap.remove(cardName);
        return result;
    }

    private List<TravelInfo> get(Context context, String cardName) {
        if (context == null) {
            return new ArrayList<>();
        }
        // Reloads from the provider whenever the card has no entry or only an empty one, so a card
        // with no stored rows is queried again on every call.
        if (ObjectUtils.isCollectionEmpty(mTravelingInfoMap) || !mTravelingInfoMap.containsKey(cardName)
                || ObjectUtils.isCollectionEmpty(mTravelingInfoMap.get(cardName))) {
            List<TravelInfo> list = new ArrayList<>(MAX_COUNT);
            String selection = "card_name = ?";
            String[] selectionArgs = new String[] {String.valueOf(cardName)};
            Cursor cursor = context.getContentResolver().query(DatabaseConstants.CONTENT_URI_TRAVEL_INFO,
                    DatabaseConstants.PROJECTION_TRAVEL_INFO, selection, selectionArgs, "key");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        TravelInfo travelInfo = new TravelInfo();
                        int keyIndex = cursor.getColumnIndex("key");
                        int valueIndex = cursor.getColumnIndex("value");
                        travelInfo.setTradeTime(cursor.getLong(keyIndex));
                        try {
                            String decryptedInfo = DesUtils.decryptDes(cursor.getString(valueIndex),
                                    Coder.stringToHexString(cardName).substring(0, 8));
                            // A row that fails to decrypt, or splits into fewer than four parts,
                            // throws and is skipped, and the remaining rows still load.
                            String[] infoArray = decryptedInfo.split("\\|");
                            travelInfo.setConsumptionType(infoArray[0]);
                            travelInfo.setTrafficType(infoArray[1]);
                            travelInfo.setStartSiteName(infoArray[2]);
                            travelInfo.setEndSiteName(infoArray[3]);
                            list.add(travelInfo);
                        } catch (Exception e) {
                            LogUtils.e(" decrypt data fails " + e);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            mTravelingInfoMap.put(cardName, list);
            return list;
        } else {
            return mTravelingInfoMap.get(cardName);
        }
    }

    /**
     * Removes the one row that matches both trade time and card. The time is written into the
     * selection text, while the card name is bound as an argument.
     */
    private int delete(Context context, String cardName, Long tradeDate) {
        if (context == null) {
            return 0;
        }
        String keySelection = "key = " + tradeDate;
        String cardNameSelection = "card_name = ?";
        String[] selectionArgs = new String[] {String.valueOf(cardName)};
        int result = context.getContentResolver()
                .delete(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, keySelection + " AND " + cardNameSelection, selectionArgs);
        LogUtils.i("delete " + tradeDate + ", travel info cache count: " + result);
        return result;
    }

    /**
     * Copies each element with TravelInfo's copy constructor. Null or empty input gives a new
     * empty list.
     */
    private List<TravelInfo> deepCopy(List<TravelInfo> list) {
        List<TravelInfo> copyList = new ArrayList<>();
        if (!ObjectUtils.isCollectionEmpty(list)) {
            for (TravelInfo travelInfo : list) {
                copyList.add(new TravelInfo(travelInfo));
            }
        }
        return copyList;
    }
}
