/*
 * Shows the detail screen for one proprietary car key card: its art, name, rename, delete, a help
 * page, a child-key row and a list of links taken from the product configuration. onPostCreate
 * reads the card from the fragment arguments and subscribes to the activity-scoped
 * DoorCardProductViewModel. onViewCreated binds the views and requests the product by id, and each
 * product the view model delivers rebuilds the link list and the child-key row. The rename screen
 * reports back with request code 1 and the key list with request code 0; leaving reports RESULT_OK
 * after a rename or a successful operation.
 */
package app.carkey.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductConfigItem;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.door.KeyItemListActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.traditionalcarkey.CarKeyRenameActivity;
import com.miui.dalmedor.ui.widget.CarKeyCardDetailItemView;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.DoorCardProductViewModel;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class CarKeyDetailFragment extends ProgressFragment {


    /**
     * Card shown by this screen, read from the "card_info" argument in onPostCreate; most handlers
     * dereference it without a null check.
     */
    private ProprietaryCarKeyCardInfo cardInfo;
    private CarKeyCardDetailItemView headItemView;
    private SingleLineItemView settingNameView;
    private View firstGroupLayout;

    private DoorCardProductViewModel viewModel;

    /**
     * Set only after a successful rename, so that leaving the screen reports RESULT_OK to the
     * caller.
     */
    private boolean cardModified = false;
    private LinearLayout otherItemsLayout;
    private SingleLineItemView childKeyItemView;

    /**
     * A null product hides the extra items; a product with a null config leaves the layout as it
     * was. Otherwise the layout is rebuilt from the detail items followed by the more items,
     * skipping null entries: two detail items plus one null more item give two rows and a visible
     * layout. The child-key row is refreshed in every case.
     */
    private void refreshDetailItems(DoorCardProduct doorCardProduct) {
        if (doorCardProduct == null) {
            otherItemsLayout.setVisibility(View.GONE);
        } else if (doorCardProduct.getProductConfig() == null) {
            // do nothing
        } else {
            // Cleared first so that a second delivery of the product replaces the rows instead of
            // appending duplicates.
            otherItemsLayout.removeAllViews();
            if (!CollectionUtils.isListEmpty(doorCardProduct.getProductConfig().getDetailItemList())) {
                List<DoorCardProductConfigItem> list = doorCardProduct.getProductConfig().getDetailItemList();
                for (int i = 0; i < list.size(); i++) {
                    DoorCardProductConfigItem item = list.get(i);
                    if (item != null) {
                        otherItemsLayout.addView(createDetailItemView(item));
                    }
                }
            }
            if (!CollectionUtils.isListEmpty(doorCardProduct.getProductConfig().getMoreItemList())) {
                List<DoorCardProductConfigItem> list = doorCardProduct.getProductConfig().getMoreItemList();
                for (int i = 0; i < list.size(); i++) {
                    DoorCardProductConfigItem item = list.get(i);
                    if (item != null) {
                        otherItemsLayout.addView(createDetailItemView(item));
                    }
                }
            }
            // Both lists may be empty or hold only nulls, so visibility is decided from the rows
            // actually added.
            if (otherItemsLayout.getChildCount() > 0) {
                otherItemsLayout.setVisibility(View.VISIBLE);
            } else {
                otherItemsLayout.setVisibility(View.GONE);
            }
        }
        updateChildKeyItem(doorCardProduct);
    }

    private void showDeleteDialog() {
        // Not cancelable, so only the confirm or cancel button closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.car_key_detail_delete)
                .setMessage(R.string.car_key_detail_delete_dialog_content)
                .setPositiveButton(R.string.confirm, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onDeleteCancelled(dialog, which))
                .setCancelable(false)
                .create()
                .show();
    }

    private SingleLineItemView createDetailItemView(DoorCardProductConfigItem item) {
        // Inflated with no parent and not attached, so the row joins the screen only through the
        // caller's addView.
        SingleLineItemView view = (SingleLineItemView) LayoutInflater.from(mActivity)
                .inflate(R.layout.traditional_car_key_detail_item, null, false);
        view.setKey(item.getItemName());
        view.setItemClickListener((v) -> onDetailItemClick(item, v));
        return view;
    }

    /**
     * Shows the deleting message and hands the current card to the view model.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        showErrorDialog(R.string.deleting);
        viewModel.loadProduct(cardInfo);
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dispatches on the item type, and the first check that matches wins; an item matching none of
     * the four types does nothing when clicked.
     */
    private void onDetailItemClick(DoorCardProductConfigItem productConfigItem, View view) {
        if (productConfigItem == null) {
            return;
        }
        if (productConfigItem.isTypeOfAction()) {
            AppUtils.launchApp(mAppContext, productConfigItem.getItemLinkPkgName());
        } else if (productConfigItem.isTypeOfWeb()) {
            NextPayNavigator.openHybrid(this, productConfigItem.getItemLink(), cardInfo.mProductName);
        } else if (productConfigItem.isTypeOfScheme()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(productConfigItem.getItemLink())));
        } else if (productConfigItem.isTypeOfPhone()) {
            PhoneNumberUtils2.dialNumber(mAppContext, productConfigItem.getItemContent());
        }
    }


    private void onProductLoaded(DoorCardProduct doorCardProduct) {
        refreshDetailItems(doorCardProduct);
    }

    /**
     * Hides the progress indicator first. On success the screen closes with RESULT_OK; on failure
     * it stays open and shows a toast with the message mapped from the result's code and message.
     */
    private void onOperationResult(ServiceResult result) {
        postHideProgress();
        if (result.isSuccess()) {
            setResultCode(Activity.RESULT_OK);
            finishActivity();
        } else {
            ViewUtils.showToast(mActivity, ErrorMessages.getErrorMessage(mActivity, result.code, result.message));
        }
    }

    private void onRenameClick(View view) {
        Intent intent = new Intent(mActivity, CarKeyRenameActivity.class);
        // The rename screen returns the edited card under this same key, which onActivityResult
        // reads back.
        intent.putExtra("card_info", cardInfo);
        // request code 1: rename
        startForResult(intent, 1);
    }

    private void onDeleteCardClick(View view) {
        showDeleteDialog();
    }

    private void onProblemClick(View view) {
        NextPayNavigator.openHybrid(this,
                "https://help.wallet.example/?app=com.example.wallet#/e/EWALLET_FAQ_CARKEYS",
                getString(R.string.car_key_detail_common_questions));
    }

    /**
     * Receives the product captured when the child-key row was last bound, which may be null.
     */
    private void onChildKeyClick(DoorCardProduct doorCardProduct, View view) {
        onCardProductClick(doorCardProduct);
    }

    private void launchProductApp(String appPkgName) {
        // Skipped when the fragment's activity is no longer alive, so no launch is attempted from
        // a closing screen.
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }
        // Uses request code 0, the same code as the key list, so an OK result from the launched
        // app also closes this screen.
        AppUtils.launchAppForResult(this, appPkgName, 0);
    }

    /**
     * With no keys (a null or empty list) the product's own app is launched, but only if a product
     * is known. Otherwise the key list opens with the card and the product, and the product may be
     * null there.
     */
    private void onCardProductClick(DoorCardProduct doorCardProduct) {
        if (cardInfo.getKeyItems() == null || cardInfo.getKeyItems().size() <= 0) {
            if (doorCardProduct == null) {
                return;
            }
            launchProductApp(doorCardProduct.getAppPkgName());
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("mifare_door_card_info", cardInfo);
            bundle.putParcelable("mifare_door_card_product", doorCardProduct);
            intent.putExtras(bundle);
            intent.setClass(mAppContext, KeyItemListActivity.class);
            // request code 0: key item list
            startForResult(intent, 0);
        }
    }

    /**
     * The row is shown only for cards that support child keys. No keys show the add prompt; one
     * key shows its title, or an empty value if it has none; three keys show the count string
     * formatted with 3.
     */
    private void updateChildKeyItem(DoorCardProduct doorCardProduct) {
        if (cardInfo.isSupportChildKey()) {
            childKeyItemView.setVisibility(View.VISIBLE);
            if (cardInfo.getKeyItems() == null || cardInfo.getKeyItems().size() <= 0) {
                childKeyItemView.setKey(mAppContext.getResources().getString(R.string.please_add_car_key));
            } else {
                childKeyItemView.setKey(mAppContext.getResources().getString(R.string.added_car_key));
                if (cardInfo.getKeyItems().size() == 1) {
                    String keyTitle = cardInfo.getKeyItems().get(0).getKeyTitle();
                    childKeyItemView.setValue(keyTitle == null ? "" : keyTitle);
                } else {
                    childKeyItemView.setValue(mAppContext.getResources().getString(R.string.car_key_count, cardInfo.getKeyItems().size()));
                }
            }
            // Rebound on every refresh so that a click uses the most recently loaded product.
            childKeyItemView.setItemClickListener((v) -> onChildKeyClick(doorCardProduct, v));
        } else {
            childKeyItemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the card name is copied back from the edited card; both the settings row and the
        // header subtitle are updated to match.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            cardModified = true;
            CardInfo modifiedCardInfo = data.getParcelableExtra("card_info");
            cardInfo.mCardName = modifiedCardInfo.mCardName;
            settingNameView.setValue(modifiedCardInfo.mCardName);
            headItemView.setSubtitle(cardInfo.mCardName);
        } else if (requestCode == 0) {
            // Any other result code from the key list or the launched app leaves this screen open.
            if (resultCode == Activity.RESULT_OK) {
                setResultCode(Activity.RESULT_OK);
                finishActivity();
            }
        }
    }

    @Override
    public void onAccountBound() {
        // The screen always finishes here, and RESULT_OK is set only when the name was changed.
        if (cardModified) {
            setResultCode(Activity.RESULT_OK);
        }
        finishActivity();
    }

    /**
     * Dereferences cardInfo and viewModel, which are assigned in onPostCreate, so that method must
     * have run first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(cardInfo.mProductName);
        }
        // Set after the product name, so this title replaces it in the action bar.
        setActionBarTitle(R.string.nextpay_more_settings_title);

        headItemView = (CarKeyCardDetailItemView) view.findViewById(R.id.head_item);
        headItemView.setLogo(cardInfo.mCardArt);
        headItemView.setTitle(cardInfo.getProductName());
        headItemView.setSubtitle(cardInfo.mCardName);

        firstGroupLayout = view.findViewById(R.id.first_group_layout);

        settingNameView = (SingleLineItemView) view.findViewById(R.id.setting_name);
        settingNameView.setValue(cardInfo.mCardName);
        settingNameView.setOnClickListener((v) -> onRenameClick(v));

        view.findViewById(R.id.delete_card_btn).setOnClickListener((v) -> onDeleteCardClick(v));

        view.findViewById(R.id.problem_btn).setOnClickListener((v) -> onProblemClick(v));

        otherItemsLayout = (LinearLayout) view.findViewById(R.id.other_items);

        childKeyItemView = (SingleLineItemView) view.findViewById(R.id.item_child_key_layout);

        // The product arrives through the observer registered in onPostCreate, which calls
        // refreshDetailItems.
        viewModel.loadProductInfo(cardInfo.mProductId);
    }

    /**
     * Routes back presses through onAccountBound so a rename is still reported, and returns true
     * to consume the press.
     */
    @Override
    public boolean onBackPressed() {
        onAccountBound();
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cardInfo = bundle.getParcelable("card_info");
        }
        viewModel = new ViewModelProvider(mActivity).get(DoorCardProductViewModel.class);
        // Observers use the activity as lifecycle owner, so they stay registered for the
        // activity's lifetime, not the fragment view's.
        viewModel.getProduct().observe(mActivity,
                (doorCardProduct) -> onProductLoaded(doorCardProduct));
        viewModel.getState().observe(mActivity,
                (result) -> onOperationResult(result));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.traditional_car_key_detail_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }
}
