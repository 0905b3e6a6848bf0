/*
 * Drives a card issue flow: startIssue builds one IssueProcess and relays its callbacks as Bundles
 * on stepLive, where the "step" key marks the source (1 on start, 2 on progress, 3 for a result, 4
 * and 5 for step begin and end, 6 after verification). When issuing completes, the card is saved
 * unless it is an overwritten MifareCardInfo, stored back on the process, and passed to
 * handleResult. For a card whose isTransCard is true, a successful result leads on to selectCity,
 * which checks and applies the city RF config and reports on errorLive. While
 * setProgressRunning(true) is in effect, a Timer raises a progress counter by one each second up
 * to 99 and posts it on progressLive. Most public methods forward to issueProcess and need
 * startIssue to have succeeded first.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ActivityResultInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.model.IssueProcess;
import com.miui.dalmedor.model.SeCardManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CityConfigManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.RequestManager;
import network.ResultCallback;

import rx.Subscription;

import rx.subscriptions.CompositeSubscription;

import callback.LoggingObserver;

import tsm.request.QueryConfigRequest;

import java.util.Timer;
import java.util.TimerTask;
import rx.Observable;
import rx.schedulers.Schedulers;

public class CardIssueViewModel extends AndroidViewModel {

    private CityConfigManager cityConfigManager;
    /**
     * transConfirmed, pendingResume and locked are stored and returned for callers; no logic in
     * this class reads them.
     */
    private boolean transConfirmed;
    private boolean pendingResume;
    private boolean locked;
    /**
     * Null until startIssue's factory call succeeds; created at most once.
     */
    private IssueProcess issueProcess;

    private final MutableLiveData<ServiceResult> errorLive = new ControlledLiveData<ServiceResult>();
    private final MutableLiveData<ConfigInfo> configInfoLive = new MutableLiveData<ConfigInfo>();
    private final MutableLiveData<ServiceResult> issueResultLive = new ControlledLiveData<ServiceResult>();
    private final MutableLiveData<Bundle> stepLive = new ControlledLiveData<Bundle>();
    private final MutableLiveData<Boolean> switchEnabledLive = new MutableLiveData<Boolean>();
    /**
     * Collects the verifyCardAsync subscriptions so onCleared can cancel them together.
     */
    private final CompositeSubscription disposables;
    private final CardListModel cardRepository;
    /**
     * Created by the first queryConfig call and kept so onCleared can cancel it; later queryConfig
     * calls send nothing.
     */
    private QueryConfigRequest configQuery;
    private boolean progressRunning;
    private final MutableLiveData<Bundle> progressLive = new MutableLiveData<Bundle>();
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Counter from 0 to 99. The Timer thread raises it, and stopProgressTimer resets it to 0.
     */
    private int progress;

    /**
     * True only for a MifareCardInfo whose isOverWrite is true; a null card or any other card
     * gives false.
     */
    private boolean isCardOverwritten() {
        final CardInfo cardInfo = this.issueProcess.getCardInfo();
        if (cardInfo == null) {
            return false;
        }
        if (cardInfo.isMiFareCard()) {
            return ((MifareCardInfo) cardInfo).isOverWrite();
        }
        return false;
    }

    /**
     * Returns the card when updateCard reports success and null otherwise. Exceptions reach the
     * observer's onError.
     */
    private CardInfo verifyCard(final CardInfo cardInfo) throws Exception {
        if (!this.cardRepository.updateCard(cardInfo).isSuccess()) {
            return null;
        }
        return cardInfo;
    }

    /**
     * The outcome goes to errorLive even on success (code 0), so errorLive observers must check
     * the code.
     */
    private void applyCity(final ProvinceEntity.CityEntity cityEntity) {
        this.cityConfigManager.setCityConfigByCity(cityEntity, new CityConfigManager.NfcCallback() {
            @Override
            public void onFail(final int n, final String s) {
                CardIssueViewModel.getErrorLiveData(CardIssueViewModel.this).setValue(new ServiceResult(n, s));
            }

            @Override
            public void onSuccess() {
                CardIssueViewModel.getErrorLiveData(CardIssueViewModel.this).setValue(new ServiceResult(0));
            }
        });
    }

    /**
     * Timer and task are created only when absent, so repeated calls add no second schedule. The
     * task runs at once, then every 1000 ms. From 0, ticks at 0 s, 1 s and 2 s leave progress at
     * 3. At 99 the task keeps running but stops changing anything. It runs on the Timer thread, so
     * it uses postValue.
     */
    private void startProgressTimer() {
        if (this.progressTimer == null) {
            this.progressTimer = new Timer();
        }
        if (this.progressTask == null) {
            this.progressTask = new TimerTask() {
                @Override
                public void run() {
                    if (CardIssueViewModel.getProgress(CardIssueViewModel.this) < 99) {
                        CardIssueViewModel.setProgress(CardIssueViewModel.this, 1 + CardIssueViewModel.getProgress(CardIssueViewModel.this));
                        final Bundle data = new Bundle();
                        data.putBoolean("progress_bar_status", CardIssueViewModel.isProgressRunning(CardIssueViewModel.this));
                        data.putInt("issue_progress", CardIssueViewModel.getProgress(CardIssueViewModel.this));
                        data.putInt("what", 2);
                        CardIssueViewModel.getProgressLiveData(CardIssueViewModel.this).postValue(data);
                    }
                }
            };
            this.progressTimer.schedule(this.progressTask, 0L, 1000L);
        }
    }

    /**
     * Resets progress before cancelling. A cancelled java.util.Timer cannot schedule again, so
     * both fields are nulled to let startProgressTimer build fresh ones.
     */
    private void stopProgressTimer() {
        this.progress = 0;
        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Static accessors give the anonymous callbacks access to private fields.
     */
    static boolean isProgressRunning(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.progressRunning;
    }

    static MutableLiveData getConfigInfoLiveData(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.configInfoLive;
    }

    static IssueProcess getIssueProcess(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.issueProcess;
    }

    static int getProgress(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.progress;
    }

    static MutableLiveData getProgressLiveData(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.progressLive;
    }

    static MutableLiveData getErrorLiveData(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.errorLive;
    }

    static MutableLiveData getStepLiveData(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.stepLive;
    }

    static CardListModel getCardRepository(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.cardRepository;
    }

    static void setProgress(CardIssueViewModel cardIssueViewModel, int n) {
        cardIssueViewModel.progress = n;
    }

    static void dispatchResult(CardIssueViewModel cardIssueViewModel, ServiceResult result) {
        cardIssueViewModel.handleResult(result);
    }

    static boolean checkOverwrite(CardIssueViewModel cardIssueViewModel) {
        return cardIssueViewModel.isCardOverwritten();
    }

    static void onCityConfirmed(CardIssueViewModel cardIssueViewModel, ProvinceEntity.CityEntity cityEntity) {
        cardIssueViewModel.applyCity(cityEntity);
    }

    /**
     * A card whose isTransCard is false always gets a step 3 bundle, even with code 0. Such a card
     * with a failed result also gets one. Only a card with a true isTransCard and a successful
     * result goes to selectCity instead. The process's card info must be non-null here.
     */
    private void handleResult(final ServiceResult errorLiveData) {
        if (!this.issueProcess.getCardInfo().isTransCard()) {
            Bundle data = new Bundle();
            data.putInt("error_code", errorLiveData.code);
            data.putInt("step", 3);
            data.putString("error_desc", errorLiveData.message);
            this.stepLive.postValue(data);
            return;
        }
        if (errorLiveData.isSuccess()) {
            this.selectCity();
            return;
        }
        Bundle data = new Bundle();
        data.putInt("error_code", errorLiveData.code);
        data.putInt("step", 3);
        data.putString("error_desc", errorLiveData.message);
        this.stepLive.postValue(data);
    }

    /**
     * cardRepository and disposables are final and set here, so later methods use them without
     * null checks.
     */
    public CardIssueViewModel(@NonNull Application application) {
        super(application);
        this.locked = false;
        this.disposables = new CompositeSubscription();
        this.cardRepository = CardListModel.create(application);
    }

    public MutableLiveData<Bundle> getProgressLive() {
        return this.progressLive;
    }

    /**
     * There is no observeOn, so onNext and onError run on the worker thread, hence postValue. Both
     * post step 6 with "what" 5. When updateCard fails, card_info is null; when an exception is
     * thrown, the key is absent.
     */
    public void verifyCardAsync(final CardInfo cardInfo) {
        final Subscription subscription = Observable.fromCallable(() -> verifyCard(cardInfo)).subscribeOn(Schedulers.newThread()).subscribe(new LoggingObserver<CardInfo>() {
            @Override
            public void onNext(CardInfo cardInfo) {
                final Bundle data = new Bundle();
                data.putString("execution_operation", "handler");
                data.putInt("what", 5);
                data.putParcelable("card_info", cardInfo);
                data.putInt("step", 6);
                CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(data);
            }

            @Override
            public void onError(final Throwable t) {
                super.onError(t);
                final Bundle data = new Bundle();
                data.putString("execution_operation", "handler");
                data.putInt("what", 5);
                data.putInt("step", 6);
                CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(data);
            }
        });
        this.disposables.add(subscription);
    }

    /**
     * Replaces the card on the process; needs startIssue to have created it.
     */
    public void updateCard(final CardInfo cardInfo) {
        this.issueProcess.setCardInfo(cardInfo);
    }

    @Override
    protected void onCleared() {
        // Cancels the config request, subscriptions, process and timer so none of them deliver
        // after the view model is gone.
        super.onCleared();
        if (this.configQuery != null) {
            RequestManager.getInstance(this.getApplication()).cancelRequest(this.configQuery);
        }
        this.disposables.unsubscribe();
        if (this.issueProcess != null) {
            this.issueProcess.release();
        }
        this.stopProgressTimer();
    }

    public Bundle getActivityBundle() {
        return this.issueProcess.getBundle();
    }

    /**
     * Without a network connection, posts code 2 on errorLive and stops. A true flag from the
     * check applies the returned city through applyCity. A false flag reports code 0 without
     * applying anything, and a failure posts its code and message.
     */
    public void selectCity() {
        if (!NetworkUtils.isNetworkConnected(this.getApplication())) {
            this.errorLive.postValue(new ServiceResult(2));
            return;
        }
        if (this.cityConfigManager == null) {
            this.cityConfigManager = new CityConfigManager(this.getApplication());
        }
        this.cityConfigManager.checkCityRfConfig(new CityConfigManager.CityCheckCallback() {
            @Override
            public void onFail(final int n, final String s) {
                CardIssueViewModel.getErrorLiveData(CardIssueViewModel.this).postValue(new ServiceResult(n, s));
            }

            @Override
            public void onSuccess(final String s, final ProvinceEntity.CityEntity cityEntity, final boolean b) {
                if (b) {
                    onCityConfirmed(CardIssueViewModel.this, cityEntity);
                    return;
                }
                CardIssueViewModel.getErrorLiveData(CardIssueViewModel.this).setValue(new ServiceResult(0));
            }
        });
    }

    /**
     * Only the first call builds the process; later calls ignore their arguments. If the factory
     * returns null, code -2 with R.string.error_common goes to issueResultLive and issueProcess
     * stays null, so the next call tries again.
     */
    public void startIssue(final Bundle bundle, final CardInfo cardInfo) {
        if (this.issueProcess == null) {
            this.issueProcess = IssueProcess.IssueProcessFactory.create(this.getApplication(), cardInfo, bundle);
            if (this.issueProcess == null) {
                this.issueResultLive.setValue(new ServiceResult(-2, R.string.error_common));
                return;
            }
            this.issueProcess.setIssueCallback(new SeCardManager.IssueCallback() {
                @Override
                public void onStart() {
                    final Bundle data = new Bundle();
                    data.putInt("step", 1);
                    CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(data);
                }

                @Override
                public void onProgress(final int n) {
                    final Bundle data = new Bundle();
                    data.putInt("step", 2);
                    data.putInt("issue_progress", n);
                    CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(data);
                }

                @Override
                public void onComplete(final ServiceResult result) {
                    // The card is written to the repository unless it is an overwritten
                    // MifareCardInfo, then set back on the process before the result is handled.
                    // The result is copied into a new ServiceResult with the same code and
                    // message.
                    final CardInfo cardInfo = getIssueProcess(CardIssueViewModel.this).getCardInfo();
                    if (!checkOverwrite(CardIssueViewModel.this)) {
                        getCardRepository(CardIssueViewModel.this).updateCard(cardInfo);
                    }
                    CardIssueViewModel.this.updateCard(cardInfo);
                    final ServiceResult serviceResult = new ServiceResult(result.code, result.message);
                    CardIssueViewModel.dispatchResult(CardIssueViewModel.this, serviceResult);
                }
            });
            this.issueProcess.setProcessListener(new IssueProcess.IssueProcessListener() {
                @Override
                public void onStepBegin(final Bundle bundle) {
                    // Writes the step into the Bundle the process passed in, so that same Bundle
                    // is changed and posted.
                    bundle.putInt("step", 4);
                    CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(bundle);
                }

                @Override
                public void onStepEnd(final Bundle bundle) {
                    bundle.putInt("step", 5);
                    CardIssueViewModel.getStepLiveData(CardIssueViewModel.this).postValue(bundle);
                }
            });
        }
    }

    /**
     * abortIssue, finishStep, getActivityBundle, isReady, handleIntent and resumeIssue all forward
     * to issueProcess, which must already exist.
     */
    public void abortIssue() {
        this.issueProcess.abort();
    }

    public void finishStep(final boolean b, final int n, final String s) {
        this.issueProcess.finishStep(b, n, s);
    }

    public ActivityResultInfo getActivityResult() {
        return this.activityResult;
    }

    public MutableLiveData<ConfigInfo> getConfigInfoLive() {
        return this.configInfoLive;
    }

    public MutableLiveData<ServiceResult> getErrorLive() {
        return this.errorLive;
    }

    public MutableLiveData<Boolean> getSwitchEnabledLive() {
        return this.switchEnabledLive;
    }

    public MutableLiveData<Bundle> getStepLive() {
        return this.stepLive;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isPendingResume() {
        return this.pendingResume;
    }

    public boolean isReady() {
        return this.issueProcess.isReady();
    }

    public boolean isTransConfirmed() {
        return this.transConfirmed;
    }

    public void handleIntent(final Intent intent) {
        this.issueProcess.handleIntent(intent);
    }

    /**
     * Only the first call sends a request, built from that call's card type. A success is
     * published only when both configInfo and its config map are non-null, and a failure is only
     * logged.
     */
    public void queryConfig(CardInfo cardInfo) {
        if (this.configQuery == null) {
            this.configQuery = new QueryConfigRequest(cardInfo.mCardType, new ResultCallback<ConfigInfo>() {
                @Override
                public void onFailed(int n, String s, ConfigInfo configInfo) {
                    Logger.e(s);
                }

                @Override
                public void onSuccess(ConfigInfo configInfo) {
                    if (configInfo != null && configInfo.getConfigMap() != null) {
                        Logger.d("CardIntroFragment queryConfig called");
                        CardIssueViewModel.getConfigInfoLiveData(CardIssueViewModel.this).setValue(configInfo);
                    }
                }
            });
            RequestManager.getInstance(this.getApplication()).sendRequest(this.configQuery);
        }
    }

    public void resumeIssue() {
        this.issueProcess.resume();
    }

    public void setActivityResult(final ActivityResultInfo activityResult) {
        this.activityResult = activityResult;
    }

    public void setTransConfirmed(final boolean transConfirmed) {
        this.transConfirmed = transConfirmed;
    }

    public void setPendingResume(final boolean pendingResume) {
        this.pendingResume = pendingResume;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public void setSwitchEnabled(final boolean b) {
        this.switchEnabledLive.setValue(b);
    }

    /**
     * The timer is started or stopped before the Bundle is built, so stopping reports progress 0.
     * Uses setValue, so it must be called on the main thread.
     */
    public void setProgressRunning(final boolean progressRunning) {
        this.progressRunning = progressRunning;
        if (this.progressRunning) {
            this.startProgressTimer();
        } else {
            this.stopProgressTimer();
        }
        final Bundle data = new Bundle();
        data.putBoolean("progress_bar_status", this.progressRunning);
        data.putInt("issue_progress", this.progress);
        this.progressLive.setValue(data);
    }

    private ActivityResultInfo activityResult;
}
