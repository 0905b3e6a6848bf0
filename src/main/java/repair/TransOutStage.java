/*
 * Repair stage that completes unfinished transfer-out orders. shouldRun creates the models it
 * needs, scans the card list and collects payable cards that report an unfinished transfer-out,
 * and the stage runs only when some were found. run sends each card to the transfer model for
 * "TRANSFER" orders or to the return model for "RETURN" orders. It then folds failures into the
 * shared success flag and error text.
 */
package repair;

import android.content.Context;
import android.util.Pair;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.model.PayableCardProcessor;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import callback.LoggingObserver;
import card.api.CardService;
import rx.Observable;
import rx.functions.Func1;

public class TransOutStage extends RepairStage {
    /**
     * Both repair models are created lazily in collectTransOutCards and used in repairTransOut, so
     * run depends on shouldRun having executed.
     */
    private PayableCardProcessor transferOrderModel;
    private BaseRechargeModel returnOrderModel;
    private CardService recordModel;
    private List<CardInfo> outCards;
    private CardListModel cardManager;

    public TransOutStage(Context context) {
        super(context);
        stageName = unfinishedOrderTransOutStage;
        outCards = new ArrayList<>();
    }

    private void collectTransOutCards() {
        // An exception while creating the models or reading the list is logged and stops the scan,
        // keeping the cards already collected.
        try {
            if (recordModel == null) {
                recordModel = new CardService();
            }
            if (cardManager == null) {
                cardManager = CardListModel.create(context);
            }
            if (returnOrderModel == null) {
                returnOrderModel = ModelBase.createInstance(context, BaseRechargeModel.class);
            }
            if (transferOrderModel == null) {
                transferOrderModel = ModelBase.createInstance(context, PayableCardProcessor.class);
            }
            Iterator<CardInfo> cardIt = this.cardManager.getCardList(null).iterator();
            while (cardIt.hasNext()) {
                CardInfo card = cardIt.next();
                if (card instanceof PayableCardInfo) {
                    PayableCardInfo cardInfo = (PayableCardInfo) card;
                    if (cardInfo.getUnfinishTransferOutInfo() != null) {
                        outCards.add(card);
                    }

                }
            }
        } catch (Exception e) {
            Logger.info("check trans in order failed : " + e.getMessage());
        }
        Logger.info("TransOutAutoRepairStage size：" + outCards.size());
    }

    private void repairTransOut() {
        Logger.info("TransOutAutoRepairStage start");
        // Runs synchronously on the calling thread, so results are recorded before run calls
        // buildInfo.
        Observable.from(outCards).map(new Func1<CardInfo, Pair<CardInfo, ServiceResult>>() {
            @Override
            public Pair<CardInfo, ServiceResult> call(CardInfo cardInfo) {
                ServiceResult result = new ServiceResult();
                if (cardInfo instanceof PayableCardInfo) {
                    PayableCardInfo payableCardInfo = (PayableCardInfo) cardInfo;
                    String orderType = payableCardInfo.getUnfinishTransferOutInfo().getOrderType();
                    // Order types other than the two handled here leave the ServiceResult created
                    // above.
                    switch (orderType) {
                        case "TRANSFER":
                            result = transferOrderModel.repair(payableCardInfo);
                            break;
                        case "RETURN":
                            result = returnOrderModel.repair(payableCardInfo);
                            break;
                    }
                }
                return new Pair<>(cardInfo, result);
            }
        }).toList().subscribe(new LoggingObserver<List<Pair<CardInfo, ServiceResult>>>() {
            @Override
            public void onNext(List<Pair<CardInfo, ServiceResult>> pairs) {
                recordTransOutResults(pairs);
            }
        });
    }

    private void recordTransOutResults(List<Pair<CardInfo, ServiceResult>> pairs) {
        for (Pair<CardInfo, ServiceResult> pair : pairs) {
            CardInfo card = pair.first;
            ServiceResult result = pair.second;
            if (result.isSuccess()) {
                Logger.info("TransOutAutoRepairStage issue success card:" + card.getCardType());
            } else {
                Logger.info("TransOutAutoRepairStage issue failed:" + card.getCardType());
                // Any failed card marks the whole stage failed and appends name:message;, for
                // example "CardA:busy;".
                success = false;
                errorMsgBuilder.append(card.mCardName).append(":").append(result.message).append(";");
            }
        }
    }


    @Override
    public boolean shouldRun() {
        collectTransOutCards();
        // An empty list after the scan, including one cut short by an exception, skips the stage.
        return !outCards.isEmpty();
    }

    @Override
    public RepairStageInfo run() {
        repairTransOut();
        return buildInfo();
    }
}
