/*
 * Shows one BLE car key's details and lets the user rename it, delete it, or open a help page. The
 * card arrives as a parcelable argument that onPostCreate reads. onPostCreate also ties the
 * activity-scoped delete view model to an observer. onViewCreated then fills the header and name
 * rows from the card and wires the three click handlers. A rename comes back through
 * onActivityResult and sets cardUpdated, which onAccountBound (also reached by back) turns into
 * RESULT_OK before finishing. Deletion either runs in-app through the view model or hands off to
 * the key's own app.
 */
package carkey.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.traditionalcarkey.CarKeyRenameActivity;
import com.miui.dalmedor.ui.widget.CarKeyCardDetailItemView;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.viewmodel.DeleteCardViewModel;
import tracking.OneTrackHelper;

public class CarKeyDetailFragment extends ProgressFragment {
    /**
     * Set from the "card_info" argument in onPostCreate; the view setup, rename and delete
     * handlers all read it.
     */
    private BLECarKeyInfo cardInfo;
    private CarKeyCardDetailItemView headItemView;
    private SingleLineItemView nameItemView;
    /**
     * True once a rename has come back; makes onAccountBound report RESULT_OK on exit.
     */
    private boolean cardUpdated = false;
    private DeleteCardViewModel viewModel;

    private void onRenameClick(View v) {
        Intent intent = new Intent(mActivity, CarKeyRenameActivity.class);
        intent.putExtra("card_info", cardInfo);
        // Request code 1 is what onActivityResult checks to recognise the rename result.
        startForResult(intent, 1);
    }

    private void onDeleteClick(View v) {
        deleteCard();
    }

    private void onProblemClick(View v) {
        NextPayNavigator.openHybrid(this, "https://help.example/?app=com.mipay.wallet#/e/EWALLET_FAQ_CARKEYS", getString(R.string.car_key_detail_common_questions));
    }

    private void deleteCard() {
        // When offline only a toast is shown: no tracking event is sent and no deletion is tried.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            Toast.makeText(mAppContext, R.string.network_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyManagement").putParam("tsm_clickId", "deleteCard");
        // Without the key's own app or its delete link, the key is deleted in-app. The deleting
        // dialog stays up until the observer set in onPostCreate dismisses it on the view model's
        // result, and tsm_appStatus true marks this branch.
        if (!AppUtils.isPackageInstalled(mActivity, cardInfo.getPackageName()) || TextUtils.isEmpty(cardInfo.getAppDeleteLink())) {
            eventParams.putParam("tsm_appStatus", Boolean.valueOf(true));
            showErrorDialog(R.string.ble_car_key_deleting);
            this.viewModel.deleteCard(this.cardInfo);
        } else {
            Uri parse = Uri.parse(cardInfo.getAppDeleteLink());
            Intent intent = new Intent(Intent.ACTION_VIEW, parse);
            // Restricting the intent to the key app's package keeps the link from resolving to
            // another handler.
            intent.setPackage(cardInfo.getPackageName());
            if (cardInfo.isEnableNewTask()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            eventParams.putParam("tsm_appStatus", Boolean.valueOf(false));
            startActivity(intent);
        }
        // Runs for both branches, after the status parameter has been set.
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            cardUpdated = true;
            // Only the name is taken from the returned card; the rest of cardInfo is kept.
            CardInfo newCardInfo = data.getParcelableExtra("card_info");
            cardInfo.mCardName = newCardInfo.mCardName;
            nameItemView.setValue(cardInfo.mCardName);
            headItemView.setSubtitle(cardInfo.mCardName);
        }
    }

    @Override
    public void onAccountBound() {
        if (cardUpdated) {
            // Success is reported only after a rename; otherwise no result code is set here before
            // finishing.
            setResultCode(android.app.Activity.RESULT_OK);
        }
        finishActivity();
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            String title = getString(R.string.car_key_ui_info_title, cardInfo.getProductName());
            actionBar.setTitle(title);
        }
    
        setActionBarTitle(R.string.nextpay_more_settings_title);
    
        headItemView = view.findViewById(R.id.head_item);
        headItemView.setLogo(cardInfo.getCarKeyFace());
        headItemView.setTitle(getString(R.string.car_key_ui_info_title, cardInfo.getProductName()));
        // Header subtitle shows the user's card name; onActivityResult refreshes it along with the
        // name row.
        headItemView.setSubtitle(cardInfo.mCardName);
    
        nameItemView = view.findViewById(R.id.setting_name);
        nameItemView.setValue(cardInfo.getCardName());
        nameItemView.setItemClickListener(v -> onRenameClick(v));
    
        SingleLineItemView deleteItem = view.findViewById(R.id.delete_card_btn);
        deleteItem.setItemClickListener(v -> onDeleteClick(v));
        SingleLineItemView problemItem = view.findViewById(R.id.problem_btn);
        problemItem.setItemClickListener(v -> onProblemClick(v));
    }

    @Override
    public boolean onBackPressed() {
        // Back takes the same exit as onAccountBound, so a rename is still reported; returning
        // true consumes the press.
        onAccountBound();
        return true;
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            cardInfo = (BLECarKeyInfo) arguments.getParcelable("card_info");
        }

        // The model is scoped to the activity and observed with the activity as lifecycle owner,
        // so it lives as long as the activity rather than this fragment.
        viewModel = new ViewModelProvider(mActivity).get(DeleteCardViewModel.class);
        viewModel.getDeleteResult().observe(mActivity, new Observer<ServiceResult>() {
            @Override
            public void onChanged(ServiceResult result) {
                // Closes the dialog opened in deleteCard before either outcome is shown.
                mAlertDialog.dismiss();
                if (result.isSuccess()) {
                    Toast.makeText(mAppContext, getString(R.string.ble_car_key_deleted), Toast.LENGTH_SHORT).show();
                    setResultCode(android.app.Activity.RESULT_OK);
                    finishActivity();
                } else {
                    // On failure the screen stays open; ErrorMessages turns the result code and
                    // message into the toast text.
                    Toast.makeText(mAppContext, ErrorMessages.getMessage(mAppContext, result.code, result.message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public android.view.View createContentView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // attachToRoot false leaves attaching the returned view to the caller.
        return inflater.inflate(R.layout.ble_car_key_detail_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
    }
}
