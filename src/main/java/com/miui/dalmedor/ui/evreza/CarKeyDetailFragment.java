/*
 * Shows one car key card's details, starting either from a card passed in the arguments or from a
 * digital key id that the view model fetches. onViewCreated checks the arguments and sends the
 * card (postCard) or the id (requestCard) into a CardDetailViewModel. Both paths come back through
 * the same observer to onDataResult, which on success binds the card to a
 * CarKeyDetailWithoutRkeFragment built on the inflated view. That detail view then receives the
 * broadcasts, activity results, back presses and layout changes this fragment forwards to it.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.CarKeyDetailBase;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.vm.BaseViewModel;
import com.miui.dalmedor.vm.CardDetailViewModel;

public class CarKeyDetailFragment extends BaseCardFragment {

    /**
     * Created only when a loaded card with a product arrives, and null until then.
     */
    private CarKeyDetailBase detailView;
    private CardDetailViewModel viewModel;

    /**
     * Forwards each received intent to the detail view; intents that arrive before a card is bound
     * are dropped.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailView != null) {
                detailView.onReceiveIntent(intent);
            }
        }
    };

    /**
     * Tells the user the card data is invalid and closes the hosting activity; used for missing
     * arguments and for cards without a product.
     */
    private void showInvalidData() {
        ViewUtils.showToastFromResource(getContext(), R.string.car_key_detail_data_invalid);
        finishActivity();
    }

    /**
     * A card without a product counts as invalid. Digital and ICCOA cards keep the product on
     * their own subclass, so the type flag picks the cast, and any other card type returns false.
     */
    private boolean hasProduct(CardInfo cardInfo) {
        if (cardInfo.isDigitalCarKeyCard()) {
            return ((CarKeyCardInfo) cardInfo).getProduct() != null;
        } else if (cardInfo.isICCOACarKeyCard()) {
            return ((ICCOACarKeyCardInfo) cardInfo).getProduct() != null;
        }
        return false;
    }

    /**
     * The argument keys set here and in newInstanceByEvreZaId are the ones
     * onViewCreated reads.
     */
    public static CarKeyDetailFragment newInstance(CardInfo cardInfo) {
        CarKeyDetailFragment fragment = new CarKeyDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("card_info", cardInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment from a key id only, so onViewCreated asks the view model to fetch the
     * card.
     */
    public static CarKeyDetailFragment newInstanceByEvreZaId(String evreZaId) {
        CarKeyDetailFragment fragment = new CarKeyDetailFragment();
        Bundle args = new Bundle();
        args.putString("extra_digital_key_id", evreZaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a fixed toast; the message passed in is not displayed.
     */
    private void showRequestError(String errorMessage) {
        ViewUtils.showToastFromResource(getContext(), R.string.car_key_detail_request_data_failed);
    }

    /**
     * Dispatches view-model load states: 1 shows progress, 2 carries a loaded card, and -1 is a
     * failure; other codes are ignored. A loaded card without a product is treated as invalid data
     * and closes the page.
     */
    private void onDataResult(View view, BaseViewModel.LoadState result) {
        switch (result.getCode()) {
            case 1:
                showProgress();
                break;
            case 2:
                hideProgress();
                CarKeyCardInfo data = (CarKeyCardInfo) result.getData();
                if (hasProduct(data)) {
                    // mCardInfo is set before the tracking code below reads the product name
                    // from it.
                    mCardInfo = data;
                    // The root view is handed over as a ViewStub for the detail view to build on.
                    detailView = new CarKeyDetailWithoutRkeFragment((ViewStub) view, this);
                    detailView.bindCard(data);
                    // Tracking event with the screen name and the car brand taken from the card's
                    // product.
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams.putParam("tsm_screenName", "tsm_carKeyManagement");
                    if (data.isDigitalCarKeyCard()) {
                        eventParams.putParam("tsm_carBrandName", ((CarKeyCardInfo) mCardInfo).getProduct().getProductName());
                    } else if (data.isICCOACarKeyCard()) {
                        eventParams.putParam("tsm_carBrandName", ((ICCOACarKeyCardInfo) mCardInfo).getProduct().getProductName());
                    }
                    OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
                } else {
                    showInvalidData();
                }
                break;
            case -1:
                hideProgress();
                showRequestError(result.getMessage());
                break;
            default:
                break;
        }
    }

    protected void initTitle() {
        setActionBarTitle(R.string.nextpay_more_settings_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 returning RESULT_OK continues the delete action; every other result goes
        // to the detail view.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            detailView.onDeleteClick();
        } else {
            detailView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        return this.handleBackPressed();
    }

    /**
     * Missing arguments, or arguments with neither a card nor an id, close the page. A passed card
     * must have a product before it is posted; without a card the id is requested. The observer is
     * tied to the view lifecycle, so results stop once the view is destroyed.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle();
        Bundle args = this.getArguments();
        if (args != null) {
            CarKeyCardInfo cardInfo = args.getParcelable("card_info");
            String evreZaId = args.getString("extra_digital_key_id");
            if (cardInfo == null && TextUtils.isEmpty(evreZaId)) {
                showInvalidData();
                return;
            }
            viewModel = new ViewModelProvider(this,
                    ViewModelProvider.AndroidViewModelFactory.getInstance((Application) view.getContext().getApplicationContext()))
                    .get(CardDetailViewModel.class);
            viewModel.getCardData().observe(getViewLifecycleOwner(), loadState -> {
                onDataResult(view, loadState);
            });
            if (cardInfo != null) {
                if (hasProduct(cardInfo)) {
                    // Posting the given card runs it through onDataResult like a fetched one, so
                    // both paths bind the detail view the same way.
                    viewModel.postCard(cardInfo);
                    mCardInfo = cardInfo;
                } else {
                    showInvalidData();
                }
            } else {
                viewModel.requestCard(evreZaId);
            }
        } else {
            showInvalidData();
        }
    }

    /**
     * A rename in the detail view sets RESULT_OK before the base class handles the back press.
     */
    public boolean handleBackPressed() {
        if (detailView != null && detailView.renamed) {
            this.setResultCode(Activity.RESULT_OK);
        }
        return super.onBackPressed();
    }

    /**
     * Registers for key-status and shared-key update broadcasts through the local broadcast
     * manager; onDestroyView unregisters, so the receiver is active only between these two calls.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.miui.dalmedor.action.NotifyKeyStatus");
        filter.addAction("com.miui.dalmedor.action.UPDATE_SHARED_KEY");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(updateReceiver
                , filter);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_detail, container, false);
    }

    protected boolean shouldShowBottomBar() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (detailView != null) {
            detailView.onResume();
        }
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onScreenLayoutChanged() {
        // Forwards layout changes so the detail view redraws its background.
        super.onScreenLayoutChanged();
        if (detailView != null) {
            detailView.refreshBackground();
        }
    }

}
