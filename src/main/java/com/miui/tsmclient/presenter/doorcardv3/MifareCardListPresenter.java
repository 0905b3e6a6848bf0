/*
 * Loads the card list through MifareCardModel on an IO thread and hands it to the view, or reports
 * an error. onInit creates the models and the CompositeSubscription that loadMifareCardList adds
 * to, so onInit must run before loading. onRelease cancels that subscription and releases both
 * models. Results are gathered into a list in onNext and delivered only in onCompleted, after a
 * connectivity check.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.model.FlowControlModel;
import com.miui.tsmclient.model.MifareCardModel;
import com.miui.tsmclient.presenter.BasePresenter;
import com.miui.tsmclient.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MifareCardListPresenter extends BasePresenter<MifareCardListContract.View>
        implements MifareCardListContract.Presenter {
    private MifareCardModel mModel;
    private FlowControlModel mFlowControlModel;
    /**
     * Holds every subscription started by loadMifareCardList so that onRelease can cancel them all
     * with one call.
     */
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onInit() {
        mModel = MifareCardModel.create(mContext);
        mFlowControlModel = FlowControlModel.create(mContext);
        mSubscriptions = new CompositeSubscription();
        subscribe(mModel);
    }

    @Override
    protected void onRelease() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        if (mModel != null) {
            mModel.release();
            mModel = null;
        }

        if (mFlowControlModel != null) {
            mFlowControlModel.release();
            mFlowControlModel = null;
        }
    }

    @Override
    public void loadMifareCardList() {
        // Collects emissions across onNext calls; fromCallable emits a single list, so this ends
        // up holding that list.
        final List<CardInfo> cardInfoList = new ArrayList<>();
        mSubscriptions.add(loadDoorCard()
                .subscribeOn(Schedulers.io())
                .compose(this.bindToPresenter())
                .subscribe(new SimpleSubscriber<List<CardInfo>>() {
                    @Override
                    public void onNext(List<CardInfo> cardInfos) {
                        cardInfoList.addAll(cardInfos);
                    }

                    @Override
                    public void onCompleted() {
                        // Even when cards were loaded, a missing connection at completion sends
                        // the no-network error to the view instead of the list.
                        if (!NetworkUtil.isConnected(mContext)) {
                            getView().showError(2, R.string.no_network_error);
                            return;
                        }
                        getView().updateMifareCard(cardInfoList);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // Any failure, including an exception thrown by getUpdatedCards, is shown
                        // as a network error with code 2.
                        getView().showError(2, R.string.error_network);
                    }

        }));
    }

    private Observable<List<CardInfo>> loadDoorCard() {
        return Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                MifareCardInfo info = new MifareCardInfo();
                // Runs on the IO scheduler chosen in loadMifareCardList, and each call passes a
                // fresh MifareCardInfo.
                return mModel.getUpdatedCards(info);
            }
        });
    }
}
