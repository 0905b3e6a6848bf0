/*
 * Checks whether the door-card entrance service is available for the Mifare card type and product
 * id passed in the fragment arguments, and shows an error screen otherwise. A check starts when
 * NFC is enabled or the retry button is tapped. It first tests connectivity, then shows a loading
 * dialog and builds a card info from the stored values. The manager's availability call runs on an
 * io thread, and its result is handled on the main thread. Success closes the dialog and notifies
 * the registered listener; failure shows an error icon and message. onDestroy cancels any pending
 * check and releases the manager.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.util.NetworkUtil;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MifareCheckServiceFragment extends BaseCardFragment {

    private DalmeDorServiceManager mDalmeDorServiceManager;
    private View mErrorLayout;
    private ImageView mErrorIcon;
    private TextView mErrorDescription;
    private View mRetryButton;

    private OnServiceAvailableListener mOnServiceAvailableListener;

    /**
     * Defaults to 0 when no arguments or key are supplied, and is copied into a fresh card info on
     * every check.
     */
    private int mMifareCardType = 0;
    private String mProductId = "";
    /**
     * Holds the in-flight availability request so a newer check or onDestroy can cancel it before
     * its result reaches the views.
     */
    private Subscription mSubscription;


    @Override
    protected void doCreate(Bundle bundle) {
        super.doCreate(bundle);
        // Created once per fragment and released in onDestroy, so checks must not outlive the
        // fragment.
        mDalmeDorServiceManager = new DalmeDorServiceManager(mContext);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mMifareCardType = arguments.getInt("key_mifare_card_type", 0);
            mProductId = arguments.getString("extra_door_card_product_id", "");
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the pending request before releasing the manager, so no callback arrives after
        // teardown.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mDalmeDorServiceManager.release();
        super.onDestroy();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_error_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
        mErrorDescription = (TextView) view.findViewById(R.id.error_description);
        // Default text until a check sets a network or server message.
        mErrorDescription.setText(R.string.entrance_service_unavailable);
        mRetryButton = view.findViewById(R.id.button_retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the whole check, including the connectivity test.
                checkService();
            }
        });
    }

    @Override
    protected void onNFCEnable() {
        super.onNFCEnable();
        // Enabling NFC is what triggers the first availability check.
        checkService();
    }

    public void setOnServiceAvailableListener(OnServiceAvailableListener onServiceAvailableListener) {
        mOnServiceAvailableListener = onServiceAvailableListener;
    }

    private void checkService() {
        // Offline case returns before any dialog or request, and leaves retry visible so the user
        // can try again.
        if (!NetworkUtil.isConnected(mContext)) {
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorIcon.setImageResource(R.drawable.icon_network_error);
            mErrorDescription.setText(R.string.no_network_error);
            mRetryButton.setVisibility(View.VISIBLE);
            return;
        }
        showDialog(R.string.loading);
        // Cancels an earlier request, for example after a quick double tap on retry, so only the
        // latest response updates the screen.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        // Cast relies on the factory returning a MifareCardInfo for this type; the card info is
        // rebuilt each time from the current fields.
        CardInfo cardInfo = CardInfoFactory.makeCardInfo("MIFARE_ENTRANCE", null);
        MifareCardInfo mifareCardInfo = ((MifareCardInfo)cardInfo);
        mifareCardInfo.mMifareCardType = mMifareCardType;
        mifareCardInfo.setProductId(mProductId);
        mSubscription = Observable.fromCallable(new Callable<BaseResponse>() {
            @Override
            public BaseResponse call() throws Exception {
                return mDalmeDorServiceManager.isServiceAvailable(cardInfo);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<BaseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("checkService error occurred", e);
                        // Results are dropped once isFragmentValid is false, so no view is
                        // touched; any exception is shown as unavailable with the default text.
                        if(!isFragmentValid()){
                            return;
                        }
                        onServiceUnavailable(null);
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        if(!isFragmentValid()){
                            return;
                        }
                        if (response.isSuccess()) {
                            onServiceAvailable();
                        } else {
                            // Server message is shown as is; an empty or null msg falls back to
                            // the default unavailable string.
                            String msg = response.mMsg;
                            LogUtils.d("isServiceAvailable for mifare, code = " + response.mResultCode + ", msg = " + msg);
                            onServiceUnavailable(msg);
                        }
                    }
                });
    }

    /**
     * Hides retry, unlike the offline case, so a server-side refusal cannot be retried from this
     * screen.
     */
    private void onServiceUnavailable(String errorMsg) {
        dismissDialog();
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorIcon.setImageResource(R.drawable.ic_empty_mikey);
        mErrorDescription.setText(TextUtils.isEmpty(errorMsg) ? getString(R.string.entrance_service_unavailable) : errorMsg);
        mRetryButton.setVisibility(View.GONE);
    }

    private void onServiceAvailable() {
        // Only the dialog is closed here; showing the next screen is left to the listener, if one
        // is set.
        dismissDialog();
        if (mOnServiceAvailableListener != null) {
            mOnServiceAvailableListener.onServiceAvailable();
        }
    }

    public interface OnServiceAvailableListener {
        void onServiceAvailable();
    }
}
