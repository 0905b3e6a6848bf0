/*
 * Presenter for binding a bank card. Most calls forward straight to an UpCardModel, and a
 * RealNameModel handles the real-name step that startRealName begins. Both models are created and
 * subscribed in onInit, so their results come back as event codes through onChildModelChanged,
 * which turns each code into one BindCardView callback. Phone verification results set
 * mPhoneNumberScore, which getRiskInfo later copies into the risk report. Line numbers are read
 * off the main thread through a single Rx subscription, and onRelease releases both models and
 * cancels that subscription.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.CardUpdateManager;
import app.bankcard.RealNameModel;
import app.bankcard.UpCardModel;
import callback.LoggingObserver;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BindCardPresenterImpl extends BaseTsmPresenter<BindCardView> implements BindCardPresenter {
    /**
     * Last non-null bundle given to enrollUPCard, kept so that a later call with null can resend
     * it once.
     */
    private Bundle mCachedEnrollUpBundle;
    /**
     * The current line-number fetch. Each fetchLineNumber call replaces it, and onRelease cancels
     * it.
     */
    private Subscription mFetchLineSubscription;
    private UpCardModel mModel;
    /**
     * Copied into each RiskInfo. It stays 0 until event 12 has been handled, then holds 1, 3 or 5
     * as set by assessPhoneScore.
     */
    private int mPhoneNumberScore;
    private RealNameModel mToken2BindBankCardRealNameModel;

    /**
     * A failed check scores 1, and a successful check with verifyStatus 0 scores 5. Any other
     * successful check scores 3 if the device reports any SIM number and 1 if not. For example, a
     * successful check with verifyStatus 2 on a device with one SIM number scores 3.
     */
    public void assessPhoneScore(int checkResult, int verifyStatus) {
        if (!ErrorMessages.isSuccess(checkResult)) {
            this.mPhoneNumberScore = 1;
        } else if (verifyStatus == 0) {
            this.mPhoneNumberScore = 5;
        } else if (!CollectionUtils.isListEmpty(DeviceUtils.getSimNumbers(null))) {
            this.mPhoneNumberScore = 3;
        } else {
            this.mPhoneNumberScore = 1;
        }
    }

    @Override
    public void bindIdentityInfo() {
        this.mModel.bindIdentityInfo();
    }

    @Override
    public void checkUserPhoneNumber(String phoneNumber) {
        this.mModel.checkUserPhoneNumber(phoneNumber);
    }

    @Override
    public void confirmProtocolVersion(long version) {
        CardUpdateManager.getInstance().confirmProtocolVersion(this.mContext, version, null);
    }

    @Override
    public void encryptData() {
        this.mModel.encryptBankCardData();
    }

    @Override
    public void encryptTwoElements(String id) {
        this.mModel.encryptCardInfo(id);
    }

    @Override
    public void enrollUPCard(Bundle encryptData) {
        // A null bundle means resend: the cached bundle is used and the cache is cleared. So
        // enrollUPCard(b) followed by enrollUPCard(null) sends b twice, and a third call with null
        // passes null on to the model.
        if (encryptData == null) {
            encryptData = this.mCachedEnrollUpBundle;
            this.mCachedEnrollUpBundle = null;
        } else {
            this.mCachedEnrollUpBundle = encryptData;
        }
        this.mModel.putCipherCardInfo(encryptData);
    }

    @Override
    public void fetchLineNumber() {
        // Cancelling the previous fetch leaves only the newest one able to reach the view.
        if (this.mFetchLineSubscription != null) {
            this.mFetchLineSubscription.unsubscribe();
        }
        this.mFetchLineSubscription = Observable.fromCallable(new Callable<List<Pair<Integer, String>>>() {
            @Override
            public List<Pair<Integer, String>> call() throws Exception {
                // Runs on an io thread because of the subscribeOn below.
                return PhoneNumberUtils2.getLineNumbers(BindCardPresenterImpl.this.mContext);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<List<Pair<Integer, String>>>() {

            @Override
            public void onNext(List<Pair<Integer, String>> lineNumbers) {
                Logger.debug("fetch line number, size: " + lineNumbers.size());
                // When there are no numbers, the view gets no call at all, not even an empty list.
                if (lineNumbers.isEmpty()) {
                    return;
                }
                List<String> formattedPhoneList = new ArrayList<>();
                for (int i = 0; i < lineNumbers.size(); i++) {
                    // Only the number string of each pair is kept; the Integer half is dropped.
                    formattedPhoneList.add(lineNumbers.get(i).second);
                }
                BindCardPresenterImpl.this.getView().showLineNumbers(formattedPhoneList);
            }
        });
    }

    @Override
    public void getBindCardPhoneNumber() {
        this.mModel.getBindCardPhoneNumber();
    }

    @Override
    public List<String> getEncryptTwoElements() {
        return this.mModel.getCipherAndTokenList();
    }

    @Override
    public List<BankCardInputItemInfo> getInputItems() {
        return this.mModel.getInputItems();
    }

    @Override
    public List<String> getInputViewContent(int userTyped) {
        return this.mModel.buildCardParams(userTyped);
    }

    @Override
    public RiskInfo getRiskInfo(TsmRpcModels.CardNumSource cardNumSource, String reasonCode) {
        // A new RiskInfo is built on each call. The phone score is whatever the last event 12
        // left, and line numbers are read synchronously on the calling thread.
        RiskInfo riskInfo = new RiskInfo.Builder().build();
        riskInfo.setDeviceType(TsmRpcModels.DeviceType.PHONE);
        riskInfo.setApplyChannel(TsmRpcModels.ApplyChannel.XIAOMI);
        riskInfo.setCaptureMethod(cardNumSource);
        riskInfo.setPhoneNumberScore(this.mPhoneNumberScore);
        riskInfo.updateDeviceNumberAndReasonCode(PhoneNumberUtils2.getLineNumbers(this.mContext), reasonCode);
        return riskInfo;
    }

    @Override
    public void initUpTsmAddon() {
        this.mModel.initUpTsmAddon();
    }

    @Override
    protected void onChildModelChanged(int eventCode, Bundle data) {
        super.onChildModelChanged(eventCode, data);
        boolean z = false;
        // Runs on the main thread and only while a view is attached, because BaseTsmPresenter
        // defers it until then. Codes not listed here are ignored.
        switch (eventCode) {
            case 9:
                getView().onPersonDataPulled(data);
                return;
            case 10:
                getView().onTokenReady();
                return;
            case 12:
                // The score is set before the view is told, so a getRiskInfo call made from
                // onVerifyStatusChecked already sees the new value.
                assessPhoneScore(data.getInt("model_result_code"), data.getInt("verifyStatus"));
                getView().onVerifyStatusChecked();
                return;
            case 14:
                // Failures are wrapped in a ServiceResult built from the model_result_code and
                // model_result_message entries.
                getView().onEncryptFailed(new ServiceResult(data.getInt("model_result_code"), data.getString("model_result_message"), new Object[0]));
                return;
            case 15:
                getView().onEnrollFailed(new ServiceResult(data.getInt("model_result_code"), data.getString("model_result_message"), new Object[0]));
                return;
            case 16:
                getView().onEnrollSuccess();
                return;
            case 17:
                getView().onRealNameFailed();
                return;
            case 18:
                getView().onPhoneNumberAndPanReceived(data.getString("phone_number"), data.getString("fake_pan"));
                return;
            case 19:
                getView().onRealNameSuccess();
                return;
            case 20:
                BindCardView view = getView();
                // Only a result code of exactly 1 counts as passed; a missing entry defaults to 0
                // and gives false.
                if (data.getInt("model_result_code", 0) == 1) {
                    z = true;
                }
                view.onPhoneCheckResult(z);
                return;
            case 21:
                getView().onEncryptDataReady(data);
                return;
            case 22:
                getView().onBindResult(data);
                return;
            case 23:
                getView().onAccountIdReceived(data.getString("account_id"));
                return;
            case 50:
                getView().onInitDone();
                return;
            case 51:
                getView().showError(data.getInt("model_result_code"), data.getString("model_result_message"));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Both models are created before subscribing, because subscribe attaches each one to the
        // presenter's context. Every method that forwards to the model relies on the mModel set
        // here.
        this.mModel = new UpCardModel();
        this.mToken2BindBankCardRealNameModel = new RealNameModel();
        subscribe(this.mModel);
        subscribe(this.mToken2BindBankCardRealNameModel);
    }

    @Override
    protected void onRelease() {
        // super.onRelease runs first and drops any results still waiting for a view, so they are
        // not delivered while the models are released.
        super.onRelease();
        UpCardModel upCardModel = this.mModel;
        if (upCardModel != null) {
            // Calling release directly has the same effect as unsubscribe, which also only calls
            // release.
            upCardModel.release();
        }
        RealNameModel realNameModel = this.mToken2BindBankCardRealNameModel;
        if (realNameModel != null) {
            unsubscribe(realNameModel);
        }
        Subscription subscription = this.mFetchLineSubscription;
        if (subscription != null) {
            subscription.unsubscribe();
            this.mFetchLineSubscription = null;
        }
    }

    @Override
    public void pullPersonData(Bundle cardInfoBundle) {
        this.mModel.pullPersonDataAsync(cardInfoBundle);
    }

    @Override
    public void releaseUpTsmAddon() {
        this.mModel.releaseUpTsmAddon();
    }

    @Override
    public void setCardInfo(BankCardInfo cardInfo) {
        this.mModel.setCardInfo(cardInfo);
    }

    public void setFromFastBindCard(boolean fromFastBindCard) {
        // Not part of BindCardPresenter, so callers need the concrete type to reach it.
        this.mModel.setVirtualCardMode(fromFastBindCard);
    }

    @Override
    public void startRealName(Activity activity, String pageUrl) {
        // The outcome arrives later through onChildModelChanged, not as a return value.
        this.mToken2BindBankCardRealNameModel.queryBankIdentify(activity, pageUrl);
    }
}
