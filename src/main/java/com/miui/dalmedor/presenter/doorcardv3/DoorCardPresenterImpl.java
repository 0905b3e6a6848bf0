package com.miui.dalmedor.presenter.doorcardv3;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import app.evreza.response.SectorKeyListResponse;
import callback.LoggingObserver;
import card.api.ApiException;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CheckMifareIssuedResponse;
import com.miui.dalmedor.entity.DoorCardAction;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.SectorKey;
import com.miui.dalmedor.entity.doorcardv3.CalTaskData;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;
import com.miui.dalmedor.model.CommunityCardModel;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.model.DoorCardProductsModel;
import com.miui.tsmclient.model.GroupConfigModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BaseTsmPresenter;
import com.miui.tsmclient.presenter.doorcardv3.IMifareTagPresenter;
import com.miui.tsmclient.presenter.doorcardv3.MifareTagView;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.dalmedor.smartcard.handler.TagReader;
import response.BaseResponse;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import network.ResultCallback;
import tracking.TrackingDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Door-card presenter for NFC polling, tag parsing, issue checks and server queries. mStep and
 * isBlockPolling decide whether polling resumes when the view reattaches.
 */
public class DoorCardPresenterImpl extends BaseTsmPresenter<MifareTagView> implements IMifareTagPresenter {
    private Activity mActivity;
    private DoorCardAction mDoorCardAction;

    private CompositeSubscription mSubscriptions;
    private GroupConfigModel mConfigModel;
    private DoorCardManager mModel;
    private DoorCardProductsModel mDoorCardModel;
    private CommunityCardModel mFlowControlModel;

    private TagReader mSmartCardReader;
    /**
     * 0 means polling has not begun yet. It is saved under "step" so a recreated screen does not
     * restart the first-time flow.
     */
    private int mStep = 0;

    /**
     * Set once a tag result or calculation data is shown, so a later onAttach does not restart
     * polling. Only startPoll clears it.
     */
    private boolean isBlockPolling;

    public int getIssueCompletedAction() {
        return this.mDoorCardAction.getIssueCompletedAction();
    }

    public int getMifareCardType() {
        return this.mDoorCardAction.getDoorCardType();
    }

    public void init(Context context, Bundle args, Bundle savedInstanceState) {
        // onInit creates the TagReader only when mActivity is set, so it is assigned before
        // super.init. With a non-Activity context there is no reader and polling calls do nothing.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        super.init(context, args, savedInstanceState);
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt("step");
        }
    }

    public boolean isIssueCardMode() {
        return this.mDoorCardAction.isIssueCardMode();
    }

    public boolean isIssueCompletedActionFinish() {
        return this.mDoorCardAction.isIssueCompletedActionFinish();
    }

    public boolean isReadCardMode() {
        return this.mDoorCardAction.isReadCardMode();
    }

    protected void onAttach() {
        super.onAttach();
        // In issue mode the polling screen is shown only on the first attach, and mStep moves past
        // 0. In read mode polling restarts only after prepare has run and no result has blocked
        // it.
        if (this.mDoorCardAction.isIssueCardMode() && this.mStep == 0) {
            getView().showPolling();
            this.mStep++;
        } else if (this.mDoorCardAction.isReadCardMode()) {
            getView().showCopyEncryptCardSupport();
            if (this.mStep > 0 && !this.isBlockPolling) {
                startPoll();
            }
        }
    }

    protected void onDetach() {
        stopPoll();
        super.onDetach();
    }

    protected void onInit() {
        Bundle args = getArgs();
        this.mDoorCardAction = new DoorCardAction(args);
        if (this.mActivity != null) {
            this.mSmartCardReader = new TagReader(this.mActivity);
        }
        this.mModel = DoorCardManager.create(this.mContext);
        this.mFlowControlModel = CommunityCardModel.create(this.mContext);
        this.mSubscriptions = new CompositeSubscription();
        subscribe(this.mModel);
        subscribe(this.mFlowControlModel);
    }

    protected void onRelease() {
        if (this.mSubscriptions != null) {
            // Pending requests are dropped here so their callbacks do not reach released models.
            // Each model is nulled so release runs only once.
            this.mSubscriptions.unsubscribe();
        }
        if (this.mConfigModel != null) {
            this.mConfigModel.release();
            this.mConfigModel = null;
        }
        if (this.mModel != null) {
            this.mModel.release();
            this.mModel = null;
        }
        if (this.mDoorCardModel != null) {
            this.mDoorCardModel.release();
            this.mDoorCardModel = null;
        }
        if (this.mFlowControlModel != null) {
            this.mFlowControlModel.release();
            this.mFlowControlModel = null;
        }
        if (this.mActivity != null) {
            this.mActivity = null;
        }
        if (this.mSmartCardReader != null) {
            this.mSmartCardReader = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the "step" key read in init.
        outState.putInt("step", this.mStep);
    }

    public void blockPoll() {
        this.isBlockPolling = true;
        stopPoll();
    }

    public void checkIfSupportToCopyEncryptCard() {
        // When offline, no request is sent and the view resets polling.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            getView().showPollReset();
        } else {
            this.mSubscriptions.add(Observable.fromCallable(new Callable<BaseResponse>() {
                public BaseResponse call() throws Exception {
                    return DoorCardPresenterImpl.this.mModel.queryDoorCardInfo(DoorCardPresenterImpl.this.mContext);
                }
            }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<BaseResponse>() {
                public void onError(Throwable throwable) {
                    Logger.info("check if support to copy encrypt card, occurs an exception: " + throwable);
                    DoorCardPresenterImpl.this.getView().showUpdateCardError(DoorCardPresenterImpl.this.getContext().getResources().getString(R.string.door_card_network_error_msg));
                }

                public void onNext(BaseResponse baseResponse) {
                    // A null or unsuccessful response is treated as "not supported", not as an
                    // error.
                    if (baseResponse == null || !baseResponse.isSuccess()) {
                        DoorCardPresenterImpl.this.getView().showBlockPollState(false);
                    } else {
                        DoorCardPresenterImpl.this.getView().showBlockPollState(true);
                    }
                }
            }));
        }
    }

    public void checkIssued(MifareTag mifareTag) {
        mSubscriptions.add(Observable.fromCallable(
                () -> queryIssuedStatus(mifareTag))
                .subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new LoggingObserver<CheckMifareIssuedResponse>() {
                    public void onError(Throwable throwable) {
                        // Only ApiException carries a server code and message. Anything else is
                        // shown as code 2 with the network error text.
                        if (throwable instanceof ApiException) {
                            getView().showError(((ApiException) throwable).mErrorCode, ((ApiException) throwable).mErrorMsg);
                        } else {
                            getView().showError(2, mContext.getResources().getString(R.string.door_card_network_error_msg));
                        }
                    }

                    public void onNext(CheckMifareIssuedResponse result) {
                        getView().showIssuedResult(result);

                    }
                }));
    }

    private CheckMifareIssuedResponse queryIssuedStatus(MifareTag tag) throws Exception {
        return mModel.checkIssued(tag);
    }

    private void readMifareTag(Tag tag, List<SectorKey> sectorKeys) {
        mSubscriptions.add(Observable.fromCallable(new Callable<MifareTag>() {
            public MifareTag call() throws Exception {
                return DoorCardPresenterImpl.this.mModel.parseMifareTagWithKeys(tag, sectorKeys);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<MifareTag>() {
            public void onError(Throwable throwable) {
                // TagLostException is a subclass of IOException, so it must be tested first or it
                // would fall into the IOException branch.
                if (throwable instanceof TagLostException) {
                    DoorCardPresenterImpl.this.getView().showError(12, DoorCardPresenterImpl.this.getContext().getResources().getString(R.string.door_card_io_exception_tip));
                } else if (throwable instanceof IOException) {
                    // Any other I/O failure stops polling and shows progress instead of an error.
                    DoorCardPresenterImpl.this.blockPoll();
                    getView().showProgress();
                } else {
                    DoorCardPresenterImpl.this.getView().showError(2, DoorCardPresenterImpl.this.getContext().getResources().getString(R.string.door_card_network_error_msg));
                }
            }

            public void onNext(MifareTag mifareTag) {
                MifareTagView view = DoorCardPresenterImpl.this.getView();
                // Polling is blocked only while a view is attached. After a detach the result is
                // dropped and polling is not blocked.
                if (view != null) {
                    DoorCardPresenterImpl.this.blockPoll();
                    view.onCardDetected(mifareTag);
                }
            }
        }));
    }

    private void stopPoll() {
        if (mSmartCardReader != null) {
            mSmartCardReader.stopPoll();
        }
    }

    public void parseTag(Tag tag, int type) {
        mSubscriptions.add(Observable.fromCallable(new Callable<MifareTag>() {
            public MifareTag call() throws Exception {
                return DoorCardPresenterImpl.this.mModel.parseMifareTag(tag, type);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<MifareTag>() {
            public void onError(Throwable throwable) {
                MifareTagView view = getView();
                if (view != null) {
                    // Every failure reports event 15 with "-1" first and then the cause tag. A
                    // success reports the single tag "1".
                    List<String> errorTags = new ArrayList<>();
                    errorTags.add("-1");
                    // ApiException here means sector authentication failed, not a network error.
                    if (throwable instanceof ApiException) {
                        view.showProductListError(7, R.string.nextpay_card_auth_sector_failed);
                        errorTags.add("encrypt");
                        TrackingDispatcher.getInstance().reportEventWithTags(15, errorTags);
                    } else if (throwable instanceof TagLostException) {
                        view.showProductListError(12, R.string.door_card_io_exception_tip);
                        errorTags.add("tagError");
                        TrackingDispatcher.getInstance().reportEventWithTags(15, errorTags);
                    } else {
                        view.showProductListError(12, R.string.reading_tag_error);
                        errorTags.add("tagError");
                        TrackingDispatcher.getInstance().reportEventWithTags(15, errorTags);
                    }

                }
            }

            public void onNext(MifareTag mifareTag) {
                TrackingDispatcher.getInstance().reportEventWithTag(15, "1");
                MifareTagView view = getView();
                if (view != null) {
                    view.onTagNotIssued(mifareTag);
                }
            }
        }));
    }

    public void prepare() {
        // Only the first call starts polling and advances mStep. Later calls just show the polling
        // screen again.
        if (this.mStep == 0) {
            this.mStep++;
            startPoll();
            getView().onPollStarted();
            return;
        }
        getView().showPolling();
    }

    public void pullAuthenticateKeys(Tag tag, MifareCardInfo mifareCardInfo) {
        // Sector keys are fetched for the card's cid. The same Tag is then read with them, so the
        // card must still be in range when keys arrive.
        mModel.submitMifareInfo(mContext, mifareCardInfo.getCid(), mifareCardInfo, new ResultCallback<SectorKeyListResponse>() {
            public void onFailed(int errorCode, String msg, SectorKeyListResponse result) {
                Logger.info("pullAuthenticateKeys fails, errorCode: " + errorCode + " msg: " + msg);
                getView().showError(errorCode, msg);
            }

            public void onSuccess(SectorKeyListResponse result) {
                readMifareTag(tag, result.getSectorKeys());
            }
        });
    }

    public void queryCalculationTask() {
        this.mSubscriptions.add(Observable.fromCallable(new Callable<CalTaskData>() {
            public CalTaskData call() throws Exception {
                return mModel.queryCalTaskData(mContext);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<CalTaskData>() {
            public void onError(Throwable throwable) {
                if (throwable instanceof ApiException) {
                    getView().showFailure(((ApiException) throwable).mErrorCode, ((ApiException) throwable).mErrorMsg);
                } else {
                    getView().showFailure(2, getContext().getResources().getString(R.string.door_card_network_error_msg));
                }
            }

            public void onNext(CalTaskData calTaskData) {
                // Polling stops once calculation data arrives, so tags read during the calculation
                // are not picked up.
                blockPoll();
                getView().showCalTaskData(calTaskData);
            }
        }));
    }

    public void queryCardProductList(int cardType) {
        // Created lazily on first use and released in onRelease.
        if (mDoorCardModel == null) {
            this.mDoorCardModel = DoorCardProductsModel.create(mContext);
        }
        mDoorCardModel.requestDoorCardProducts(cardType, new ResultCallback<DoorCardProducts>() {
            public void onFailed(int errorCode, String msg, DoorCardProducts result) {
                Logger.error("queryDoorCardProductList onFailed called. errorCode:" + errorCode + ", errorMsg:" + msg);
                getView().showError(errorCode, msg);
            }

            public void onSuccess(DoorCardProducts doorCardProducts) {
                Logger.debug("queryDoorCardProductList onSuccess called.");
                getView().showDoorCardProducts(doorCardProducts);
            }
        });
    }

    public void queryDataCollectionConfig() {
        this.mSubscriptions.add(Observable.fromCallable(new Callable<CollectionDataConfig>() {
            public CollectionDataConfig call() throws Exception {
                return mModel.queryCommunityConfig(mContext);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<CollectionDataConfig>() {
            public void onError(Throwable throwable) {
                Logger.info("occur a exception when querying config : " + throwable);
                if (throwable instanceof ApiException) {
                    getView().showCalculationTask((((ApiException) throwable).mErrorMsg));
                } else {
                    getView().showCalculationTask(getContext().getResources().getString(R.string.door_card_network_error_msg));
                }
            }

            public void onNext(CollectionDataConfig collectionDataConfig) {
                Logger.info("query config successfully, max sector: " + collectionDataConfig.getMaxSectors() + ", sector group num: " + collectionDataConfig.getSectorGroup()
                        + ", block num: " + collectionDataConfig.getSectorGroupSamples() + ", distances num:" + collectionDataConfig.getDistancesNumber());
                getView().showCollectionConfig(collectionDataConfig);
            }
        }));
    }

    public void resetBlockPoll() {
        this.isBlockPolling = false;
    }

    public void startPoll() {
        // Clears the block first, so later attaches may resume polling even without a reader.
        resetBlockPoll();
        if (mSmartCardReader != null) {
            mSmartCardReader.startPoll();
        }
    }

    public void updateCard(final CardInfo cardInfo, final Bundle extras) {
        mSubscriptions.add(Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                return CardInfoManager.getInstance(mContext).update(cardInfo, extras);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult serviceResult) {
                getView().showCalculationResult(serviceResult);
            }
        }));
    }
}
