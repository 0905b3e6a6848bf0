/*
 * Checks whether the TRANSCARD service can be used and reports the outcome through
 * OnServiceAvailableListener or an error view. After the account is verified, checkService runs
 * once, or the card cache is loaded first and onReload runs the check. With no network it shows a
 * retry button; otherwise queryService asks the service, on an I/O thread, for uncompleted
 * business and for cards, and returns to the main thread. A non-empty card list counts as
 * available, and hasUncompleted, set during that query, goes to the listener. subscription holds
 * the running query so a retry, account binding or destruction can drop it.
 */
package com.miui.dalmedor.ui.introduction;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtils;

import card.api.ApiException;
import card.api.CardService;

import rx.Observer;

import rx.functions.Func1;

import org.json.JSONArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckServiceFragment extends BaseCardFragment<CardInfo> {
    private static final int MESSAGE_TIMEOUT = 0;
    /**
     * Used as a Handler delay, so it counts milliseconds: progress is hidden 120 ms after the
     * no-network error shows.
     */
    private static final long SUB_PAGE_QUERY_TIME_OUT = 120;

    private Subscription subscription;

    private CardService serviceApi;

    private Handler timeoutHandler = new FragmentHandler(this);

    /**
     * Holds the fragment weakly so a pending timeout message does not keep it alive; the message
     * is ignored once the fragment's activity is gone.
     */
    private static class FragmentHandler extends Handler {
        WeakReference<CheckServiceFragment> mCheckServiceFragmentRef;

        FragmentHandler(CheckServiceFragment f) {
            mCheckServiceFragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            CheckServiceFragment f = mCheckServiceFragmentRef.get();
            if (!ViewUtils.isActivityAlive(f)) {
                return;
            }

            switch (msg.what) {
                case CheckServiceFragment.MESSAGE_TIMEOUT: {
                    f.hideProgress();
                    break;
                }
            }
        }

    }

    private OnServiceAvailableListener availableListener;

    /**
     * Written on the I/O thread in queryService and read on the main thread when the result
     * arrives; once true, a retry does not reset it.
     */
    private boolean hasUncompleted;
    private View errorLayout;
    private TextView errorDescription;
    private View retryButton;
    /**
     * Guards onAccountVerified so the check starts only on its first call.
     */
    private boolean firstResume = true;

    private void checkService() {
        showProgress();
        // Drops an earlier query so only the latest result updates the views.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        if (!NetworkUtils.isNetworkConnected(mAppContext)) {
            // Hides the progress shown above after the short delay, since no query will end it on
            // this path.
            scheduleTimeout();
            errorLayout.setVisibility(View.VISIBLE);
            errorDescription.setText(R.string.no_network_error);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            queryService();
        }
    }

    private void queryService() {
        subscription = Observable.fromCallable(new Callable<JSONArray>() {

            @Override
            public JSONArray call() throws Exception {
                try {
                    // A failure here is only logged; the card query below still decides
                    // availability.
                    JSONArray business = serviceApi.queryUncompletedBusiness(getActivity(), null);
                    if (business != null && business.length() > 0) {
                        hasUncompleted = true;
                    }
                } catch (Exception e) {
                    Logger.log("checkService queryUncompletedBusiness failed!");
                }
                // Errors thrown by this call reach onError rather than onNext.
                return serviceApi.queryCards(getActivity(), CardGroupType.TRANSCARD);
            }
        }).map(new Func1<JSONArray, Boolean>() {

            @Override
            public Boolean call(JSONArray allTransCards) {
                // Example: a null or empty array maps to false and shows the unavailable text; one
                // card or more maps to true.
                if (allTransCards != null && allTransCards.length() > 0) {
                    return true;
                }
                return false;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Boolean available) {
                if (available) {
                    onServiceAvailable();
                } else {
                    showServiceUnavailable();
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.logError("checkService error occurred", t);
                if (t instanceof ApiException) {
                    ApiException e = (ApiException) t;
                    // The server's own code and message pick the text shown.
                    showErrorMessage(e.mErrorCode, e.mErrorMsg);
                } else if (t instanceof IOException) {
                    // Network failures map to error code 2 for ErrorMessages.
                    showErrorMessage(2, null);
                } else {
                    showServiceUnavailable();
                }
            }
        });
    }

    private void onServiceAvailable() {
        hideProgress();
        if (availableListener != null) {
            availableListener.onAvailable(hasUncompleted);
        }
    }

    private void showErrorMessage(int errorCode, String errorDesc) {
        hideProgress();
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setText(ErrorMessages.getErrorMessage(mAppContext, errorCode, errorDesc));
        // Server and network errors hide the retry button; only the no-network case shows it.
        retryButton.setVisibility(View.GONE);
    }

    private void showServiceUnavailable() {
        hideProgress();
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setText(R.string.service_unavailable);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_error_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = (TextView) view.findViewById(R.id.error_description);
        retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkService();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the query so its callbacks do not touch views after destruction.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Created here, before the account check that leads to queryService.
        serviceApi = new CardService();
    }

    public void setOnServiceAvailableListener(OnServiceAvailableListener listener) {
        availableListener = listener;
    }

    @Override
    protected void onReload() {
        // Once any card is issued there is nothing to check, so the screen closes.
        if (CardInfoManager.getInstance(mAppContext).getIssuedTransCardsCount() > 0) {
            finishActivity();
        } else {
            checkService();
        }
    }

    protected void scheduleTimeout() {
        // Removing first keeps at most one timeout message pending.
        timeoutHandler.removeMessages(MESSAGE_TIMEOUT);
        timeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, SUB_PAGE_QUERY_TIME_OUT);
    }

    @Override
    protected void onAccountVerified() {
        hideProgress();
        if (firstResume) {
            firstResume = false;
            super.onAccountVerified();
            // The service is checked only when the card info passes the sanity check; else the
            // cache is built first, and onReload checks.
            if (CardInfoManager.getInstance(mAppContext).isSanity(mCardInfo)) {
                checkService();
            } else {
                CardInfoManager.getInstance(mAppContext).getAll(getCacheLauncher());
            }
        }
    }

    protected void onPreCheckFailed() {
        hideProgress();
    }

    protected void onPreCheckCancelled() {
        hideProgress();
    }

    protected void onPreCheckUnsupported() {
        hideProgress();
    }

    protected void onPreCheckError(int reason) {
        hideProgress();
    }

    /**
     * Called by the activity on back press; the query is dropped so no result arrives after
     * leaving.
     */
    @Override
    protected void onAccountBound() {
        super.onAccountBound();
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public interface OnServiceAvailableListener {
        void onAvailable(boolean hasUncompleted);
    }
}
