/*
 * Base fragment for card product screens. It asks a fragment-scoped CardProductViewModel for
 * product data about the current card, and observes three LiveData streams: loading, error and
 * product. Each update is forwarded through a WeakCardListener, which hides the progress
 * indicator. For a product result that matches the fragment's card type, the listener also
 * replaces mCardInfo and reports readiness through onCardReadyChanged. onPostCreate must run
 * before submitCurrentCard or submitCardInfo, because it creates the view model, subscriptions and
 * cardManager. onDestroyView relies on those objects to unsubscribe and release them.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.viewmodel.CardProductViewModel;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import java.lang.ref.WeakReference;

public class BaseCardProductFragment<T extends CardInfo> extends BaseCardFragment<T> {
    /**
     * Holds the fragment only weakly, so a listener that outlives the fragment does not keep it
     * reachable. Each callback returns early once the fragment has been collected.
     */
    public static class WeakCardListener<T extends CardInfo> implements CardListener {
        private final WeakReference<BaseCardProductFragment<T>> fragmentRef;

        public WeakCardListener(BaseCardProductFragment<T> baseCardProductFragment) {
            fragmentRef = new WeakReference<>(baseCardProductFragment);
        }

        private void refreshFragment() {
            BaseCardProductFragment<T> baseCardProductFragment = fragmentRef.get();
            if (baseCardProductFragment == null) {
                return;
            }
            baseCardProductFragment.hideProgress();
        }

        @Override
        public void onCardChanged(CardInfo cardInfo) {
            BaseCardProductFragment baseCardProductFragment = fragmentRef.get();
            if (baseCardProductFragment == null) {
                return;
            }
            // A result for a different card type is ignored entirely, so the progress indicator
            // stays up in that case.
            if (TextUtils.equals(cardInfo.mCardType, baseCardProductFragment.mCardInfo.mCardType)) {
                refreshFragment();
                // mCardInfo is replaced before onCardReadyChanged runs, so an override sees the
                // new card. Readiness comes from acceptsCardInfo, which accepts every card unless
                // a subclass narrows it.
                baseCardProductFragment.mCardInfo = cardInfo;
                baseCardProductFragment.onCardReadyChanged(baseCardProductFragment.acceptsCardInfo(cardInfo));
            }
        }

        @Override
        public void onError() {
            refreshFragment();
        }

        @Override
        public void onRefresh() {
            refreshFragment();
        }
    }

    public interface CardListener {
        void onCardChanged(CardInfo cardInfo);

        void onError();

        void onRefresh();
    }

    protected CardListModel cardManager;
    private CardListener listener;
    protected Subscription subscription;
    protected CompositeSubscription subscriptions;
    protected CardProductViewModel viewModel;

    protected boolean acceptsCardInfo(T cardInfo) {
        return true;
    }

    private void onCardInfoUpdated(CardProductViewModel.CardProductResult cardProductResult) {
        // The card list is stored even while the fragment is inactive; only the listener callback
        // is skipped.
        if (cardProductResult.getCardList() != null) {
            mCardList = cardProductResult.getCardList();
        }

        if (!isFragmentActive()) {
            return;
        }

        listener.onCardChanged(cardProductResult.getCardInfo());
    }

    private void onErrorReported(String s) {
        if (!isFragmentActive()) {
            return;
        }

        listener.onError();
    }

    private void onRefreshRequested(Nullable nullable) {
        if (!isFragmentActive()) {
            return;
        }

        listener.onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Subscription subscription = this.subscription;
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Assumes onPostCreate ran, because subscriptions and cardManager are only created there.
        subscriptions.unsubscribe();
        cardManager.release();
        super.onDestroyView();
    }

    protected void onCardReadyChanged(boolean z) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        subscriptions = new CompositeSubscription();
        cardManager = CardListModel.create(mAppContext);
        listener = new WeakCardListener<>(this);
        // The view model is scoped to this fragment, and each observer is bound to the fragment's
        // lifecycle.
        viewModel = new ViewModelProvider(this).get(CardProductViewModel.class);
        viewModel.getLoadingLiveData().observe(this, nullable -> onRefreshRequested(nullable));
        viewModel.getErrorLiveData().observe(this, s -> onErrorReported(s));
        viewModel.getProductLiveData().observe(this, result -> onCardInfoUpdated(result));
    }

    protected void showRechargeWaitingDialog() {
        new miuix.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title_waiting_recharge_result).setMessage(
                R.string.alert_msg_waiting_recharge_result).setPositiveButton(R.string.alert_button_roger, null).create().show();
    }

    protected void submitCardInfo(CardInfo cardInfo) {
        viewModel.fetchCardProduct(cardInfo);
    }

    protected void submitCurrentCard() {
        // The progress shown here is hidden by the listener on any of the three outcomes: product,
        // error or loading.
        showProgress();
        submitCardInfo(mCardInfo);
    }
}
