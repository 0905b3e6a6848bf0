/*
 * Keeps each card's travel entries in a content provider table, encrypted, with an in-memory cache
 * keyed by card name. queryTravelInfos serves the cache or, when a card has no cached entries,
 * loads the table sorted by trade time ascending and caches that list. getTravelInfos returns new
 * entries in reverse order, latest trade time first. Saves run on a single-thread executor, delete
 * the oldest entry once the limit is reached, then encrypt and insert the new entry and append it
 * to the cached list. The instance monitor guards cache and table changes.
 */
package app.cardrecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.miui.dalmedor.entity.TravelInfo;
import com.miui.tsmclient.util.DesUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.database.DatabaseConstants;

public class TravelInfoManager {
    /**
     * One thread, so saves run in submission order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Most entries kept per card; saving beyond it first deletes the oldest.
     */
    private static final int MAX_TRAVEL_TRADING_LOG = 20;

    /**
     * 进出行程信息缓存保留缓存
     */
    private Map<String, List<TravelInfo>> travelCache = new ConcurrentHashMap<>();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TravelInfoManager instance = null;

    private TravelInfoManager() {
    }

    // Copies of the cached entries in reverse order
    private synchronized List<TravelInfo> copyTravelInfos(Context context, String cardId) {
        List<TravelInfo> result = new ArrayList<>();
        List<TravelInfo> infos = queryTravelInfos(context, cardId);
        if (!CollectionUtils.isListEmpty(infos)) {
            for (int i = infos.size() - 1; i >= 0; i--) {
                TravelInfo info = infos.get(i);
                if (info != null) {
                    result.add(new TravelInfo(info));
                }
            }
        }
        return result;
    }

    /**
     * A row matches on both trade time and card name; the time is put in unquoted as a number.
     */
    private int deleteTravelInfo(Context context, String cardId, Long time) {
        if (context == null) {
            return 0;
        }
        String keyPart = "key = " + time;
        String cardPart = "card_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(cardId));
        String deletion = keyPart + " AND " + cardPart;
        int result = context.getContentResolver().delete(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, deletion, null);
        Logger.info("delete " + time + ", travel info cache count: " + result);
        return result;
    }

    private synchronized List<TravelInfo> queryTravelInfos(Context context, String cardId) {
        if (context == null) {
            return new ArrayList<>();
        }
        // An empty cached list counts as a miss, so the table is read again.
        if (!CollectionUtils.isMapEmpty(travelCache) && travelCache.containsKey(cardId) && !CollectionUtils.isListEmpty(travelCache.get(cardId))) {
            return travelCache.get(cardId);
        }
        List<TravelInfo> travelInfos = new ArrayList<>(MAX_TRAVEL_TRADING_LOG);
        String selection = "card_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardId));
        // Sorted by the key column (trade time) ascending, so index 0 is the oldest entry.
        Cursor cursor = context.getContentResolver().query(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, DatabaseConstants.PROJECTION_TRAVEL_INFO, selection, null, "key");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    TravelInfo info2 = new TravelInfo();
                    int name_index = cursor.getColumnIndex("key");
                    int value_index = cursor.getColumnIndex("value");
                    info2.setTradeTime(cursor.getLong(name_index));
                    try {
                        // Stored values are encrypted with a key derived from the card name
                        String content = DesUtils.decryptDes(cursor.getString(value_index), Coder.stringToHexString(cardId).substring(0, 8));
                        travelInfos.add(info2.fromString(content));
                    } catch (Exception e) {
                        Logger.error(" decrypt data fails " + e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // The cached list is the same object saveTravelInfo later edits in place.
        travelCache.put(cardId, travelInfos);
        return travelInfos;
    }

    public static TravelInfoManager getInstance() {
        if (instance == null) {
            synchronized (TravelInfoManager.class) {
                if (instance == null) {
                    instance = new TravelInfoManager();
                }
            }
        }
        return instance;
    }

    public int clearCardTravelInfo(Context context, String cardId) {
        // Same monitor as queries and saves, so clearing can't interleave with a save.
        synchronized (this) {
            int result = 0;
            if (context != null) {
                String cardPart = "card_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(cardId));
                String deletion = "" + cardPart;
                result = context.getContentResolver().delete(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, deletion, null);
                Logger.info("delete all, travel info cache count: " + result);
                // Dropping the cache entry makes the next read load from the table again.
                travelCache.remove(cardId);
            }
            return result;
        }
    }

    public List<TravelInfo> getTravelInfos(Context context, String cardId) {
        return copyTravelInfos(context, cardId);
    }

    public void saveTravelInfo(final Context context, final TravelInfo travelInfo) {
        Logger.debug("save traveling info ");
        if (context == null || travelInfo == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TravelInfoManager.this) {
                    List<TravelInfo> infos = queryTravelInfos(context, travelInfo.getTrafficCardName());
                    // Drop the oldest entry once the limit is reached
                    if (!CollectionUtils.isListEmpty(infos)) {
                        // Only one entry is removed per save: with 20 stored, the oldest goes and
                        // the new one brings the count back to 20.
                        if (infos.size() >= MAX_TRAVEL_TRADING_LOG) {
                            deleteTravelInfo(context, travelInfo.getTrafficCardName(), infos.get(0).getTradeTime());
                            infos.remove(0);
                        }
                    }
                    try {
                        // Uses the same key derivation as queryTravelInfos, so the stored value
                        // can be read back.
                        String encrypted = DesUtils.encryptDes(travelInfo.toString(), Coder.stringToHexString(travelInfo.getTrafficCardName()).substring(0, 8));
                        ContentValues values = new ContentValues(3);
                        values.put("card_name", travelInfo.getTrafficCardName());
                        values.put("key", travelInfo.getTradeTime());
                        values.put("value", encrypted);
                        context.getContentResolver().insert(DatabaseConstants.CONTENT_URI_TRAVEL_INFO, values);
                        // Appending keeps the cache in step with the table without a reload; if
                        // encryption fails, nothing is inserted or cached.
                        infos.add(travelInfo);
                    } catch (Exception e) {
                        Logger.debug(" encrypt data fail " + e);
                    }
                }
            }
        });
    }
}
