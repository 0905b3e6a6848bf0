/*
 * Connects the bank card info-check screen to a BindBankCardCheckInfoModel. Most presenter calls
 * go straight to the model, and the model's numbered change events come back through
 * onChildModelChanged as view callbacks. The presenter also keeps its own phone number score,
 * which is set when the phone check event arrives and copied into the RiskInfo from getRiskInfo.
 * getRiskInfo should therefore follow the phone check's completion to carry a real score. SIM line
 * numbers are read on an IO thread and delivered to the view.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;
import android.util.Pair;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.model.bankcard.BindBankCardCheckInfoModel;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

public class BindBankCardCheckInfoPresenter
        extends BasePresenter<BindBankCardCheckInfoContract.View>
        implements BindBankCardCheckInfoContract.Presenter {
    private BindBankCardCheckInfoModel mModel;
    /**
     * Holds the score from assessPhoneScore; it is 0 until the first phone check event arrives,
     * and getRiskInfo reads it.
     */
    private int mPhoneNumberScore;

    @Override
    protected void onInit() {
        super.onInit();
        mModel = new BindBankCardCheckInfoModel();
        subscribe(mModel);
    }

    @Override
    public void initUpTsmAddon() {
        mModel.initUpTsmAddon();
    }

    @Override
    public void setCardInfo(BankCardInfo cardInfo) {
        mModel.setCardInfo(cardInfo);
    }

    /**
     * Not declared in the contract, so callers need this concrete type to set the fast-bind flag
     * on the model.
     */
    public void setFromFastBindCard(boolean isFromFastBindCard) {
        mModel.setFromFastBindCard(isFromFastBindCard);
    }

    @Override
    public void fetchLineNumber() {
        // Reads the SIM line number and slot pairs on an RxJava IO thread rather than on the
        // caller's thread.
        Observable.fromCallable(new Callable<List<Pair<Integer, String>>>() {
            @Override
            public List<Pair<Integer, String>> call() throws Exception {
                return TelephonyUtils.getLineNumberAndSlotIdPair(mContext);
            }
        }).subscribeOn(Schedulers.io())
                .compose(this.<List<Pair<Integer, String>>>bindToPresenter())
                .subscribe(new SimpleSubscriber<List<Pair<Integer, String>>>() {
                    @Override
                    public void onNext(List<Pair<Integer, String>> pairList) {
                        LogUtils.d("fetch line number, size: " + pairList.size());
                        // When no SIM lines are found, the view is not called at all and keeps
                        // whatever it showed before.
                        if (pairList.isEmpty()) {
                            return;
                        }
                        List<String> result = new ArrayList<>();
                        for (int i = 0; i < pairList.size(); i++) {
                            // Only the number from each pair is passed on, in the pairs' order;
                            // the slot ids are dropped.
                            result.add(pairList.get(i).second);
                        }
                        getView().onGetSimPhoneNumber(result);
                    }
                });
    }

    @Override
    public List<BankCardInputItemInfo> getInputItems() {
        return mModel.getInputItemList();
    }

    @Override
    public void bindIdentityInfo() {
        mModel.bindIdentityInfo();
    }

    @Override
    public void checkUserPhoneNumber(String lineNumber) {
        mModel.checkUserPhoneNumber(lineNumber);
    }

    /**
     * Maps the phone check to a score. A failed code gives 1, and success with length 0 gives 5.
     * Success with a nonzero length gives 3 if DeviceUtils finds SIM numbers, otherwise 1. For
     * example, a successful code with length 2 on a device that reports one SIM number yields 3.
     */
    public void assessPhoneScore(int code, int length) {
        if (ErrorCode.isSuccess(code)) {
            if (length == 0) {
                mPhoneNumberScore = 5;
            } else {
                if (!ObjectUtils.isCollectionEmpty(DeviceUtils.getSimNumbers(null))) {
                    mPhoneNumberScore = 3;
                } else {
                    mPhoneNumberScore = 1;
                }
            }
        } else {
            mPhoneNumberScore = 1;
        }
    }

    @Override
    public void encryptData() {
        mModel.encryptData();
    }

    @Override
    public void encryptTwoElements(String accNum) {
        mModel.encryptTwoElements(accNum);
    }

    @Override
    public List<String> getEncryptTwoElements() {
        return mModel.getEncryptTwoElements();
    }

    @Override
    public void enrollUPCard(Bundle extra) {
        mModel.enrollUPCard(extra);
    }

    @Override
    public List<String> getInputViewContent(int index) {
        return mModel.getInputViewContent(index);
    }

    @Override
    public RiskInfo getRiskInfo(TsmRpcModels.CardNumSource captureMethod) {
        RiskInfo.Builder builder = new RiskInfo.Builder();
        // The builder sets nothing before build; every field used here is set on the built object
        // afterwards.
        RiskInfo riskInfo = builder.build();
        riskInfo.setDeviceType(TsmRpcModels.DeviceType.PHONE);
        riskInfo.setApplyChannel(TsmRpcModels.ApplyChannel.XIAOMI);
        riskInfo.setCaptureMethod(captureMethod);
        riskInfo.setPhoneNumberScore(mPhoneNumberScore);
        return riskInfo;
    }

    @Override
    public void getBindCardPhoneNumber() {
        mModel.getBindCardPhoneNumber();
    }

    @Override
    protected void onChildModelChanged(int what, Bundle bundle) {
        super.onChildModelChanged(what, bundle);
        switch (what) {
            case 20:
                // Add-on setup counts as successful only when the result code is exactly 1; a
                // missing code defaults to 0, which counts as failure.
                getView().onUpTsmInitResult(bundle.getInt("model_result_code", 0) == 1);
                break;
            case 11:
                getView().onStopInstallCardResult(bundle);
                break;
            case 12:
                // The score is updated before the view hears of completion, so a getRiskInfo call
                // made from onCheckPhoneNumComplete sees the new score; verifyStatus is passed as
                // the length argument.
                assessPhoneScore(bundle.getInt("model_result_code"),  bundle.getInt("verifyStatus"));
                getView().onCheckPhoneNumComplete();
                break;
            case 13:
                getView().onEncryptDataSuccess();
                break;
            case 14:
                // Failure events are rebuilt into a ServiceResult from the code and message that
                // the model put in the bundle.
                getView().onEncryptDataFail(new ServiceResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message")));
                break;
            case 15:
                getView().onBindIdentityInfoResult(new ServiceResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message")));
                break;
            case 16:
                getView().onPullPersonDataSuccess();
                break;
            case 17:
                getView().onEncryptTwoElementsSuccess();
                break;
            case 18:
                String phoneNumber = bundle.getString("phone_number");
                String fakePan = bundle.getString("fake_pan");
                getView().onBindCardPhoneNumberSuccess(phoneNumber, fakePan);
                break;
            case 19:
                getView().onBindCardPhoneNumberFailed();
                break;
            // Unknown event numbers are ignored.
            default:
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The null check covers a release when onInit never created the model.
        if (mModel != null) {
            mModel.release();
        }
    }

}
