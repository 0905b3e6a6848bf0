/*
 * Repair stage that finishes card issue or transfer-in orders left incomplete. shouldRun scans the
 * card list and collects payable cards that are not yet issued and that have either an unfinished
 * issue order with action tokens or a transfer-in order with a token that can shift in. The stage
 * runs only if that list is non-empty. run issues or transfers in each collected card, using an
 * authentication code taken from its orders, and then records failures in the shared success flag
 * and error text.
 */
package repair;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import callback.LoggingObserver;
import card.api.CardService;
import rx.Observable;
import rx.functions.Func1;

public class IssueStage extends RepairStage {
    /**
     * Filled by collectIssueCards during shouldRun and consumed by issueAll.
     */
    private List<CardInfo> issueCards;
    private CardListModel cardManager;
    private CardService cardRepo;

    public IssueStage(Context context) {
        super(context);
        stageName = unfinishedOrderIssueStage;
        issueCards = new ArrayList<>();
    }

    /**
     * Takes the token from the first unfinished order that has an issue-or-withdraw token.
     * Non-payable cards, and cards with no such token, get an empty bundle.
     */
    private Bundle buildAuthBundle(CardInfo cardInfo) {
        Bundle bundle = new Bundle();
        if (cardInfo instanceof PayableCardInfo) {
            for (OrderInfo orderInfo : ((PayableCardInfo) cardInfo).mUnfinishOrderInfos) {
                ActionToken issueOrWithdrawOrderToken = orderInfo.getIssueOrWithdrawOrderToken();
                if (issueOrWithdrawOrderToken != null) {
                    bundle.putString("authentication_code", issueOrWithdrawOrderToken.mToken);
                    break;
                }
            }
        }
        return bundle;
    }

    private void collectIssueCards() {
        // An exception while creating the models or reading the list is logged and ends the scan,
        // keeping the cards found so far.
        try {
            if (cardRepo == null) {
                cardRepo = new CardService();
            }
            if (cardManager == null) {
                cardManager = CardListModel.create(context);
            }
            Iterator<CardInfo> cardIt = cardManager.getCardList(null).iterator();
            while (cardIt.hasNext()) {
                CardInfo card = cardIt.next();
                if (card instanceof PayableCardInfo) {
                    PayableCardInfo payableCardInfo = (PayableCardInfo) card;
                    // Only the first unfinished order's action tokens are checked, and cards
                    // already issued are skipped.
                    if (payableCardInfo.hasIssueOrder()
                            && payableCardInfo.mUnfinishOrderInfos.get(0).mActionTokens != null && !payableCardInfo.mHasIssue) {
                        issueCards.add(card);
                    }
                    if (payableCardInfo.hasTransferInOrder()) {
                        List<ActionToken> tokens = payableCardInfo.mUnfinishOrderInfos.get(0).mActionTokens;
                        if (tokens != null) {
                            for (ActionToken token : tokens) {
                                // One shift-in token is enough; the break stops the card from
                                // being added once per token.
                                if (!payableCardInfo.mHasIssue && token.canShiftIn()) {
                                    issueCards.add(card);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("check trans in order failed : " + e.getMessage());
        }
        Logger.info("IssueAutoRepairStage size：" + issueCards.size());
    }

    private void issueAll() {
        Logger.info("IssueAutoRepairStage start");
        // No scheduler is set, so the whole chain runs on the calling thread and
        // recordIssueResults finishes before run calls buildInfo.
        Observable.from(issueCards).map(new Func1<CardInfo, Pair<CardInfo, ServiceResult>>() {
            @Override
            public Pair<CardInfo, ServiceResult> call(CardInfo cardInfo) {
                ServiceResult result = new ServiceResult();
                Bundle authBundle = buildAuthBundle(cardInfo);
                // Issue takes precedence when a card has both kinds of order. A card with neither
                // keeps the ServiceResult created above.
                if (cardInfo.hasIssueOrder()) {
                    result = CardInfoManager.getInstance(context)
                            .issue(cardInfo, authBundle);
                } else if (cardInfo.hasTransferInOrder()) {
                    result = CardInfoManager.getInstance(context)
                            .transferIn(cardInfo, authBundle);
                }
                return new Pair<>(cardInfo, result);
            }
        }).toList().subscribe(new LoggingObserver<List<Pair<CardInfo, ServiceResult>>>() {
            @Override
            public void onNext(List<Pair<CardInfo, ServiceResult>> pairs) {
                recordIssueResults(pairs);
            }
        });
    }

    private void recordIssueResults(List<Pair<CardInfo, ServiceResult>> pairs) {
        for (Pair<CardInfo, ServiceResult> pair : pairs) {
            CardInfo card = pair.first;
            ServiceResult result = pair.second;
            if (result.isSuccess()) {
                Logger.info("IssueAutoRepairStage issue success card:" + card.getCardType());
            } else {
                Logger.info("IssueAutoRepairStage issue failed:" + card.getCardType());
                // Any single failure marks the whole stage failed. Messages build up as
                // name:message; per failed card, for example "CardA:timeout;CardB:busy;".
                success = false;
                errorMsgBuilder.append(card.mCardName).append(":").append(result.message).append(";");
            }
        }
    }

    @Override
    public boolean shouldRun() {
        // Collection happens here, so run must follow shouldRun on the same instance.
        collectIssueCards();
        return !issueCards.isEmpty();
    }

    @Override
    public RepairStageInfo run() {
        issueAll();
        return buildInfo();
    }
}
