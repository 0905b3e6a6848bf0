/*
 * Checks whether the card service can be used before the flow continues, showing a loading dialog
 * while it works and an error view when it cannot. Once the card cache loads, the screen simply
 * finishes if transit cards are already issued; otherwise check runs. check also runs on the first
 * NFC-enabled event when the card manager's isSanity passes, and on retry. check tests
 * connectivity first; checkService then queries uncompleted business and the transit card product
 * list on an IO thread and delivers the outcome on the main thread. A non-empty product list
 * counts as available and is passed to the listener with the uncompleted-business flag. An empty
 * list, an error or no network shows the error view instead.
 */
package com.miui.tsmclient.ui.introduction;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.ErrorCode;
import card.api.ApiException;
import card.api.CardService;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CheckServiceFragment extends BaseCardFragment<CardInfo> {

    private static final int MSG_DISMISS_DIALOG = 0;

    /**
     * Created in doCreate and used from the IO thread inside checkService.
     */
    private CardService mTSMAuthManager;
    /**
     * Holds the running query so that a new check or onDestroy can unsubscribe it.
     */
    private Subscription mSubscription;
    /**
     * Set to true on the background thread and read on the main thread when availability is
     * reported. Nothing here sets it back to false.
     */
    private boolean mHasUncompletedBusiness;

    // Error view
    private View mErrorLayout;
    private ImageView mErrorIcon;
    private TextView mErrorDescription;
    private View mRetryButton;

    private OnServiceAvailableListener mOnServiceAvailableListener;
    /**
     * Handler with a weak fragment reference, used only for the delayed dialog dismissal.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Makes onNFCEnable act only on its first call.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mTSMAuthManager = new CardService();
    }

    @Override
    public void onResume() {
        // The loading dialog appears on every resume, before the base class runs. The NFC and
        // result callbacks below dismiss it.
        showDialog(R.string.loading);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout holds only the error view; an available service is handed to the listener
        // instead of being shown here.
        return inflater.inflate(R.layout.common_error_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
        mErrorDescription = (TextView) view.findViewById(R.id.error_description);
        mRetryButton = view.findViewById(R.id.button_retry);

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
    }

    @Override
    protected void onCacheLoaded() {
        // If transit cards are already issued, nothing needs checking and the screen finishes.
        if (CardInfoManager.getInstance(mContext).getIssuedTransCardsCount() > 0) {
            finish();
        }else {
            check();
        }
    }

    @Override
    protected void onNFCEnable() {
        // The dialog is dismissed on every call, including later calls that do nothing else.
        dismissDialog();
        if (isFirstLoad) {
            isFirstLoad = false;
            super.onNFCEnable();

            // check starts only when isSanity passes for this fragment. Otherwise the dialog is
            // already down and nothing more happens.
            if (CardInfoManager.getInstance(mContext).isSanity(this)) {
                check();
            }
        }
    }

    @Override
    protected void onNFCDisable() {
        dismissDialog();
        super.onNFCDisable();
    }

    @Override
    protected void onESEDisable() {
        dismissDialog();
        super.onESEDisable();
    }

    @Override
    protected void onNfcEERestricted(int status) {
        dismissDialog();
        super.onNfcEERestricted(status);
    }

    @Override
    protected void onNfcError() {
        dismissDialog();
        super.onNfcError();
    }

    public void setOnServiceAvailableListener(OnServiceAvailableListener listener) {
        mOnServiceAvailableListener = listener;
    }

    private void check() {
        showDialog(R.string.loading);
        // Any earlier query is unsubscribed so its result cannot overwrite the new one.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        if (!NetworkUtil.isConnected(mContext)) {
            // On the no-network path the dismissal is delayed by 120 ms through MyHandler, while
            // the other outcomes dismiss at once.
            dismissDialogDelayed();
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorIcon.setImageResource(R.drawable.icon_network_error);
            mErrorDescription.setText(R.string.no_network_error);
            // Retry is shown only for no network; the service error and unavailable states hide
            // it.
            mRetryButton.setVisibility(View.VISIBLE);
        } else {
            checkService();
        }
    }

    private void checkService() {
        mSubscription = Observable.fromCallable(new Callable<JSONArray>() {
            @Override
            public JSONArray call() throws Exception {
                try {
                    // A failure of this first query is only logged and leaves the flag unchanged,
                    // so it cannot stop the product query.
                    JSONArray uncompletedArray = mTSMAuthManager.
                            queryUncompletedBusiness(getActivity(), null);
                    if (uncompletedArray != null && uncompletedArray.length() > 0) {
                        mHasUncompletedBusiness = true;
                    }
                } catch (Exception e) {
                    LogUtils.d("checkService queryUncompletedBusiness failed!");
                }

                // Exceptions thrown here are not caught and reach onError.
                return mTSMAuthManager.queryCardProduct(getActivity()
                        , CardGroupType.TRANSCARD);
            }
        })
                .map(new Func1<JSONArray, Boolean>() {
                    @Override
                    public Boolean call(JSONArray jsonArray) {
                        // A null or empty array maps to false (unavailable), and one or more
                        // products maps to true.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            return true;
                        }
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("checkService error occurred", e);
                        // ApiException shows its own code and message. IOException is reported
                        // as code 2. Anything else is treated as unavailable.
                        if (e instanceof ApiException) {
                            ApiException exception = (ApiException) e;
                            onServiceError(exception.mErrorCode, exception.mErrorMsg);
                        } else if (e instanceof IOException){
                            onServiceError(2, null);
                        } else {
                            onServiceUnavailable();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Boolean available) {
                        if (available) {
                            onServiceAvailable();
                        } else {
                            onServiceUnavailable();
                        }
                    }
                });
    }

    private void onServiceUnavailable() {
        dismissDialog();
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorIcon.setImageResource(R.drawable.list_ic_empty);
        mErrorDescription.setText(R.string.service_unavailable);
        mRetryButton.setVisibility(View.GONE);
    }

    private void onServiceAvailable() {
        dismissDialog();
        if (mOnServiceAvailableListener != null) {
            // Without a listener, success only dismisses the dialog.
            mOnServiceAvailableListener.onServiceAvailable(mHasUncompletedBusiness);
        }
    }

    private void onServiceError(final int errorCode
            , final String errorMsg) {
        dismissDialog();
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorIcon.setImageResource(R.drawable.list_ic_empty);
        // The text comes from ErrorCode; for example, an IOException arrives here as code 2 with a
        // null message.
        mErrorDescription.setText(ErrorCode.getErrorText(mContext, errorCode, errorMsg));
        mRetryButton.setVisibility(View.GONE);
    }

    public interface OnServiceAvailableListener {
        void onServiceAvailable(boolean hasUncompletedBusiness);
    }

    protected void dismissDialogDelayed() {
        // Any pending dismissal is removed first, so repeated calls restart the 120 ms delay
        // instead of queueing a second one.
        mHandler.removeMessages(MSG_DISMISS_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 120L);
    }

    private static class MyHandler extends Handler {

        /**
         * A weak reference, so a delayed message does not keep the fragment alive.
         */
        WeakReference<CheckServiceFragment> mFragmentRef;

        MyHandler(CheckServiceFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CheckServiceFragment fragment = mFragmentRef.get();
            // Messages that arrive after the fragment is collected or no longer valid are ignored.
            if (!UiUtils.isFragmentValid(fragment)) {
                return;
            }
            if (msg.what == MSG_DISMISS_DIALOG) {
                fragment.dismissDialog();
            }
        }
    }
}
