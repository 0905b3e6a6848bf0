/*
 * Shows the detail items for one car key card inside a parent detail fragment and wires each item
 * to an action of the base class. initView inflates the layout into the ViewStub, finds the items,
 * attaches click handlers and subscribes to a CarKeyViewModel shared through the host. It must run
 * before onCardBound, which reads the fields it sets. onCardBound sets each item's visibility and
 * enabled state from ownership, sharing support, card activity and the busy flag. The passive
 * entry checkbox is then driven by that view model, and onReceiveIntent updates the card from key
 * status and shared key broadcasts.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;

import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.Product;
import com.miui.dalmedor.ui.CarKeyDetailBase;
import com.miui.dalmedor.ui.widget.CarKeyCardDetailItemView;
import com.miui.dalmedor.ui.widget.CheckBoxItemView;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.viewmodel.CarKeyViewModel;

public class CarKeyDetailWithoutRkeFragment extends CarKeyDetailBase {
    private View firstGroupLayout;

    private SingleLineItemView shareItem, keyDetailItem, settingUaItem, deleteItem, setNameItem;

    private CarKeyCardDetailItemView headItem;

    private CheckBoxItemView passiveEntryCheckBox;

    private CarKeyViewModel viewModel4;

    public CarKeyDetailWithoutRkeFragment(ViewStub itemContainer, CarKeyDetailFragment parent) {
        super(itemContainer, parent);
    }

    /**
     * Resets the checkbox to unchecked and disabled until the view model publishes a state Bundle,
     * which updatePassiveEntryState uses to re-enable it. The listener captures this card, so each
     * rebind replaces it with one for the new card.
     */
    private void bindPassiveEntry(CardInfo card) {
        passiveEntryCheckBox.setTitle(R.string.car_key_detail_passive_entry_title);
        passiveEntryCheckBox.setChecked(false);
        passiveEntryCheckBox.setCheckBoxViewEnabled(false);
        passiveEntryCheckBox.setOnPerformCheckedChangeListener((b, isOn) -> onPassiveEntryToggled(card, b, isOn));
        viewModel4.loadCardState(card.getCardId());
    }

    private void onShareClicked(View v) {
        shareCard();
    }

    private void onKeyDetailClicked(View v) {
        openSharedKeyDetail();
    }

    private void onDeleteClicked(View v) {
        showDeleteDialog();
    }

    private void onSettingUaClicked(View v) {
        openAuthSettings();
    }

    private void onSetNameClicked(View v) {
        openRename();
    }

    /**
     * Disables the checkbox before sending the change, so no second toggle can be made until the
     * view model's next state Bundle re-enables it.
     */
    private void onPassiveEntryToggled(CardInfo card, CompoundButton button, boolean isChecked) {
        passiveEntryCheckBox.setCheckBoxViewEnabled(false);
        viewModel4.setPassiveEntry(card, isChecked);
    }

    /**
     * Observer of the view model state: missing keys read as false, so an empty Bundle hides the
     * row. When hidden, the checkbox keeps the disabled state left by bindPassiveEntry or a
     * toggle.
     */
    private void updatePassiveEntryState(Bundle data) {
        boolean visible = data.getBoolean("visible", false);
        if (visible) {
            passiveEntryCheckBox.setVisibility(View.VISIBLE);

            boolean enabled = data.getBoolean("enable", false);
            passiveEntryCheckBox.setChecked(enabled);
            passiveEntryCheckBox.setSummary(enabled ? R.string.car_key_detail_passive_entry_open_subtitle
                    : R.string.car_key_detail_passive_entry_close_subtitle);

            passiveEntryCheckBox.setCheckBoxViewEnabled(true);
        } else {
            passiveEntryCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
    }

    /**
     * Does nothing on resume and does not call the base implementation.
     */
    @Override
    public void onResume() {

    }

    @Override
    protected void refreshUi() {
        headItem.setSubtitle(getCardName());
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        // Only the key status and shared key actions are handled; any other action is ignored.
        String action = intent.getAction();
        CarKeyCardInfo cardInfo = getCardInfo();
        if (TextUtils.equals(action, "com.miui.dalmedor.action.NotifyKeyStatus")) {
            String carKeyId = intent.getStringExtra("carKeyId");
            // A status notice for another key ID is ignored. A matching ICCOA card gets status 3
            // and any other card gets status 1. The share item is then enabled without the busy
            // check that onCardBound applies.
            if (!TextUtils.equals(carKeyId, cardInfo.getCardId())) {
                return;
            }
            if (cardInfo.isICCOACarKeyCard()) {
                cardInfo.setStatus(3);
            } else {
                cardInfo.setStatus(1);
            }
            shareItem.setViewEnabled(true);
        } else if (TextUtils.equals(action, "com.miui.dalmedor.action.UPDATE_SHARED_KEY")) {
            String vehicleBrandId = intent.getStringExtra("vehicleBrandId");
            // The shared key update is matched by vehicle brand, not by card ID.
            if (!TextUtils.equals(vehicleBrandId, cardInfo.getVehicleBrandId())) {
                return;
            }
            // A missing UWB extra counts as false. The product is updated only when present, but
            // the view model is told the new state either way.
            boolean isUWB = intent.getBooleanExtra("UWB", false);
            Product product = cardInfo.getProduct();
            if (product != null) {
                product.setUWBSupported(isUWB);
            }
            viewModel4.applyCardState(isUWB, cardInfo);
        }
    }

    @Override
    protected void onCardBound(CardInfo cardInfo) {
        // isIdle gates the share and UA setting items, so neither is enabled while the status
        // holder reports busy.
        boolean isBusy = getStatusHolder().isBusy();
        boolean isIdle = !isBusy;

        headItem.setSubtitle(getCardName());
        Product product = getProduct();
        headItem.setTitle(getHost().getString(R.string.car_key_ui_info_title, product.getProductName()));
        headItem.setLogo(product.getCardArt());

        // An owner never sees the key detail item. The share item is shown only to an owner who
        // can share, and enabled only when the card is also active and idle.
        keyDetailItem.setVisibility(isOwner() ? View.GONE : View.VISIBLE);

        shareItem.setVisibility(isOwner() && canShare() ? View.VISIBLE : View.GONE);
        shareItem.setViewEnabled(isOwner() && isCardActive() && isIdle);

        deleteItem.setVisibility(View.VISIBLE);
        settingUaItem.setVisibility(isUaSupported() ? View.VISIBLE : View.GONE);
        settingUaItem.setViewEnabled(isEvreZaActive() && isIdle);

        setNameItem.setVisibility(canModifyName() ? View.VISIBLE : View.GONE);
        bindPassiveEntry(cardInfo);

        populateMenu();
    }

    @Override
    public void initView(ViewStub itemContainer) {
        // The layout must be set before inflate. A ViewStub can be inflated only once, so a second
        // initView call on the same stub would fail.
        itemContainer.setLayoutResource(R.layout.car_key_detail_without_rke);
        View view = itemContainer.inflate();
        firstGroupLayout = view.findViewById(R.id.first_group_layout);
        shareItem = firstGroupLayout.findViewById(R.id.share_item);
        keyDetailItem = firstGroupLayout.findViewById(R.id.key_detail_item);
        settingUaItem = firstGroupLayout.findViewById(R.id.setting_ua_item);
        deleteItem = firstGroupLayout.findViewById(R.id.delete_item);
        setNameItem = firstGroupLayout.findViewById(R.id.set_name_item);

        shareItem.setItemClickListener(this::onShareClicked);
        keyDetailItem.setItemClickListener(this::onKeyDetailClicked);
        deleteItem.setItemClickListener(this::onDeleteClicked);
        settingUaItem.setItemClickListener(this::onSettingUaClicked);
        setNameItem.setItemClickListener(this::onSetNameClicked);
        headItem = view.findViewById(R.id.head_item);
        // menuContainer belongs to the base class and is filled by populateMenu at the end of
        // onCardBound.
        menuContainer = view.findViewById(R.id.other_function_list);

        passiveEntryCheckBox = view.findViewById(R.id.passive_entry_layout);

        // Scoped to the host, so this instance is shared with anything else on that host asking
        // for CarKeyViewModel.
        viewModel4 = new ViewModelProvider(getHost()).get(CarKeyViewModel.class);
        viewModel4.getState().observe(getHost(), this::updatePassiveEntryState);

        observeViewModel();
    }
}
