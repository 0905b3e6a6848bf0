/*
 * Decides which screen to open next, opens it without an animation and finishes its host activity.
 * Loading starts from onViewCreated, and also from onAccountVerified while nothing has been loaded
 * yet. If any transit cards are already issued, the issued-card list is opened directly. Otherwise
 * the cards are queried off the main thread. The gift card screen opens with the first card found.
 * The check-service screen opens when there is no usable card or the query fails.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.tsmclient.ui.GiftCardActivity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.ui.introduction.CheckServiceActivity;
import com.miui.dalmedor.util.CollectionUtils;

import callback.LoggingObserver;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class CardEntryFragment extends BaseCardProductFragment {
    /**
     * Read from the "extra_source_channel" argument only when it is non-empty; otherwise it stays
     * null. It is forwarded to the gift card and issued-card list screens.
     */
    private String sourceChannel;
    /**
     * Set before each load so that onAccountVerified does not start a load once onFirstVisible has
     * run.
     */
    private boolean loaded;

    private void loadCards() {
        // A positive issued count skips the card query entirely.
        if (CardInfoManager.getInstance(mAppContext).getIssuedTransCardsCount() > 0) {
            postIssuedTransCardListActivity();
        } else {
            queryCardInfo();
        }
    }

    private void queryCardInfo() {
        showProgress();
        // The query runs on the IO scheduler and its result is observed on the main thread, so the
        // progress and navigation calls below run on the UI thread.
        subscription = Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                return cardManager.queryCards(mCardInfo);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<CardInfo>>() {
                    @Override
                    public void onNext(List<CardInfo> cardsInfo) {
                        hideProgress();
                        // Only the first entry is used. For example, a list of [null, B] goes to
                        // the check-service screen, because its first entry is null.
                        if (!CollectionUtils.isListEmpty(cardsInfo) && cardsInfo.get(0) != null) {
                            // Stored so that startGiftCardActivity can put it in the intent under
                            // "card_info".
                            mCardInfo = cardsInfo.get(0);
                            postGiftCardActivity();
                        } else {
                            postCheckServiceActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed query hides the progress and still leaves this screen, falling
                        // back to the check-service path.
                        super.onError(throwable);
                        hideProgress();
                        postCheckServiceActivity();
                    }
                });
        // Also kept in the base class's subscriptions collection alongside the single subscription
        // field.
        subscriptions.add(subscription);
    }

    private void startCheckServiceActivity() {
        Intent intent = new Intent(getContext(), CheckServiceActivity.class);
        // The fragment's own arguments are forwarded unchanged to the check-service screen, or an
        // empty bundle when there are none.
        intent.putExtras(getArguments() == null ? new Bundle() : getArguments());
        // The intent is already built, but if the fragment is no longer active nothing is started
        // and the host activity is not finished.
        if (!isFragmentActive()) {
            return;
        }
        startActivity(intent);
        // A zero enter and exit animation makes the hand-off from this container screen look
        // immediate.
        getActivity().overridePendingTransition(0, 0);
        finishActivity();
    }

    private void startGiftCardActivity() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mAppContext, GiftCardActivity.class);
        bundle.putParcelable("card_info", mCardInfo);
        bundle.putString("extra_source_channel", sourceChannel);
        intent.putExtras(bundle);
        if (!isFragmentActive()) {
            return;
        }
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
        finishActivity();
    }

    private void startIssuedTransCardListActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_source_channel", sourceChannel);
        // Marks this launch as coming from the main page, in addition to the source channel.
        bundle.putString("key_intent_from", "from_mipay_main_page");
        Intent intent = new Intent(mAppContext, IssuedTransCardListActivity.class);
        // With CLEAR_TOP, an existing instance of the list in the task is brought forward and the
        // activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        if (!isFragmentActive()) {
            return;
        }
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
        finishActivity();
    }

    /**
     * Each post method simply calls its start counterpart on the current thread.
     */
    private void postCheckServiceActivity() {
        startCheckServiceActivity();
    }

    private void postGiftCardActivity() {
        startGiftCardActivity();
    }

    private void postIssuedTransCardListActivity() {
        startIssuedTransCardListActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        BaseBundle bundle = getArguments();
        // A missing or empty channel leaves any previous value untouched.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("extra_source_channel"))) {
            sourceChannel = bundle.getString("extra_source_channel");
        }
        // The load is triggered here, directly after the view is created.
        onFirstVisible();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.layout_container, null);
    }

    protected void onFirstVisible() {
        loaded = true;
        loadCards();
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // Loads only when no load has begun yet and the card manager reports isSanity for mTag.
        if (!loaded && CardInfoManager.getInstance(mAppContext).isSanity(mTag)) {
            loaded = true;
            loadCards();
        }
    }
}
