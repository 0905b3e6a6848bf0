/*
 * Lists the cards issued on the device, splits them into cards that can be cleared and cards that
 * block clearing, and then clears a chosen list one card at a time. fetchCardList loads cards on
 * an io thread through loadCardData and passes the split to the view. It keeps the blocked cards
 * in mUnTransferCardList. cleanSe runs processCardForCleanSe on each item on an io thread, marking
 * every item SUCCESS or FAIL as it transfers out, returns or deletes the card. When that stream
 * ends, refreshCardList chooses the next screen from those statuses and the stored blocked cards,
 * then broadcasts a card update.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CleanSeData;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.TransferExtra;
import com.miui.tsmclient.model.CleanSeModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.BleManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import clean.se.card.CleanSeView;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

import app.remote.DkfResult;

import rx.Observable;
import rx.schedulers.Schedulers;
import callback.LoggingObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CleanSePresenter extends BaseTsmPresenter<CleanSeView> implements clean.se.card.CleanSePresenter {
    /**
     * Created in onInit and released in onRelease; it loads issued cards and performs logout,
     * return, deletion and the server clean notification.
     */
    private CleanSeModel mCleanSeModel;
    /**
     * Blocked cards from the last successful fetch; refreshCardList shows them once a clean pass
     * has no failed item.
     */
    private List<CleanSeData> mUnTransferCardList;
    /**
     * While set, a non-refresh fetch returns early; a refresh fetch ignores it.
     */
    private boolean mIsLoading;

    @Override
    protected void onInit() {
        super.onInit();
        mCleanSeModel = CleanSeModel.create(mContext);
        mUnTransferCardList = new ArrayList<>();
        subscribe(mCleanSeModel);
    }

    @Override
    protected void onRelease() {
        mCleanSeModel.release();
        super.onRelease();
    }

    @Override
    public void fetchCardList(boolean isRefresh) {
        // With no network the view gets the error and nothing loads, and the loading flag keeps
        // its old value.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            getView().showNetworkError();
            return;
        }
        getView().hideErrorLayout();
        if (!isRefresh && mIsLoading) {
            return;
        }
        mIsLoading = true;
        getView().showLoading();
        // loadCardData runs on an io thread; any exception it throws arrives in onError below.
        Observable.fromCallable(this::loadCardData)
                .subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new LoggingObserver<List<CleanSeData>>() {
                    @Override
                    public void onNext(List<CleanSeData> cleanSeDataList) {
                        List<CleanSeData> cardsToTransfer = new ArrayList<>();
                        List<CleanSeData> cardsToDelete = new ArrayList<>();
                        // An item is actionable when it is an owned transit card whose transfer
                        // extra allows transfer, return, after-sale or deletion, or a non-transit
                        // card that is deletable; every other item is blocked. For example, an
                        // owned transit card that is only returnable is actionable, and so is a
                        // deletable non-transit card, while a transit card the user does not own
                        // is blocked.
                        for (CleanSeData cleanSeData : cleanSeDataList) {
                            CardInfo cardInfo = cleanSeData.getCardInfo();
                            if (cardInfo.isTransCard()) {
                                if (cardInfo.isOwner()) {
                                    TransferExtra transferExtra = TransferExtra.get(cardInfo.getTransferExtra());
                                    if (transferExtra.isTransferable()
                                            || transferExtra.isReturnable()
                                            || transferExtra.isSupportAfterSale()
                                            || transferExtra.isDeletable()) {
                                        cardsToTransfer.add(cleanSeData);
                                    } else {
                                        cardsToDelete.add(cleanSeData);
                                    }
                                } else {
                                    cardsToDelete.add(cleanSeData);
                                }
                            } else {
                                if (!cardInfo.isDeletable()) {
                                    cardsToDelete.add(cleanSeData);
                                } else {
                                    cardsToTransfer.add(cleanSeData);
                                }
                            }
                        }
                        // The card list is shown when something is actionable or nothing is
                        // blocked, which includes an empty fetch; only a fetch where every card is
                        // blocked goes to showTransferCards. With two actionable cards and one
                        // blocked card, the view gets the two and the one, and the one is kept in
                        // mUnTransferCardList.
                        if (!CollectionUtils.isListEmpty(cardsToTransfer)
                                || CollectionUtils.isListEmpty(cardsToDelete)) {
                            // Removing the actionable items leaves cleanSeDataList holding the
                            // blocked ones.
                            cleanSeDataList.removeAll(cardsToTransfer);
                            mUnTransferCardList = cleanSeDataList;
                            getView().showCardList(cardsToTransfer, cleanSeDataList);
                        } else {
                            getView().showTransferCards(cardsToDelete);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load is shown as an empty card list, not as an error screen.
                        Logger.d("query issued cards error: " + e.getMessage());
                        getView().showCardList(new ArrayList<>(), new ArrayList<>());
                    }
                });
    }

    /**
     * Processes the given items in order on an io thread and changes each item's status in place,
     * so refreshCardList can read the results from the same list.
     */
    @Override
    public void cleanSe(final List<CleanSeData> cleanSeDataList) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            whenAttached(() -> getView().showNetworkError());
            return;
        }
        whenAttached(() -> getView().hideErrorLayout());
        // One-element arrays let the per-item lambda carry state from item to item: whether logout
        // has succeeded, and the server-notify result, where null means the server has not been
        // asked yet.
        boolean[] logOutFlag = new boolean[]{false};
        Boolean[] isNotifyServer = new Boolean[]{null};
        Observable.from(cleanSeDataList)
                .doOnNext((CleanSeData cleanSeData) -> processCardForCleanSe(logOutFlag, isNotifyServer, cleanSeData))
                .subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new LoggingObserver<CleanSeData>() {
                    @Override
                    public void onCompleted() {
                        refreshCardList(cleanSeDataList);
                    }

                    @Override
                    public void onNext(CleanSeData cleanSeData) {
                        // Reports the item just processed by its position in the caller's list;
                        // indexOf returns the first equal entry.
                        getView().onCardStatusChanged(cleanSeDataList, cleanSeDataList.indexOf(cleanSeData));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error stops the remaining items, but the screen is still refreshed
                        // from whatever statuses were already set.
                        refreshCardList(cleanSeDataList);
                    }
                });
    }

    /**
     * Returns the outcome of removing one card; only ICCOA car keys take the callback path, and
     * all other cards go to CardInfoManager.deleteCard.
     */
    private ServiceResult deleteCardInternal(Context context, CardInfo cardInfo) {
        if (cardInfo.isICCOACarKeyCard()) {
            // ICCOA car keys are terminated locally; block until the client answers
            final ServiceResult result = new ServiceResult();
            Bundle extra = new Bundle();
            extra.putString("terminationType", "LOCAL");
            // Only onResult and onError count the latch down, so a notifyError call alone does not
            // release the wait; this waits on the io thread used by cleanSe.
            final CountDownLatch latch = new CountDownLatch(1);
            TsmApiClient.getInstance(context).terminateKey(cardInfo.getCardId(), extra, new ResultCallback<String>() {
                        @Override
                        public void onResult(String aidConstant) {
                            result.code = 0;
                            latch.countDown();
                        }

                        @Override
                        public void notifyError(int errorCode, String type, String description) {
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // The error text is parsed as a DkfResult, whose result code and
                            // message fill the ServiceResult.
                            DkfResult dkfResult = DkfResult.fromJson(errorMessage);
                            result.code = dkfResult.getResultCode();
                            result.message = dkfResult.getResultMsg();
                            latch.countDown();
                        }
                    });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to later work on
                // this thread; the result then carries code 11.
                Thread.currentThread().interrupt();
                result.code = 11;
            }
            return result;
        } else {
            return CardInfoManager.getInstance(context).deleteCard(cardInfo, new Bundle());
        }
    }

    /**
     * Any item marked failed leads to openFailActivity. Otherwise the view shows the blocked
     * cards from the last fetch, or success when there were none. The update broadcast is sent in
     * every case.
     */
    private void refreshCardList(List<CleanSeData> cleanSeDataList) {
        List<CleanSeData> cardsToTransfer = new ArrayList<>();
        for (CleanSeData cleanSeData : cleanSeDataList) {
            if (cleanSeData.isFail()) {
                cardsToTransfer.add(cleanSeData);
            }
        }
        if (CollectionUtils.isListEmpty(cardsToTransfer)) {
            if (CollectionUtils.isListEmpty(mUnTransferCardList)) {
                getView().showNextStep();
            } else {
                getView().showTransferCards(mUnTransferCardList);
            }
        } else {
            // This is the only place the flag is cleared, which lets a later non-refresh
            // fetchCardList run again.
            mIsLoading = false;
            getView().openFailActivity(cardsToTransfer);
        }
        sendUpdateBroadcast();
    }

    /**
     * Wraps each issued card, in order, in a CleanSeData; an exception from getIssuedCards aborts
     * the whole load.
     */
    private List<CleanSeData> loadCardData() throws Exception {
        List<CardInfo> cards = mCleanSeModel.getIssuedCards(mContext);
        List<CleanSeData> cleanSeDataList = new ArrayList<>();
        for (int i = 0; i < cards.size(); ++i) {
            cleanSeDataList.add(new CleanSeData(cards.get(i), ""));
        }
        return cleanSeDataList;
    }

    /**
     * Sets one item's status to SUCCESS or FAIL. Transit cards are acted on only for their owner.
     * Other cards count as removed by the card-type rules below, and a removed card's local
     * records are then cleared.
     */
    private void processCardForCleanSe(boolean[] logOutFlag, Boolean[] isNotifyServer, CleanSeData cleanSeData) {
        CardInfo cardInfo = cleanSeData.getCardInfo();
        if (cardInfo.isTransCard()) {
            // log out once, before the first transit card is handled
            if (!logOutFlag[0]) {
                ServiceResult result = mCleanSeModel.startLogoutOperation();
                if (result != null && result.isSuccess()) {
                    // Only a successful logout sets the flag, so after a failure the next transit
                    // card tries the logout again.
                    logOutFlag[0] = true;
                }
            }
            TransferExtra transferExtra = TransferExtra.get(cardInfo.getTransferExtra());
            if (cardInfo.isOwner()) {
                // The first matching state wins: a card that is both shifting and deletable is
                // transferred out, not deleted.
                if (cardInfo.isShifting()) {
                    Bundle extra = new Bundle();
                    // The transfer-out token and the order id are added only when they are
                    // non-empty.
                    if (!TextUtils.isEmpty(cardInfo.getTransferOutToken())) {
                        extra.putString("authentication_code", cardInfo.getTransferOutToken());
                    }
                    if (!TextUtils.isEmpty(cardInfo.getOrderId())) {
                        extra.putString("order_id", cardInfo.getOrderId());
                    }
                    applyResultToData(CardInfoManager.getInstance(mContext).transferOut(cardInfo, extra), cleanSeData);
                } else if (cardInfo.isShiftable()) {
                    // The cast requires a shiftable card to be a PayableCardInfo.
                    applyResultToData(new DalmeDorServiceManager(mContext).transferOut((PayableCardInfo) cardInfo), cleanSeData);
                } else if (cardInfo.isReturning()) {
                    applyResultToData(mCleanSeModel.returnCard2(cardInfo), cleanSeData);
                } else if (cardInfo.isDeletable()) {
                    applyResultToData(mCleanSeModel.applyDeletion(cardInfo), cleanSeData);
                } else {
                    cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.FAIL);
                    cleanSeData.setMsg(transferExtra.getUntransportableDesc());
                }
            } else {
                cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.FAIL);
                cleanSeData.setMsg(transferExtra.getUntransportableDesc());
            }
        } else {
            // the server is notified only once for all non-transit cards
            if (isNotifyServer[0] == null) {
                // The answer is cached for the rest of the pass. It alone decides the outcome for
                // isMiFareCard cards, and it turns a failed local delete of other cards into a
                // success.
                isNotifyServer[0] = mCleanSeModel.notifyServerCleanSe().isSuccess();
            }
            Bundle extra = new Bundle();
            if (cardInfo.isBankCard()) {
                extra.putBoolean("force_delete_mipay", true);
            }
            boolean isDeleteSuccess = false;
            // A BLE car key counts as removed once it is dropped from CardInfoManager and checked
            // with BleManager. An isMiFareCard card succeeds exactly when the server was notified.
            // Any other card succeeds when deleteCardInternal succeeds or the server was notified,
            // so a failed delete with a notified server still ends as SUCCESS.
            if (cardInfo.isBLECarKeyCard()) {
                CardInfoManager.getInstance(mContext).remove(cardInfo);
                // The cast requires a BLE car key card to be a BLECarKeyInfo.
                BleManager.getInstance(mContext).checkCard(cardInfo.getCardId(), ((BLECarKeyInfo) cardInfo).getPackageName());
                isDeleteSuccess = true;
            } else if (cardInfo.isMiFareCard()) {
                isDeleteSuccess = isNotifyServer[0];
            } else {
                ServiceResult result = deleteCardInternal(mContext, cardInfo);
                isDeleteSuccess = result.isSuccess() || isNotifyServer[0];
            }
            if (isDeleteSuccess) {
                cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.SUCCESS);
                // A removed card also loses its activation record and its rf_card_calibrated_
                // preference keyed by card id. CardInfoManager is then updated with a card info
                // built from the card type alone.
                DaemonService.deleteActivateRecord(mContext, cardInfo.mAid);
                PreferenceUtils.remove(mContext, String.format("rf_card_calibrated_%1$s", cardInfo.getCardId()));
                CardInfoManager.getInstance(getContext()).updateCards(CardInfoFactory.makeCardInfo(cardInfo.mCardType, null));
            } else {
                cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.FAIL);
                return;
            }
        }
    }

    /**
     * A success result marks SUCCESS. A null result marks FAIL with no message. Any other result
     * marks FAIL with the result's message, or with the ErrorMessages text for its code when the
     * message is empty.
     */
    private void applyResultToData(ServiceResult result, CleanSeData cleanSeData) {
        if (result != null && result.isSuccess()) {
            cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.SUCCESS);
        } else {
            cleanSeData.setCleanSeStatus(CleanSeData.CleanSeStatus.FAIL);
            if (result != null) {
                cleanSeData.setMsg(TextUtils.isEmpty(result.message) ? ErrorMessages.getMessage(mContext, result.code) : result.message);
            }
        }
    }

    /**
     * The intent goes to a single package and reaches only receivers holding the group permission;
     * it carries a card info and action type 3 as extras.
     */
    private void sendUpdateBroadcast() {
        Intent i = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
        i.setPackage("com.miui.dalmedor");
        CardInfo cardInfo = new CardInfo("DUMMY");
        i.putExtra("card_info", cardInfo);
        i.putExtra("action_type", 3);
        mContext.sendBroadcast(i, "com.miui.dalmedor.permission.TSM_GROUP");
    }
}
