/*
 * Builds and reads the intents that carry a smart card selection, and broadcasts card operation
 * and card swipe events that only holders of a group permission receive. buildSmartSelectIntent
 * packs the selected card and a timing value under the same extra keys that
 * dispatchSelectCardResult later reads back. dispatchSelectCardResult calls the callback only when
 * the event source type matches the smart select action. sendCardOperation caches a Mifare card's
 * virtual card UID in preferences, keyed by its AID, and isVcUidChanged compares a card's current
 * UID against that cached value. isVcUidChanged can therefore report a change for an AID only
 * after sendCardOperation has stored a non-empty UID for it.
 */
package com.miui.tsmclient.aipick;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DCEPCardInfo;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.SelectCardResult;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SmartSelectCardCommunicateUtil {

    /**
     * A broadcast will be sent when a specified card operated
     *
     */
    public static final String ACTION_CARD_OPERATION = "com.miui.tsmclient.action.CARD_OPERATION";

    /**
     * A broadcast will be sent when a specified card be swiped
     *
     */
    public static final String ACTION_SWIPED_CARD = "com.miui.tsmclient.action.SWIPED_CARD";
    /**
     * Event source type of a smart card selection
     */
    public static final String SMART_SELECT_CARD_ACTION = "com.miui.nfc.action.SMART_SELECT_CARD";
    /**
     * buildSmartSelectIntent writes this extra key and the value below together.
     */
    public static final String EVENT_SOURCE = "event_source";
    public static final String EVENT_SOURCE_KEY_RF_ON = "key_rf_on";
    /**
     * A callback reports the card selected by smart select card service
     *
     * @see SelectCardResult
     */
    public interface SelectCardCallback {

        /**
         * dispatchSelectCardResult calls this on its own thread, at most once per intent, and the
         * result's card may be null when the intent carried none.
         */
        void onSelectCardResult(@NonNull SelectCardResult selectCardResult);
    }

    /**
     * The extra keys written here ("event_source_type", "selected_card",
     * "rf_on_to_select_card_millis") must stay in step with the ones dispatchSelectCardResult
     * reads.
     */
    public static Intent buildSmartSelectIntent(CardInfo currentCard, long millis) {
        Intent intent = new Intent("com.miui.intent.action.DOUBLE_CLICK");
        intent.setPackage("com.miui.tsmclient");
        intent.putExtra("event_source_type", SMART_SELECT_CARD_ACTION);
        // With a null card the extra is left out, so the reader gets null from getParcelableExtra
        // and passes a null card on in the result.
        if (currentCard != null) {
            intent.putExtra("selected_card", currentCard);
        }
        intent.putExtra("rf_on_to_select_card_millis", millis);
        intent.putExtra(EVENT_SOURCE, EVENT_SOURCE_KEY_RF_ON);
        // FLAG_ACTIVITY_NEW_TASK is needed for an activity to be started from a context that is
        // not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The start id defaults to -1 when absent and is only logged. A missing or different event
     * source type returns without calling the callback. The callback must be non-null whenever the
     * type matches.
     */
    public static void dispatchSelectCardResult(
            Intent intent, SelectCardCallback callback) {
        int startId =
                intent.getIntExtra("start_id", -1);
        String eventSourceType = intent.getStringExtra("event_source_type");
        Logger.info(
                "SmartSelectCardCommunicateUtil",
                String.format(
                        "start id = %s, eventSourceType = %s",
                        startId,
                        eventSourceType));

        if (TextUtils.equals(
                "com.miui.nfc.action.SMART_SELECT_CARD", eventSourceType)) {
            CardInfo selectedCard =
                    intent.getParcelableExtra("selected_card");
            // A missing timing extra reads as 0.
            long longExtra = intent.getLongExtra("rf_on_to_select_card_millis", 0);
            Logger.info("SmartSelectCardCommunicateUtil",
                    "ui received select card intent, selected card is "
                            + (selectedCard == null ? "null" : selectedCard.getAid()));
            callback.onSelectCardResult(new SelectCardResult(selectedCard, longExtra));
        }
    }

    /**
     * SOURCE retention drops the annotation from the class files, so it only marks cardOp for
     * compile-time checks and defines no allowed values here.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardOperation {

    }

    /**
     * For example, AID "123" becomes key "aid_123". Java string concatenation turns a null AID
     * into "aid_null".
     */
    private static String cacheKeyForAid(String aid) {
        return "aid_" + aid;
    }
    /**
     * Returns false when there is no context or no cached UID, so a never-cached or cleared entry
     * counts as unchanged. Otherwise it returns true only when the cached and current UIDs differ.
     * TextUtils.equals treats null against a non-null value as different. The argument must be
     * non-null.
     */
    public static boolean isVcUidChanged(MifareCardInfo mifareCardInfo) {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return false;
        }
        String cachedUid = PreferenceUtils.getString(context,
            cacheKeyForAid(mifareCardInfo.getAid()), null);
        if (cachedUid == null) {
            Logger.info("SmartSelectCardCommunicateUtil", "the uid of the card"
                    + " is not in the cache, perhaps it is cleared, so stop uid verification");
            return false;
        }
        String uid = mifareCardInfo.getVcUid();
        Logger.info("SmartSelectCardCommunicateUtil", String.format(
                "cached uid is %s, current uid is %s",
                cachedUid, uid));
        return !TextUtils.equals(cachedUid, uid);
    }
    /**
     * Broadcasts that an end-user operated a card and caches the uid of a mifare card
     *
     * @param cardOp operation performed on the card
     * @param cardInfo targeted card
     */
    public static void sendCardOperation(@CardOperation String cardOp, CardInfo cardInfo) {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            Logger.warn("SmartSelectCardCommunicateUtil",
                    "onCardOperate aborted cuz context is null");
            return;
        }
        if (cardInfo == null) {
            Logger.warn("SmartSelectCardCommunicateUtil",
                    "onCardOperate aborted cuz cardInfo is null");
            return;
        }
        final String aid = cardInfo.getAid();
        // uid stays null for every card type except Mifare, so only Mifare cards add a "uid" extra
        // and write a cache entry.
        String uid = null;
        String type;
        // The instanceof checks run in order and the first match sets the type, so a Mifare card
        // is labelled "m1" or "door" even if it also matches a later class.
        if (cardInfo instanceof MifareCardInfo) {
            uid = ((MifareCardInfo) cardInfo).getVcUid();
            if (((MifareCardInfo) cardInfo).isM1Card()) {
                type = "m1";
            } else {
                type = "door";
            }
        } else if (cardInfo instanceof PayableCardInfo) {
            type = "trans";
        } else if (cardInfo instanceof BankCardInfo) {
            type = "bank";
        } else if (cardInfo instanceof EidCardInfo) {
            type = "eid";
        } else if (cardInfo instanceof DCEPCardInfo) {
            type = "dcep";
        } else {
            type = "other";
        }
        Intent intent = new Intent(ACTION_CARD_OPERATION);
        intent.putExtra("aid", aid);
        intent.putExtra("operate", cardOp);
        intent.putExtra("type", type);
        // A null or empty UID is neither sent nor cached, and any earlier cached value for this
        // AID stays in place. isVcUidChanged therefore compares against the last non-empty UID
        // sent here.
        if (!TextUtils.isEmpty(uid)){
            intent.putExtra("uid",uid);
            PreferenceUtils.putString(
                    context, cacheKeyForAid(aid), uid);
        }
        // Besides the operation fields, the log reads the RF default card from preferences to
        // record its AID.
        Logger.info("SmartSelectCardCommunicateUtil", String
                .format(
                        "onCardOperate operate = %s, aid = %s, uid = %s, "
                                + "type = %s, rf default card = %s",
                        cardOp, aid, uid, type,
                        PreferenceUtils.getRfDefaultCard(context, false).getAid()));
        // Only receivers that hold the TSM group permission get this broadcast.
        context.sendBroadcast(intent, "com.miui.tsmclient.permission.TSM_GROUP");
    }
    /**
     * Unlike sendCardOperation, this does not check cardInfo for null, so callers must pass a
     * card. Only its AID goes into the broadcast.
     */
    public static void sendSwipedCardBroadcast(CardInfo cardInfo) {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            Logger.warn("SmartSelectCardCommunicateUtil",
                    "onSwipeCard aborted cuz context is null");
            return;
        }

        final String aid = cardInfo.getAid();
        Intent swipeCardBroadcast = new Intent(ACTION_SWIPED_CARD);
        swipeCardBroadcast.putExtra("aid", aid);
        Logger.info("SmartSelectCardCommunicateUtil", "onSwipeCard aid = " + aid);
        context.sendBroadcast(swipeCardBroadcast, "com.miui.tsmclient.permission.TSM_GROUP");

    }
}
