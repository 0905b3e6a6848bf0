/*
 * Base for transit card list screens that keeps its cards in a CardListViewModel, obtained in
 * onPostCreate, and observes that model's loading state to show a no-network error. Subclasses
 * supply reloadData and refreshCardList: reloadData runs when the view is destroyed and when
 * memory is fully trimmed, and onCardListEmpty runs on resume while the model holds no cards. A
 * card returned without success from request 1 is reordered in the model. An update broadcast of
 * action type 1 for a payable card clears the stored card's mIsReadSECorrectly flag, refreshes the
 * list and processes the card's unfinished order.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.BaseCardProductFragment;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.viewmodel.CardListViewModel;

public abstract class BaseTransitCardListFragment extends BaseCardProductFragment implements ComponentCallbacks2 {

    protected RecyclerView cardList;
    protected View errorView;
    protected TextView messageView;
    protected View retryView;
    protected AlertDialogFragment alertDialog;
    protected CardListViewModel viewModel2;

    /**
     * Handles card update broadcasts through viewModel2, so it depends on onPostCreate having
     * already set the view model.
     */
    protected UpdateCardInfoReceiver cardUpdateReceiver = new UpdateCardInfoReceiver();

    /**
     * Gets the loading-state value: false shows the no-network error, and true leaves the current
     * views as they are.
     */
    private void onNetworkAvailableChanged(Boolean networkAvailable) {
        if (!networkAvailable) {
            showNoNetworkError();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 with any result other than RESULT_OK and a returned intent counts as an
        // unsuccessful return. The parcelled card is matched to the view model's own instance, and
        // that instance is the one reordered.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK && data != null) {
            final CardInfo targetCard = data.getParcelableExtra("card_info");
            if (targetCard != null) {
                Logger.info("return from issue. resultCode:" + resultCode + ", cardInfo:" + targetCard.mAid);
                final CardInfo cardInfo = viewModel2.findCard(targetCard);
                if (cardInfo != null && viewModel2 != null) viewModel2.updateCardOrder(cardInfo);
            }
        }
    }

    /**
     * A subclass returns false so that showNoNetworkError only hides progress and leaves the error
     * views untouched.
     */
    protected boolean isEmptyViewEnabled() {
        return true;
    }

    /**
     * Hook called by the update receiver with the "cloud_card_info" extra, which is null when the
     * broadcast does not carry it.
     */
    protected void onCloudCardInfoReceived(CardInfo cloudCardInfo) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The model is scoped to this fragment. onResume and the update receiver both read it, so
        // it must be set before either of them runs.
        viewModel2 = new ViewModelProvider(this).get(CardListViewModel.class);
        viewModel2.getLoadingState().observe(this, this::onNetworkAvailableChanged);
    }

    protected void showAlertDialog(String errorMessage) {
        alertDialog = new AlertDialogFragment.Builder(1)
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(errorMessage)
                .build();
        alertDialog.setNegativeButtonRes(R.string.alert_button_roger, null);
        alertDialog.show(getFragmentManager(), null);
    }

    /**
     * ErrorMessages builds the text from the state and the raw message. Retry stays hidden here,
     * unlike in the no-network case.
     */
    protected void showError(int loadingState, String errorMessage) {
        hideProgress();
        errorView.setVisibility(View.VISIBLE);
        messageView.setText(ErrorMessages.getErrorMessage(mAppContext, loadingState, errorMessage));
        retryView.setVisibility(View.GONE);
    }

    protected void showNoNetworkError() {
        hideProgress();
        if (isEmptyViewEnabled()) {
            errorView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.no_network_error);
            retryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_other_cards) {
            // Stores a flag saying the other-devices page was viewed, then opens that page.
            PreferenceUtils.putBoolean(mAppContext, "key_has_view_other_phone_transit_cards", true);
            NextPayNavigator.openHybrid(
                    this,
                    NetworkUtils.getWebUrl("views/refundCard/index.html"),
                    getString(R.string.card_detail_cards_from_other_equipment));
            return true;
        }  else if (itemId == R.id.common_problem) {
            NextPayNavigator.openHybrid(this, NetworkUtils.getCommonProblemUrl(), null);
            return true;
        }
        // Any item not handled above goes to the base class.
        return super.onHomeItemSelected(item);
    }

    protected abstract void reloadData();

    @Override
    public void onTrimMemory(int level) {
        Logger.info("BaseTransitCardListFragment onTrimMemory:" + level);
        // Only TRIM_MEMORY_COMPLETE triggers a reload; every other level is only logged.
        if (level == TRIM_MEMORY_COMPLETE) {
            reloadData();
        }
    }

    protected abstract void refreshCardList();

    /**
     * Runs on resume while the view model holds no cards; a subclass that loads its own list loads
     * it here.
     */
    protected void onCardListEmpty() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewModel2.getCardList().isEmpty()) {
            onCardListEmpty();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reloads after the base teardown each time the view is destroyed.
        reloadData();
    }

    private class UpdateCardInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored. The extras must exist and contain "card_info" before
            // anything else is read.
            if (TextUtils.equals("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO", intent.getAction())) {
                final Bundle data = intent.getExtras();
                if (data == null) {
                    return;
                }

                if (!data.containsKey("card_info")) {
                    return;
                }

                final CardInfo updateCardInfo = data.getParcelable("card_info");
                final int nextPayStatus = data.getInt("action_type");

                // Only action type 1 with a PayableCardInfo is handled. For example, a plain
                // CardInfo, or a missing "action_type" (which reads as 0), does nothing.
                if (nextPayStatus == 1 && updateCardInfo instanceof PayableCardInfo) {

                    // A card the view model does not hold is ignored.
                    final CardInfo card = viewModel2.findCard(updateCardInfo);
                    if (card == null) {
                        return;
                    }

                    final CardInfo cloudCardInfo = data.getParcelable("cloud_card_info");
                    onCloudCardInfoReceived(cloudCardInfo);
                    // The flag is cleared on the stored card before the refresh so the list shows
                    // it. The unfinished order is then processed for the broadcast's card with the
                    // flag true.
                    card.mIsReadSECorrectly = false;
                    refreshCardList();
                    viewModel2.processUnfinishedOrder((PayableCardInfo) updateCardInfo, true);
                }
            }
        }

    }

}
