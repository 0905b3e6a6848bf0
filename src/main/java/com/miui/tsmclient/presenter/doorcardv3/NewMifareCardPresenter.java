/*
 * Drives a tag-reading screen: it parses NFC tags, checks their issue status, and fetches a
 * product list and a guide image, passing each result to the view. mMifareCardType comes from the
 * init arguments. Together with mStep it decides on attach whether the view shows its post-read
 * layout or its content. prepare advances mStep and starts tag polling. Polling goes through a
 * TagReader that exists only when init received an Activity, and it stops on every detach. Tag
 * parsing and issue checks run on the IO scheduler in a CompositeSubscription, which onRelease
 * cancels while releasing each created model.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.tsmclient.model.ConfigModel;
import com.miui.tsmclient.model.DoorCardModel;
import com.miui.tsmclient.model.FlowControlModel;
import com.miui.tsmclient.model.MifareCardModel;
import card.api.ApiException;
import com.miui.tsmclient.presenter.BasePresenter;
import com.miui.dalmedor.util.LogUtils;
import com.dalmedor.smartcard.handler.TagReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewMifareCardPresenter extends BasePresenter<NewMifareCardContract.View>
        implements NewMifareCardContract.Presenter {
    private static String URL_USER_TERMS_BLANK = "views/doorCard/protocols/blankCard.html";
    private static String URL_USER_TERMS_NORMAL = "views/doorCard/protocols/userNotes.html";
    /**
     * Set only when init receives an Activity; without it no TagReader is built, and startPoll and
     * stopPoll do nothing.
     */
    private Activity mActivity;
    private MifareCardModel mModel;
    private FlowControlModel mFlowControlModel;
    private ConfigModel mConfigModel;
    private DoorCardModel mDoorCardModel;
    private CompositeSubscription mSubscriptions;
    private TagReader mSmartCardReader;
    /**
     * Read from argument key_mifare_card_type, defaulting to 0 when there are no args; onAttach
     * branches on the values 0 to 4.
     */
    private int mMifareCardType;
    /**
     * Tracks progress through the read flow. It is 0 until the first prepare call, or until the
     * first attach for types 1, 2 and 4. Once positive, prepare shows the post-read view, and
     * attach for types 0 and 3 restarts polling.
     */
    private int mStep = 0;

    /**
     * Keeps the context when it is an Activity, which onInit needs to construct the TagReader; any
     * other context leaves mActivity null.
     */
    @Override
    public void init(Context context, Bundle args) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        super.init(context, args);
    }

    @Override
    protected void onInit() {
        Bundle args = getArgs();
        mMifareCardType = args != null ? args.getInt("key_mifare_card_type", 0) : 0;
        if  (mActivity != null) {
            mSmartCardReader = new TagReader(mActivity);
        }
        mModel = MifareCardModel.create(mContext);
        mFlowControlModel = FlowControlModel.create(mContext);
        mSubscriptions = new CompositeSubscription();
        subscribe(mModel);
        subscribe(mFlowControlModel);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // On the first attach, types 1, 2 and 4 show the post-read view and raise mStep to 1, so
        // later attaches for them do nothing here. Types 0 and 3 show content on every attach and
        // resume polling once prepare has run. Example: for type 3, prepare sets mStep to 1,
        // detach stops polling, and the next attach shows content and restarts polling.
        if ((mMifareCardType == 2 || mMifareCardType == 1
                || mMifareCardType == 4)
                && mStep == 0) {
            getView().updateViewAfterReadCard();
            mStep++;
            return;
        } else if (mMifareCardType == 0 || mMifareCardType == 3) {
            getView().showContent();
            if (mStep > 0) {
                startPoll();
            }
        }
    }

    @Override
    protected void onDetach() {
        // Polling stops whenever the view detaches; only the type 0 and 3 branch of onAttach
        // restarts it.
        stopPoll();
        super.onDetach();
    }

    @Override
    protected void onRelease() {
        // Cancels pending parseTag and checkIssued work, then releases each model that was
        // created; mConfigModel and mDoorCardModel stay null unless their query ran.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        if (mConfigModel != null) {
            mConfigModel.release();
            mConfigModel = null;
        }

        if (mModel != null) {
            mModel.release();
            mModel = null;
        }

        if (mDoorCardModel != null) {
            mDoorCardModel.release();
            mDoorCardModel = null;
        }

        if (mFlowControlModel != null) {
            mFlowControlModel.release();
            mFlowControlModel = null;
        }
    }

    @Override
    public void checkIssued(final MifareTag mifareTag) {
        mSubscriptions.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws ApiException {
                return mModel.checkIssued(mifareTag);
            }
        }).subscribeOn(Schedulers.io())
          .compose(this.<Boolean>bindToPresenter())
          .subscribe(
                  new SimpleSubscriber<Boolean>() {
                      @Override
                      public void onNext(Boolean issued) {
                          getView().checkIssuedResult(issued);
                      }

                      @Override
                      public void onError(Throwable throwable) {
                          // Any failure is reported to the view as not issued, not as an error.
                          getView().checkIssuedResult(false);
                      }
                  })
        );
    }

    @Override
    public void queryGuideImage() {
        // The config model is created on first use and reused by later calls until onRelease.
        if (mConfigModel == null) {
            mConfigModel = ConfigModel.create(getContext());
        }
        // A default MifareCardInfo supplies the card type for both the query and the selection of
        // the content list.
        final MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mConfigModel.queryConfig(mifareCardInfo, "MIFARE_GUIDE_IMG", new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo response) {
                LogUtils.d("queryGuideImage onSuccess called.");
                List<String> guideImageUrlList = response.getContentList(mifareCardInfo.mCardType, "MIFARE_GUIDE_IMG");
                // Only the first URL is used. An empty list or a blank first entry leaves the view
                // unchanged, while a failure sends an empty path.
                if (!guideImageUrlList.isEmpty() && !TextUtils.isEmpty(guideImageUrlList.get(0))) {
                    getView().updateGuideImage(guideImageUrlList.get(0));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, GroupConfigInfo groupConfigInfo) {
                LogUtils.d("queryGuideImage onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMessage);
                getView().updateGuideImage("");
            }
        });
    }

    @Override
    public void queryCardProductList(int mifareCardType) {
        // Created lazily on first query, the same way as mConfigModel, and released in onRelease.
        if (mDoorCardModel == null) {
            mDoorCardModel = DoorCardModel.create(mContext);
        }
        mDoorCardModel.queryDoorCardProductList(mifareCardType, new ResponseListener<DoorCardProducts>() {
            @Override
            public void onSuccess(DoorCardProducts response) {
                LogUtils.d("queryDoorCardProductList onSuccess called.");
                getView().updateCardProductList(response);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProducts response) {
                LogUtils.e("queryDoorCardProductList onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                // The returned error code and message go to the string overload of showError.
                getView().showError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void parseTag(final Tag tag, final int mifareCardType) {
        mSubscriptions.add(Observable.fromCallable(new Callable<MifareTag>() {

            @Override
            public MifareTag call() throws Exception {
                // Runs on the IO scheduler, and any exception it throws reaches onError below.
                return mModel.parseTag(tag, mifareCardType);
            }
        }).subscribeOn(Schedulers.io()).compose(this.<MifareTag>bindToPresenter())
                .subscribe(new SimpleSubscriber<MifareTag>() {
                    @Override
                    public void onError(Throwable throwable) {
                        NewMifareCardContract.View view = getView();
                        // The view may be gone when the IO work finishes, so a null view ends
                        // handling before any analytics are recorded.
                        if (view == null) {
                            return;
                        }
                        List<String> analyticList = new ArrayList<>();
                        analyticList.add("-1");
                        // An ApiException maps to code 7, the sector-auth message and reason
                        // encrypt. Any other throwable maps to code 12, the tag-read message and
                        // reason tagError. Both record event 15 with the list [-1, reason].
                        if (throwable instanceof ApiException) {
                            view.showError(7, R.string.nextpay_card_auth_sector_failed);
                            analyticList.add("encrypt");
                            TSMDataStatInterface.getInstance().recordListEvent(15, analyticList);
                        } else {
                            view.showError(12, R.string.reading_tag_error);
                            analyticList.add("tagError");
                            TSMDataStatInterface.getInstance().recordListEvent(15, analyticList);
                        }
                    }

                    @Override
                    public void onNext(MifareTag mifareTag) {
                        // Success records event 15 with value 1 even when no view is attached.
                        TSMDataStatInterface.getInstance().recordStringEvent(15, "1");
                        NewMifareCardContract.View view = getView();
                        if (view != null) {
                            view.onParseTagFinished(mifareTag);
                        }
                    }
                }));
    }

    @Override
    public void prepare() {
        // The first call starts polling and shows the reading view; later calls only show the
        // post-read view and do not start polling again.
        if (mStep == 0) {
            mStep++;
            startPoll();
            getView().updateViewForReadingCard();
        } else {
            getView().updateViewAfterReadCard();
        }
    }

    public int getMifareCardType() {
        return mMifareCardType;
    }

    /**
     * Both polling helpers do nothing when init received no Activity.
     */
    private void startPoll() {
        if (mSmartCardReader != null) {
            mSmartCardReader.startPoll();
        }
    }

    private void stopPoll() {
        if (mSmartCardReader != null) {
            mSmartCardReader.stopPoll();
        }
    }
}
