/*
 * Holds at most one swiped card per instance and later forwards it as a broadcast and as a
 * learning-sample update keyed by card id. onCardSwiped drops null cards, any card after
 * disable(), repeat calls, and non-HCI cards that are not Mifare or eID cards. An HCI-sourced
 * swipe is always kept and raises the flag that isIgnored reports. commitSwipedCard does nothing
 * until a card has been stored.
 */
package app.card.select;

import android.content.Context;

import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper;
import com.miui.dalmedor.util.Logger;

/**
 * 刷卡事件帮助类
 */
public final class SwipeCardEventHelper {

    public SwipeCardEventHelper(Context context) {
        // Keeps the application context rather than the passed one, so a short-lived context is
        // not held by the helper.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true to drop the card. An HCI card is never dropped but marks the helper as ignored.
     * For other sources only MifareCardInfo or EidCardInfo pass; for example, a plain CardInfo
     * from a non-HCI source is dropped.
     */
    private boolean shouldIgnoreCard(boolean fromHCI, CardInfo cardInfo) {
        if (fromHCI) {
            ignored = true;
            return false;
        }

        return !(cardInfo instanceof MifareCardInfo ||
                 cardInfo instanceof EidCardInfo);
    }

    public void onCardSwiped(boolean fromHCI, CardInfo cardInfo) {
        if (cardInfo == null) {
            Logger.error(TAG, "save swiping card aborted cuz swipedCardInfo is null");
            return;
        }
        Logger.info(TAG, String.format("afterSwipingCard(fromHci: %s, cardInfo: %s)", fromHCI, cardInfo.getAid()));

        if (disabled) {
            Logger.info(TAG, "save swiping card aborted cuz SwipeCardEventHelper is disabled");
            return;
        }

        // swipedCardInfo is never cleared in this class, so only the first accepted card is kept
        // and every later swipe is logged and ignored.
        if (swipedCardInfo != null) {
            Logger.info(TAG, "redundant call");
            return;
        }

        if (context == null) {
            Logger.error(TAG, "save swiping card aborted cuz context is null");
            return;
        }

        if (shouldIgnoreCard(fromHCI, cardInfo)) {
            Logger.info(TAG, "the card should be ignoring");
            return;
        }

        swipedCardInfo = cardInfo;
    }

    /**
     * One-way: nothing here re-enables the helper, and onCardSwiped stops storing cards from then
     * on.
     */
    public void disable() {
        disabled = true;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void commitSwipedCard() {
        if (swipedCardInfo != null) {
            SmartSelectCardCommunicateUtil.sendSwipedCardBroadcast(swipedCardInfo);
            // The broadcast gets the whole card, while the learning sample is updated only by its
            // card id.
            WifiPerceptionPickCardHelper.Companion.updateLearningSampleAsync(swipedCardInfo.getCardId());
        }
    }

    private static final String TAG = "SwipeCardEventHelper";

    private final Context context;
    /**
     * The first card accepted by onCardSwiped; null means commitSwipedCard has nothing to send.
     */
    private CardInfo swipedCardInfo;
    // 是否已经禁用。可以忽略后续消息处理
    private boolean disabled;
    // 是否收到过来自HCI的刷卡事件
    private boolean ignored;
}
