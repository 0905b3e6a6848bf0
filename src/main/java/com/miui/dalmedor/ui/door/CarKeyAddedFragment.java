/*
 * Shows the keys already added to a car key card and lets the user add another one. onViewCreated
 * reads the MifareCardInfo and DoorCardProduct arguments before bindViews, because binding uses
 * the card info. After account verification, key items already in the card info are shown
 * directly, and otherwise the presenter is queried. Its callbacks, showKeyItems and showError,
 * switch between the key list and the error layout. The add button follows the product config
 * item: it either launches an app for result code 5, which reloads the list on success, or opens a
 * scheme link in a new task.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductConfigItem;
import com.miui.dalmedor.entity.KeyItems;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;
import mvp.BasePresenter;
import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

/**
 * Implements AddedKeyItemView so the presenter can return key items or errors to this fragment.
 */
public class CarKeyAddedFragment extends ProgressFragment
        implements AddedKeyItemView {
    private RecyclerView keyList;

    private ImageView carImage;

    private TextView carName;

    private TextView keyName;

    private TextView keyTitle;

    private Button addKeyButton;

    private LinearLayout errorLayout;

    private TextView errorDescription;

    private Button retryButton;

    private KeyItemAdapter keyAdapter;

    private AddedKeyItemPresenterImpl presenter;

    private MifareCardInfo cardInfo;

    private DoorCardProduct cardProduct;

    /**
     * Static accessors used by the anonymous click listeners in bindViews.
     */
    static DoorCardProduct getCardProduct(CarKeyAddedFragment fragment) {
        return fragment.cardProduct;
    }

    static void hideError(CarKeyAddedFragment fragment) {
        fragment.hideErrorLayout();
    }

    static void openPackageAction(CarKeyAddedFragment fragment, String str) {
        fragment.launchPackage(str);
    }

    static void reloadKeyItems(CarKeyAddedFragment fragment) {
        fragment.queryKeyItems();
    }

    /**
     * Shows the add button, the key title and the list together, as the counterpart of
     * hideKeyList.
     */
    private void showKeyList() {
        this.addKeyButton.setVisibility(View.VISIBLE);
        this.keyList.setVisibility(View.VISIBLE);
        this.keyTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error layout together with its description and retry button.
     */
    private void showError() {
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorDescription.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
    }

    private void hideKeyList() {
        this.addKeyButton.setVisibility(View.GONE);
        this.keyList.setVisibility(View.GONE);
        this.keyTitle.setVisibility(View.GONE);
    }

    /**
     * Only the container is hidden here. The description and retry button keep the visibility that
     * showError gave them.
     */
    private void hideErrorLayout() {
        this.errorLayout.setVisibility(View.GONE);
    }

    private void bindViews(View view) {
        this.keyList = (RecyclerView) view.findViewById(R.id.car_key_added_list);
        this.carImage = (ImageView) view.findViewById(R.id.added_car_img);
        this.carName = (TextView) view.findViewById(R.id.added_car_name);
        this.keyName = (TextView) view.findViewById(R.id.added_car_key_name);
        this.keyTitle = (TextView) view.findViewById(R.id.added_car_key_title);
        this.addKeyButton = (Button) view.findViewById(R.id.btn_add_car_key);
        this.errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        TextView errorDesc = (TextView) view.findViewById(R.id.error_description);
        this.errorDescription = errorDesc;
        // The error and retry texts are set once during binding, whatever error comes later.
        errorDesc.setText(getResources().getString(R.string.nextpay_door_card_network_error));
        Button button = (Button) view.findViewById(R.id.button_retry);
        this.retryButton = button;
        button.setText(getResources().getString(R.string.nextpay_door_card_refresh));
        // The adapter and layout manager are attached before the card info check, so the list has
        // an adapter even when no card info was passed.
        this.keyAdapter = new KeyItemAdapter(this.mActivity);
        this.keyList.setAdapter(this.keyAdapter);
        this.keyList.setLayoutManager(new LinearLayoutManager(this.mActivity));
        // Without card info, the image and names are never filled and neither button gets a click
        // listener.
        if (this.cardInfo == null) {
            return;
        }
        // The card art URL is wrapped in SanitizedUrl before Glide loads it. Glide is given the
        // application context rather than the activity.
        Glide.with(this.mAppContext).load(SanitizedUrl.create(this.cardInfo.mCardArt)).into(this.carImage);
        this.carName.setText(this.cardInfo.mCardName);
        this.keyName.setText(this.cardInfo.getProductName());
        this.addKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each level of the product config is checked for null. A missing level makes the
                // click do nothing.
                if (CarKeyAddedFragment.getCardProduct(CarKeyAddedFragment.this) == null) {
                    return;
                }
                if (CarKeyAddedFragment.getCardProduct(CarKeyAddedFragment.this).getProductConfig() == null) {
                    return;
                }
                if (CarKeyAddedFragment.getCardProduct(CarKeyAddedFragment.this).getProductConfig().getProductConfigItem() == null) {
                    return;
                }
                DoorCardProductConfigItem configItem =
                        CarKeyAddedFragment.getCardProduct(CarKeyAddedFragment.this).getProductConfig().getProductConfigItem();
                // The config item either names an app to launch or a scheme link to open
                if (configItem.isTypeOfAction()) {
                    CarKeyAddedFragment.openPackageAction(CarKeyAddedFragment.this, configItem.getItemLinkPkgName());
                } else if (configItem.isTypeOfScheme()) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(configItem.getItemLink()));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the link is started from the
                    // application context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CarKeyAddedFragment.this.mAppContext.startActivity(intent);
                }
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the error before reloading. A new failure shows the error layout again
                // through showError.
                CarKeyAddedFragment.hideError(CarKeyAddedFragment.this);
                CarKeyAddedFragment.reloadKeyItems(CarKeyAddedFragment.this);
            }
        });
    }

    private void launchPackage(String str) {
        // Skips the launch when the fragment's activity is no longer alive.
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }
        // Request code 5 is matched in handleActivityResult to refresh the key list.
        AppUtils.launchAppForResult(this, str, 5);
    }

    /**
     * Does nothing without card info. Otherwise it shows a dialog with the loading text and asks
     * the presenter for the added keys by issuer id, product id and card id.
     */
    private void queryKeyItems() {
        if (this.cardInfo == null) {
            return;
        }
        // The loading dialog is dismissed by postHideProgress in showKeyItems or showError.
        showErrorDialog(R.string.loading);
        this.presenter.queryAddedKeyItemList(this.cardInfo.getIssuerId(), this.cardInfo.getProductId(), this.cardInfo.getCid());
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // Key items that the card info already holds are shown without a network request, and only
        // an empty list triggers a query.
        if (this.cardInfo.getKeyItems().size() > 0) {
            this.keyAdapter.setKeyItems(this.cardInfo.getKeyItems());
        } else {
            queryKeyItems();
        }
    }

    @Override
    public void showKeyItems(KeyItems keyItems) {
        // A null result is ignored, so the list and the progress dialog are left as they are.
        if (keyItems != null) {
            postHideProgress();
            this.keyAdapter.setKeyItems(keyItems.getAddedKeyItems());
            showKeyList();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);
        // The list is refreshed only when the launched app reports success.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Reloads through the presenter directly, without the loading dialog that
            // queryKeyItems shows.
            this.presenter.queryAddedKeyItemList(this.cardInfo.getIssuerId(), this.cardInfo.getProductId(), this.cardInfo.getCid());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both fields stay null when the fragment has no arguments, and bindViews then returns
            // early.
            this.cardInfo = (MifareCardInfo) arguments.getParcelable("mifare_door_card_info");
            this.cardProduct = (DoorCardProduct) arguments.getParcelable("mifare_door_card_product");
        }
        bindViews(view);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.car_key_added_fragment, viewGroup, false);
    }

    /**
     * The error code and message are not used. Any failure hides the progress, shows the generic
     * error layout and hides the key list.
     */
    @Override
    public void showError(int errorCode, String str) {
        postHideProgress();
        showError();
        hideKeyList();
    }

    @Override
    protected BasePresenter createPresenter() {
        // Keeps a typed reference to the presenter so the fragment can call queryAddedKeyItemList,
        // and returns it to the base class.
        AddedKeyItemPresenterImpl addedKeyItemPresenterImpl = new AddedKeyItemPresenterImpl();
        this.presenter = addedKeyItemPresenterImpl;
        return addedKeyItemPresenterImpl;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        // Reports the page view once the activity is created.
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "mifareAddList");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.addKeyButton, R.dimen.button_common_horizontal_margin);
        View view = getView();
        // Reads the margins from dimension resources, so they follow the current configuration
        // when this method is called again.
        ViewUtils.setMarginHorizontal(view.findViewById(R.id.add_car_key_rl), R.dimen.common_margin_horizontal);
        ViewUtils.setMarginHorizontal(view.findViewById(R.id.added_car_line), R.dimen.divider_margin_horizontal);
        ViewUtils.setMarginHorizontal(view.findViewById(R.id.added_car_key_title_layout), R.dimen.common_margin_horizontal);
        // Rebinds the rows so that each row applies its padding again.
        this.keyAdapter.notifyDataSetChanged();
    }
}
