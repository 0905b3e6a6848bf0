package com.miui.dalmedor.presenter.doorcardv3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;
import com.miui.dalmedor.model.DoorCardProductsModel;
import com.miui.tsmclient.model.GroupConfigModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BaseTsmPresenter;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.dalmedor.smartcard.handler.TagReader;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Callable;

import network.ResultCallback;
import nfc2.RawProbeManager;
import nfc2.TagRawModeProbe;
import callback.LoggingObserver;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ReadMifareCardPresenter extends BaseTsmPresenter<DoorCardView> implements DoorCardPresenter {

    private Handler.Callback mHandleCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
            case 1: // authentication succeeded
                getView().showCopyEncryptSupport((Boolean) msg.obj);
                break;
            case 2: // probing finished
                ServiceResult result = (ServiceResult) msg.obj;
                if (!result.isSuccess()) {
                    blockPoll();
                }
                getView().onCardUpdated(result);
                break;
            }

            return false;
        }
    };


    private TagReader mSmartCardReader;
    private TagRawModeProbe mTagRawModeProbe;
    private Activity mActivity;
    private Handler mHandler = new Handler(Looper.getMainLooper(), mHandleCallback);
    private CompositeSubscription mSubscriptions;
    private DoorCardProductsModel mDoorCardModel;
    private GroupConfigModel mConfigModel;
    private boolean isBlockPolling;

    private CollectionDataConfig mCollectionDataConfig;
    private RawProbeManager.ProbeListener mRawModeLifecycleListener = new RawProbeManager.ProbeListener() {


        @Override
        public void onProbeClosed(TagRawModeProbe probe) {
            Logger.info("probe is close.");
            isBlockPolling = false;
        }

        @Override
        public void onProbeFinished(TagRawModeProbe probe, ServiceResult result) {
            mTagRawModeProbe  = probe;
            if (!result.isSuccess()) {
                RawProbeManager.getInstance().release(mTagRawModeProbe);
                mTagRawModeProbe = null;
            }
            mHandler.obtainMessage(2, result).sendToTarget();
        }

        @Override
        public void onAuthResult(TagRawModeProbe probe, boolean authSuccess) {
            Logger.info("onAuthResult:" + authSuccess);
            mTagRawModeProbe = probe;
            if (authSuccess) {
                mHandler.obtainMessage(1, authSuccess).sendToTarget();
            }else {
                releaseProbeAsync();
            }
        }
    };

    private void releaseProbeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RawProbeManager.getInstance().release(mTagRawModeProbe);
                mTagRawModeProbe = null;
            }
        }).start();
    }

    @Override
    public void open() {
        blockPoll();
        mSubscriptions.add(Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RawProbeManager.getInstance().startProbe(mActivity, mCollectionDataConfig == null ? null : mCollectionDataConfig.getSeVendor(), mRawModeLifecycleListener);
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe(new LoggingObserver<Void>()));
    }

    @Override
    public void probeData(MifareTag mifareTag) {
        mSubscriptions.add(Observable.fromCallable(new Callable<MifareTag>() {

            @Override
            public MifareTag call() throws Exception {

                try {
                    mTagRawModeProbe.collectRawData(mCollectionDataConfig, mifareTag);
                }finally {
                    RawProbeManager.getInstance().release(mTagRawModeProbe);
                    mTagRawModeProbe = null;
                }

                return mifareTag;
            }
        }).subscribeOn(Schedulers.io())
                .compose(this.bindToPresenter())
                .subscribe(new LoggingObserver<MifareTag>() {

                    @Override
                    public void onNext(MifareTag o) {
                        blockPoll();
                        getView().showMifareTag(o);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error("probe data occurs a exception", throwable);
                        blockPoll();
                        getView().showProgress();
                    }
                })
        );
    }

    @Override
    public void blockPoll() {
        isBlockPolling = true;
        stopCardPoll();
    }


    @Override
    public void init(Context context, Bundle bundle, Bundle bundle2) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        if (null != bundle) {
            mCollectionDataConfig = bundle.getParcelable("collection_data_config");
        }
        super.init(context, bundle, bundle2);
    }

    @Override
    protected void onInit() {

        if (null != mActivity) {
            mSmartCardReader = new TagReader(mActivity);
        }

        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        if (!isBlockPolling) {
            startPoll();
        }

    }

    @Override
    protected void onDetach() {
        stopCardPoll();
        super.onDetach();
    }

    @Override
    protected void onRelease() {

        if (null != mTagRawModeProbe) {
            releaseProbeAsync();
        }

        if (null != mSubscriptions) {
            mSubscriptions.unsubscribe();
        }

        if (mConfigModel != null) {
            mConfigModel.release();
            mConfigModel = null;
        }

        if (mDoorCardModel != null) {
            mDoorCardModel.release();
            mDoorCardModel = null;
        }
    }

    @Override
    public void queryCardProductList(int accessType) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            // error code 2: no network
            getView().showError(2, "");
            return;
        }

        if (mDoorCardModel == null) {
            mDoorCardModel = DoorCardProductsModel.create(mContext);
        }
        mDoorCardModel.requestDoorCardProducts(accessType,new ResultCallback<DoorCardProducts>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProducts response) {
                Logger.info("queryDoorCardProductList onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                getView().showError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(DoorCardProducts response) {
                Logger.info("queryDoorCardProductList onSuccess called.");
                getView().showDoorCardProducts(response);
            }
        });
    }


    private void stopCardPoll() {
        Logger.info("stopPoll");
        if (mSmartCardReader != null) {
            mSmartCardReader.stopPoll();
        }
    }

    @Override
    public void startPoll() {
        Logger.info("startPoll");
        isBlockPolling = false;

        if (mSmartCardReader != null) {
            mSmartCardReader.startPoll();
        }
    }

    @Override
    public void queryGuideImage() {
        if (mConfigModel == null) {
            mConfigModel = GroupConfigModel.create(getContext());
        }

        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mConfigModel.queryGroupConfig(mifareCardInfo, "MIFARE_GUIDE_IMG_NEW",
                new ResultCallback<GroupConfigInfo>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg, GroupConfigInfo groupConfigInfo) {
                        Logger.debug("queryGuideImage onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                        getView().showBanner(null);
                    }

                    @Override
                    public void onSuccess(GroupConfigInfo groupConfigInfo) {
                        Logger.debug("queryGuideImage onSuccess called.");
                        List<String> stringList = groupConfigInfo.getContentList(mifareCardInfo.mCardType, "MIFARE_GUIDE_IMG_NEW");
                        if (!stringList.isEmpty()) {
                            String content = stringList.get(0);
                            if (!TextUtils.isEmpty(content)) {
                                Gson gson = new GsonBuilder().create();
                                Type type = new TypeToken<ConfigInfo.BannerInfo>() {
                                }.getType();
                                ConfigInfo.BannerInfo bannerInfo = gson.fromJson(content, type);
                                getView().showBanner(bannerInfo);
                            }
                        }
                    }
                });
    }
}
