/*
 * A process-wide singleton that turns reader events into one chosen card for the screen that
 * registered a callback. An RF_ON event moves the state from idle to collecting, clears earlier
 * results and arms a first timeout. Each SMART_SELECT_CARD event adds matching local cards to a
 * candidate pool, then either re-arms an interval timeout or ends collection. Collection ends on a
 * timeout, a final event or an exact match; the state moves to collected and a card is picked from
 * the pool, the last transit entry card, or a server aid list for the current location. The state
 * then moves to finished and the result is posted to the callback on the main thread; reset
 * returns to idle.
 */
package app.card.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.share.SimpleCardSwipeHelper;

import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.QueryMyPositionInfoWorker;

import network.RequestManager;
import network.ResultCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import tsm.request.MyPositionRequest;

/**
 * 处理无感呈现支付相关的广播事件
 */
public final class SwitchCardEventHelper {

    /**
     * The instance is created by the nested holder class on its first use, so there is one per
     * process.
     */
    public static SwitchCardEventHelper getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 选卡结果回调接口，通过{@link SwitchCardEventHelper#init}传入，{@link SwitchCardEventHelper#detachCallback}解除。
     */
    public interface SwitchCallback {
        /**
         * 选卡成功时回调，传入选中的卡片
         */
        void onSelected(CardInfo card);

        /**
         * 选卡失败时回调
         */
        void onFinished();

        /**
         * 调用{@link SwitchCardEventHelper#reset}时回调
         */
        void onReleased();
    }

    /**
     * 页面启动时由调用方调用，保存回调，并根据配置读取超时时间
     */
    public void init(Context context, SwitchCallback callback) {
        // Each call replaces the callback, and only the application context is stored, since the
        // singleton outlives any screen.
        this.context = context.getApplicationContext();
        this.callback = callback;

        // A zero timeout means the config has not been read, so the values are loaded once per
        // process; a configured value of zero would be re-read on every init.
        if (firstTimeout == 0) {
            final SelectCardConfigManager configManager = SelectCardConfigManager.getInstance();
            firstTimeout = configManager.getFirstSmartSelectCardTimeout(context);
            intervalTimeout = configManager.getSmartSelectCardIntervalTimeout(context);
            Logger.info(TAG, String.format("SwitchCardEventHelper init, firstTimeout = %s, intervalTimeout = %s", firstTimeout, intervalTimeout));
        }
    }

    /**
     * 交给外部取消选卡：取消服务器查询，并将状态置为结束
     */
    public void cancel() {
        cancelQuery();
        // The state is set to finished from whatever value was just read. A pending timeout stays
        // armed, but filterCandidates then fails its collecting-to-collected change and does
        // nothing.
        changeState(state.get(), STATE_CANCEL);
    }

    public void detachCallback() {
        // Posted results check the callback when they run, so detaching also silences results
        // already queued.
        callback = null;
    }

    public int handleIntent(Intent intent) {
        // Returns 2 when smart select is unusable: the reader strategy is unavailable, the smart
        // switch is off, or simple swipe is available. It returns 3 when an RF_ON arrives while a
        // round is not idle. Every other case returns 1, dropped events included.
        if (!SelectCardConfigManager.getInstance().isReaderStrategyAvailable() ||
            !SelectCardPreferenceUtil.isSmartPickCardEnabled(context) ||
            SimpleCardSwipeHelper.isSwipeAvailable(context)) {

            Logger.info(TAG, "handleIntent aborted cuz smart select card is unavailable");
            return 2;
        }

        if (callback == null) {
            Logger.info(TAG, "handleIntent aborted cuz callback is released");
            return 1;
        }
        final String eventSourceType = intent.getStringExtra("event_source_type");
        Logger.info(TAG, String.format("handleIntent eventSourceType = %s, startId = %s", eventSourceType,
                intent.getIntExtra("start_id", -1)));
        if (TextUtils.equals(eventSourceType, "com.miui.nfc.action.RF_ON")) {
            // A second RF_ON without a reset in between fails here, so a round cannot restart
            // mid-collection.
            if (!changeState(STATE_IDLE, STATE_COLLECTING)) {
                return 3;
            }
            // Results from the previous round are cleared only here, at the start of a new round.
            candidateCards.clear();
            matchedAids.clear();
            // 电子围栏
            CardInfo cachedCard = CardInfoManager.getInstance(context).getCardInfo(PreferenceUtils.getCachedCard(context, false).getAid());
            // Geofence shortcut: a cached Mifare card with the fence flag set is reported at once
            // without a state change. Collection keeps running, so a later filterCandidates can
            // report another card.
            if (cachedCard != null && cachedCard.isMiFareCard() && PreferenceUtils.getBoolean(context, "ELECTRONIC_FENCE", false)) {
                notifySelectSucceedWithCheck(cachedCard, false);
            }
            // When this fires, filterCandidates ends collection with whatever cards have been
            // gathered so far.
            timeoutHandler.startTiming(firstTimeout);
        } else if (TextUtils.equals(eventSourceType, "com.miui.nfc.action.SMART_SELECT_CARD")) {
            // SMART_SELECT_CARD events that arrive outside collecting are dropped but still return
            // 1.
            if (state.get() != STATE_COLLECTING) {
                final String message = "SMART_SELECT_CARD event is dropped cuz the state is " + state.get()
                        + ", not meet the expected state " + STATE_COLLECTING;
                Logger.info(TAG, message);
                return 1;
            }
            collectPrefixMatchedCards(intent);
        }
        return 1;
    }

    private void notifySelectFailed() {
        Logger.info(TAG, "notifySelectCardFailed, state = " + state.get());
        // Only a collected round may finish, so a cancelled or already finished round sends no
        // second result.
        if (!changeState(STATE_COLLECTED, STATE_FINISHED)) {
            return;
        }

        selectedAid = null;
        if (callback != null) {
            // Posted to the main-looper handler, so onFinished runs on the main thread. reset
            // removes the runnable if it has not run yet.
            timeoutHandler.post(this::notifyCallbackFinished);
        }
    }

    private void notifySelectSucceed(CardInfo cardInfo) {
        notifySelectSucceedWithCheck(cardInfo, true);
    }

    private void notifySelectSucceedWithCheck(CardInfo cardInfo, boolean shouldCheck) {
        Logger.info(TAG, "notifySelectCardSucceed, state = " + state.get() + ", cardInfo = " + cardInfo.getAid());
        // With shouldCheck false the state is left alone; only the geofence shortcut uses that.
        if (shouldCheck && !changeState(STATE_COLLECTED, STATE_FINISHED)) {
            return;
        }

        if (callback != null) {
            timeoutHandler.post(() -> onCardSelected(cardInfo));
        }
        // selectedAid is recorded even when no callback is attached.
        selectedAid = cardInfo.getAid();
    }

    private void finishSmartSelect(boolean more) {
        // While more events are expected, the interval timer is re-armed. startTiming first drops
        // the old timeout, so collection ends once no event comes for intervalTimeout; otherwise
        // it ends now.
        if (more) {
            timeoutHandler.startTiming(intervalTimeout);
        } else {
            timeoutHandler.removeTimeoutMessage();
            filterCandidates();
        }
    }

    private static class InstanceHolder {

        /**
         * The singleton holds only the application context stored by init.
         */
        @SuppressLint("StaticFieldLeak")
        private static final SwitchCardEventHelper instance = new SwitchCardEventHelper();

        private static SwitchCardEventHelper getInstance() {
            return instance;
        }
    }

    /**
     * hci有消息返回交易卡的aid，需要进行卡池的筛选。
     */
    private void collectPrefixMatchedCards(Intent intent) {
        // 匹配成功Aid
        final String aid = intent.getStringExtra("aid");
        // Removing the extra means that handling the same Intent again finds no aid and only
        // advances the timer.
        intent.removeExtra("aid");
        if (!TextUtils.isEmpty(aid)) {
            // Every non-empty aid is recorded here, including ones later rejected for a low score.
            matchedAids.add(aid);
        }
        // 是否还有后续交易
        final boolean isMore = intent.getBooleanExtra("more", false);
        // 分数
        final int score = intent.getIntExtra("score", 0);

        if (TextUtils.isEmpty(aid)) {
            Logger.warn(TAG, "collectPrefixMatchedCardIntoCandidateList aborted cuz no aid in smart select card event");
            finishSmartSelect(isMore);
            return;
        }

        Logger.info(TAG, String.format("collectPrefixMatchedCardIntoCandidateList aid = %s, score = %s, more = %s", aid, score, isMore));

        // 允许匹配的最低分
        if (score < 80) {
            // Scores below 80 are skipped; for example, 79 adds no card, but the timer still
            // follows the more flag.
            Logger.warn(TAG, String.format("score %s is less than standard, ignore it", score));
            finishSmartSelect(isMore);
            return;
        }

        final List<CardInfo> localCards = CardInfoManager.getInstance(context).getLocalCards();
        if (CollectionUtils.isListEmpty(localCards)) {
            Logger.warn(TAG, "collectPrefixMatchedCardIntoCandidateList aborted cuz there is no card in this device");
            // With no local cards at all, collection ends at once even if more events were
            // announced.
            finishSmartSelect(false);
            return;
        }

        boolean keepActivationCard = false;
        for (CardInfo card : localCards) {
            String cardId = card.getCardId();
            // 忽略UID不一致的M1卡
            if (card instanceof MifareCardInfo) {
                final MifareCardInfo mifareCardInfo = (MifareCardInfo) card;
                // An M1 card whose virtual card UID has changed is left out of the pool.
                if (mifareCardInfo.isM1Card() && SmartSelectCardCommunicateUtil.isVcUidChanged(mifareCardInfo)) {
                    Logger.warn(TAG, String.format("ignore the card cuz m1 card with aid %s 's uid mismatch", cardId));
                    continue;
                }
            }
            // 忽略需要指纹验证的卡
            if (card.isSecure()) {
                Logger.warn(TAG, String.format("ignore the card cuz this card with aid %s need verify fingerprint", cardId));
                continue;
            }
            // NFC侧返回的aid与卡片的aid做匹配
            int aidMatchRule = card.matchAid(aid);
            // matchAid returns 2 for a partial match, which joins the pool once, and 1 for an
            // exact match.
            if (aidMatchRule == 2) {
                // 部分匹配，加入联合选卡的卡池
                if (!candidateCards.contains(card)) {
                    candidateCards.add(card);
                }
                Logger.info(TAG, String.format("the card match the condition, score = %s, card = %s", score, card.getAid()));
            } else if (aidMatchRule == 1) {
                // 完全匹配；keep activated的卡需等待TRANSACTION事件
                if (card.isKeepActivated()) {
                    keepActivationCard = true;
                } else {
                    Logger.info(TAG, "there is a card match the aid completely, so select it directly");
                    // An exact match on a card that is not keep-activated replaces the pool with
                    // that single card. filterCandidates then sees a size of 1 and selects it.
                    candidateCards.clear();
                    candidateCards.add(card);
                    finishSmartSelect(false);
                    return;
                }
            }
        }
        // After an exact keep-activated match the timer is neither re-armed nor cancelled, so any
        // timeout already armed still ends the round.
        if (keepActivationCard) {
            Logger.info(TAG, "a keep activate card is suggested by nfc, waiting for TRANSACTION");
        } else {
            finishSmartSelect(isMore);
        }
    }

    private void logMessage(String message) {
        logList(message, null);
    }

    private <T> void logList(String prefix, List<T> list) {
        logListWithMapper(prefix, list, null);
    }

    /**
     * Joins the items with commas, mapping each item first when a mapper is given. A null or empty
     * list logs only the prefix.
     */
    private <T> void logListWithMapper(String prefix, List<T> list, Function<T, String> mapper) {
        final StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isListEmpty(list)) {
            for (final T item : list) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                Object toLog = item;
                if (mapper != null) {
                    toLog = mapper.apply(item);
                }
                sb.append(toLog);
            }
        }
        Logger.info(TAG, prefix + sb);
    }

    /**
     * 卡池过滤：
     * (1) 如果卡池为空，选卡失败
     * (2) 如果只有一张，直接感呈成功
     * (3) 如果卡池有多张卡，获取上一次进站卡信息，如果能够找到对应的卡，就感呈成功，否则向服务器查询aid列表
     */
    private void filterCandidates() {
        // Timeout, final event and exact match can all arrive here; the compare-and-set lets only
        // the first one through.
        if (!changeState(STATE_COLLECTING, STATE_COLLECTED)) {
            Logger.info(TAG, "filterResult canceled cuz the state is unexpected");
            return;
        }

        // Without a callback the round stays collected and reports nothing until reset or cancel.
        if (callback != null) {
            if (candidateCards.isEmpty()) {
                Logger.info(TAG, "candidate list is empty");
                notifySelectFailed();
            } else if (candidateCards.size() == 1) {
                Logger.info(TAG, "candidate list size is 1");
                notifySelectSucceed(candidateCards.get(0));
            } else {
                // The last entry card is looked up among all local cards, not only the pool; for
                // example, pool [A, B] with a recent entry card C selects C.
                final String aid = getLastEnterTransCardAid();
                if (TextUtils.isEmpty(aid)) {
                    queryAidListFromServer();
                    return;
                }

                final CardInfo card = CardInfoManager.getInstance(context).getCardInfo(aid);
                if (card != null) {
                    notifySelectSucceed(card);
                } else {
                    queryAidListFromServer();
                }
            }
        }
    }

    /**
     * Fallback used after server lookups: the earliest pooled card, or failure if the pool is
     * empty.
     */
    private void selectFirstCandidate() {
        if (CollectionUtils.isListEmpty(candidateCards)) {
            notifySelectFailed();
        } else {
            notifySelectSucceed(candidateCards.get(0));
        }
    }

    private void queryAidListFromServer() {
        final Location location = LocationHelper.getInstance(context).getLastLocation();
        // The request is kept in queryRequest so that cancel and reset can abort it.
        queryRequest = new MyPositionRequest(new ResultCallback<MyPositionInfo>() {
            @Override
            public void onSuccess(MyPositionInfo positionInfo) {
                applyServerAids(positionInfo);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, MyPositionInfo positionInfo) {
                Logger.error(TAG, String.format("queryAidListFromServer failed, errorCode = %s, errorMsg = %s, data = %s", errorCode, errorMsg, positionInfo));
                // On failure the request's cached position data is used if there is any, otherwise
                // the first candidate. A background position query is queued in both cases.
                positionInfo = queryRequest.getCachedPositionInfo();
                if (positionInfo == null) {
                    selectFirstCandidate();
                } else {
                    applyServerAids(positionInfo);
                }
                QueryMyPositionInfoWorker.enqueueQueryPosition(context);
            }
        }, location.getLatitude(), location.getLongitude());
        queryRequest.setTimeout(100);
        RequestManager.getInstance(context).enqueue(queryRequest);
    }

    private static String formatCardForLog(CardInfo card) {
        return String.format("{aid: %s, name: %s}", card.getAid(), card.getCardName());
    }

    /**
     * 解析服务器返回的aid列表，事件卡池与服务器返回做并集运算，选出第一张匹配的卡，
     * 或者如果卡池内容全部不在服务器返回aid，就选卡池的第一张卡
     */
    private void applyServerAids(MyPositionInfo positionInfo) {
        // Missing or empty server data falls back to the first candidate.
        if (positionInfo == null || CollectionUtils.isListEmpty(positionInfo.getAIds())) {
            logMessage("select first from candidate list cuz the data from server is empty");
            selectFirstCandidate();
            return;
        }

        final List<String> aids = positionInfo.getAIds();
        logList("aids from server: ", aids);
        logListWithMapper("candidate list: ", candidateCards, SwitchCardEventHelper::formatCardForLog);

        if (aids != null) {
            // Server order sets the priority: the first server aid equal to a pooled card's aid
            // wins. For example, server [B, A] with pool [A, B] picks B.
            for (String aid : aids) {
                for (CardInfo card : candidateCards) {
                    if (TextUtils.equals(card.getAid(), aid)) {
                        logMessage(String.format("select the card with aid %s from union", aid));
                        notifySelectSucceed(card);
                        return;
                    }
                }
            }
        }

        logMessage("select first from candidate list cuz union is empty");
        selectFirstCandidate();
    }

    private void notifyCallbackFinished() {
        // The callback is read once into a local, so a detach between the check and the call
        // cannot null it.
        final SwitchCallback currentCallback = callback;
        if (currentCallback != null) {
            currentCallback.onFinished();
        }
    }

    private void onCardSelected(CardInfo cardInfo) {
        final SwitchCallback currentCallback = callback;
        if (currentCallback != null) {
            currentCallback.onSelected(cardInfo);
        }
    }

    private SwitchCardEventHelper() {
    }

    /**
     * 将最后一个成功处理交易事件的卡aid和时间向SP写入，否则清除缓存
     */
    public void saveTransCard(String aid, boolean plugInSuccess) {
        // Falls back when init has not run yet (a fresh process running the trip's work).
        if (context == null) {
            context = AppEnvironment.getContext();
        }
        // A failed entry clears both keys, so the next multi-card round goes straight to the
        // server query.
        if (plugInSuccess) {
            PreferenceUtils.putString(context, "last_enter_trans_card_aid", aid);
            PreferenceUtils.putLong(context, "last_enter_trans_card_millis", System.currentTimeMillis());
        } else {
            clearLastEnterTransCache();
        }
    }

    public void reset() {
        // Order matters: abort the query, drop pending timeouts and posted results, notify
        // onReleased, then force the state to idle so the next RF_ON can start a round.
        cancelQuery();
        timeoutHandler.removeAllCallbacks();
        if (callback != null) {
            callback.onReleased();
        }
        changeState(state.get(), STATE_IDLE);
    }

    private void cancelQuery() {
        if (queryRequest != null) {
            RequestManager.getInstance(context).cancel(queryRequest);
            queryRequest = null;
        }
    }

    private boolean changeState(int expectedState, int newState) {
        // currentState is read only for the log, so the value logged on failure may differ from
        // the one the compare-and-set saw.
        final int currentState = state.get();
        final boolean succeed = state.compareAndSet(expectedState, newState);
        if (succeed) {
            Logger.info(TAG, String.format("state is changed from %s to %s", expectedState, newState));
        } else {
            Logger.info(TAG, String.format("state is not set to value %s cuz the actual value %s is not meet the expected value %s",
                    newState, currentState, expectedState));
        }
        return succeed;
    }

    public String getLastEnterTransCardAid() {
        if (context == null) {
            context = AppEnvironment.getContext();
        }
        // A missing timestamp defaults to -1, which puts it far past the 4-hour limit, so the
        // cache is cleared. 14400000 ms is 4 hours: an entry at time t, queried at t plus 4 hours
        // plus 1 ms, is dropped. The aid is also dropped when it no longer maps to a local card.
        final long lastEnterMillis = PreferenceUtils.getLong(context, "last_enter_trans_card_millis", -1L);
        final long current = System.currentTimeMillis();
        final String lastEnterCardAid = PreferenceUtils.getString(context, "last_enter_trans_card_aid", null);
        CardInfo card = CardInfoManager.getInstance(context).getCardInfo(lastEnterCardAid);
        // 进站卡缓存有效期4小时
        if (current - lastEnterMillis > 14400000L || card == null) {
            logMessage("The outbound time limit has been exceeded, ignore the entering transport card and remove the cache, enter millis = "
                    + lastEnterMillis + ", cache aid is deleted");
            clearLastEnterTransCache();
            return null;
        }
        return lastEnterCardAid;
    }

    private void clearLastEnterTransCache() {
        PreferenceUtils.remove(context, "last_enter_trans_card_aid");
        PreferenceUtils.remove(context, "last_enter_trans_card_millis");
    }

    public String getSelectedAid() {
        return selectedAid;
    }

    /**
     * The aids are comma-joined in arrival order, with duplicates kept.
     */
    public String getCollectedAids() {
        final StringBuilder sb = new StringBuilder();
        for (final String aid : matchedAids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(aid);
        }
        return sb.toString();
    }

    private class TimeoutHandler {
        private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault(Locale.Category.FORMAT));
        /**
         * Bound to the main looper, so timeouts and posted callbacks all run on the main thread,
         * one at a time.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_TIMEOUT) {
                    Logger.info(TAG, String.format("timeout message works, start time is %s, now is %s",
                            msg.obj, timeFormat.format(System.currentTimeMillis())));
                    filterCandidates();
                }
            }
        };

        private void removeTimeoutMessage() {
            handler.removeMessages(MSG_TIMEOUT);
        }

        private void removeAllCallbacks() {
            handler.removeCallbacksAndMessages(null);
        }

        private void post(Runnable runnable) {
            handler.post(runnable);
        }

        private void startTiming(int timeoutMillis) {
            // Only one timeout is ever pending. The message carries its start time as text, used
            // only for logging.
            removeTimeoutMessage();

            final Message message = Message.obtain();
            message.what = MSG_TIMEOUT;
            message.obj = timeFormat.format(System.currentTimeMillis());
            Logger.info(TAG, String.format("start timing at %s with millis %s", message.obj, timeoutMillis));
            handler.sendMessageDelayed(message, timeoutMillis);
        }
    }


    private static final String TAG = "SwitchCardEventHelper";
    private static final int STATE_IDLE = 1;
    private static final int STATE_COLLECTING = 2;
    private static final int STATE_COLLECTED = 3;
    private static final int STATE_FINISHED = 4;
    /**
     * Cancel shares the finished value, so a cancelled round blocks the same transitions a
     * finished one does.
     */
    private static final int STATE_CANCEL = STATE_FINISHED;
    private static final int MSG_TIMEOUT = -1;

    /**
     * Zero means the timeouts have not been loaded; init fills them on its first call.
     */
    private int firstTimeout = 0;
    private int intervalTimeout = 0;
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    private Context context;
    private SwitchCallback callback;
    /**
     * Partial matches are added only if absent, so the pool has no duplicates, and an exact match
     * replaces it entirely.
     */
    private final ArrayList<CardInfo> candidateCards = new ArrayList<>();
    private MyPositionRequest queryRequest;
    private final AtomicInteger state = new AtomicInteger(STATE_IDLE);
    // 无感呈现选中的卡片aid
    private String selectedAid;
    // 收集到的匹配到的aid
    private final List<String> matchedAids = new ArrayList<>();
}
