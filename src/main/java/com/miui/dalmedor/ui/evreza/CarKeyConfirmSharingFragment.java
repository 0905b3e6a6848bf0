/*
 * Confirms acceptance of a car key shared through an invite URI taken from the launching intent's
 * data. onPostCreate reads that URI, creates the two view models and observes the invite,
 * access-control and extra-data results. onViewCreated binds the views and observes key lookups.
 * It then checks that a required package is installed at a minimum version before
 * loadSharingContent starts the invite. A successful invite fills productInfo and keyData and
 * triggers an access-control request, and only a passing check reveals the confirm content with
 * the card art. Pressing confirm leads to the PIN, add-sharing or lock-settings screens, and an OK
 * result from them finishes the activity.
 */
package com.miui.dalmedor.ui.evreza;

import carkey.ErrorCodes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.ccc.api.EvreZaData;
import com.miui.tsmclient.entity.AppInfo;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.AccessControlViewModel;
import com.miui.dalmedor.vm.EvreZaInviteViewModel;
import com.miui.dalmedor.worker.PreloadPictureWorker;
import com.miui.tsmclient.ui.evreza.CarKeyAddSharingKeyActivity;
import tracking.OneTrackHelper;

import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

public class CarKeyConfirmSharingFragment extends ProgressFragment {
    /**
     * Invite URI from the launching intent; it is passed to startInvite and forwarded as
     * "extra_data" to every pairing screen.
     */
    private Uri dataUri;
    private EvreZaInviteViewModel shareViewModel;
    private AccessControlViewModel keyViewModel;
    /**
     * Set from the invite result; its status picks the PIN screen or the add-sharing screen, and
     * its key id decides whether existing keys are looked up first.
     */
    private EvreZaData keyData;
    /**
     * Set only when the invite result carries two or more items; while it is null, the pairing
     * config and card art are sent as null and the brand name as an empty string.
     */
    private ProductList.ProductInfo productInfo;

    private View errorLayout;
    private TextView errorDescription;
    private Button retryButton;
    private ViewGroup confirmContent;
    private ImageView pictureView;
    private Button confirmButton;

    /**
     * The three dialogs are cached between calls; onDestroyView releases or dismisses them so they
     * do not outlive the view.
     */
    private AccessControlDialog accessControlDialog;
    private AlertDialog duplicateDialog;
    private AlertDialog passwordDialog;

    @Override
    protected void updateHorizontalMargin() {
        ViewUtils.setMarginHorizontal(pictureView, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(confirmButton, R.dimen.button_common_horizontal_margin);
    }

    private void showDuplicateDialog() {
        // Built lazily once and reused; the isShowing check stops a repeated key result from
        // stacking a second copy.
        if (duplicateDialog == null) {
            duplicateDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.alert_title_default)
                    .setMessage(R.string.car_key_confirm_duplicate_dialog_content)
                    .setPositiveButton(R.string.car_key_confirm_duplicate_dialog_positive,
                            (dialog, which) -> onDuplicateConfirm(dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .create();
        }
        if (!duplicateDialog.isShowing()) {
            duplicateDialog.show();
        }
    }

    private void showPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.car_key_confirm_password_dialog_title)
                    .setMessage(R.string.car_key_confirm_password_dialog_content)
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> onPasswordCancel(dialog, which))
                    .setPositiveButton(R.string.dcep_problem_guide_dialog_wallet_positive_btn_desc,
                            (dialog, which) -> onPasswordConfirm(dialog, which))
                    .setCancelable(false)
                    .create();
        }
        passwordDialog.show();
    }

    private void openLockSettings() {
        Intent lockSettings = new Intent();
        // Opens the system unlock-method chooser by explicit component; request code 2 lets
        // onActivityResult go straight to startAddSharingKey once it returns RESULT_OK.
        lockSettings.setClassName("com.android.settings", "com.android.settings.MiuiSecurityChooseUnlock");
        startForResult(lockSettings, 2);
    }

    private void startPairing() {
        Intent intent;
        // "dk_need_fpin" opens the PIN screen with pinAttempt 1 and "dk_reentry_fpin" with
        // pinAttempt 2; any other status, or null keyData, opens the add-sharing screen. Every
        // branch uses request code 1, so an OK result finishes this activity.
        if (keyData != null && TextUtils.equals(keyData.getStatus(), "dk_need_fpin")) {
            intent = new Intent(mActivity, CarKeyDevicePinActivity.class);
            intent.putExtra("cardArt", productInfo == null ? null : productInfo.mCardArt);
            intent.putExtra("pinAttempt", 1);
        } else if (keyData != null && TextUtils.equals(keyData.getStatus(), "dk_reentry_fpin")) {
            intent = new Intent(mActivity, CarKeyDevicePinActivity.class);
            intent.putExtra("cardArt", productInfo == null ? null : productInfo.mCardArt);
            intent.putExtra("pinAttempt", 2);
        } else {
            intent = new Intent(mActivity, CarKeyAddSharingKeyActivity.class);
        }
        intent.putExtra("extra_data", dataUri);
        intent.putExtra("pairingConfig",
                productInfo != null ? productInfo.getPairingConfig() : null);
        intent.putExtra("tsm_carBrandName",
                productInfo == null ? "" : productInfo.getProductName());
        startForResult(intent, 1);
    }

    /**
     * Always opens the add-sharing screen, skipping the PIN status check; it is reached after the
     * lock-settings screen returns OK.
     */
    private void startAddSharingKey() {
        Intent intent = new Intent(mActivity, CarKeyAddSharingKeyActivity.class);
        intent.putExtra("extra_data", dataUri);
        intent.putExtra("pairingConfig",
                productInfo == null ? null : productInfo.getPairingConfig());
        intent.putExtra("tsm_carBrandName",
                productInfo == null ? "" : productInfo.getProductName());
        startForResult(intent, 1);
    }

    private void showSharingResult() {
        Intent intent = new Intent(mActivity, CarKeyAddSharingKeyResultActivity.class);
        // The result screen is launched with result code 100 while this activity reports RESULT_OK
        // and closes.
        intent.putExtra("resultCode", 100);
        startActivity(intent);
        setResultCode(Activity.RESULT_OK);
        finishActivity();
    }

    private void checkEvreZaApp() {
        // The package must be installed with a version code of at least 215 before loading. For
        // example, version 214 shows the low-version tip and hides retry, because retrying cannot
        // help.
        if (AppUtils.isPackageInstalled(mAppContext, "com.xiaomi.evreza")) {
            AppInfo appInfo = AppUtils.getAppInfo(mAppContext, "com.xiaomi.evreza");
            if (appInfo != null && appInfo.getVersionCode() >= 215) {
                loadSharingContent();
            } else {
                showContent(false);
                retryButton.setVisibility(View.GONE);
                errorDescription.setText(R.string.dkf_version_low_tip);
            }
        } else {
            showContent(false);
            retryButton.setVisibility(View.GONE);
            errorDescription.setText(R.string.dkf_uninstall_tip);
        }
    }

    private void loadSharingData() {
        // A non-empty key id first asks the view model for existing keys. An empty or null id
        // skips that lookup and goes directly to pairing.
        if (!TextUtils.isEmpty(keyData.getKeyId())) {
            shareViewModel.requestKeyInfo(keyData.getKeyId());
        } else {
            startPairing();
        }
    }

    private void checkNetworkAndProceed() {
        // For a supported brand on a device without a secure lock screen, only the view model's
        // extra flag is set and share data is not loaded. Every other case, including null
        // productInfo, loads the share data.
        if (productInfo != null
                && CardTypeUtils.isSupportedAid(productInfo.getVehicleBrandId())
                && !KeyguardUtils.isDeviceSecure2(mActivity)) {
            shareViewModel.setExtraFlag(true);
        } else {
            loadSharingData();
        }
    }

    private void onSharingInfoLoaded(ServiceResult result) {
        String oneTrackBrand = "";
        // With two or more items, index 0 is the product and index 1 is the key data. With exactly
        // one item it is the key data, and the brand for the access check comes from it. Either
        // way, the access-control request drives onAccessControlLoaded.
        if (result.isSuccess() && result.data != null && result.data.length > 0) {
            if (result.data.length > 1) {
                productInfo = (ProductList.ProductInfo) result.data[0];
                keyData = (EvreZaData) result.data[1];
                PairingConfig config = productInfo.getPairingConfig();
                // Introduction pictures are preloaded only when the pairing config supports the
                // pairing end UI.
                if (config != null && config.isSupportPairingEndUI()) {
                    PreloadPictureWorker.enqueuePreload(mAppContext, config.getIntroductionUrls());
                }
                keyViewModel.requestAccessControl(
                        "CAR_KEY_SHARE",
                        productInfo.mVehicleBrandId);
            } else {
                keyData = (EvreZaData) result.data[0];
                keyViewModel.requestAccessControl(
                        "CAR_KEY_SHARE",
                        keyData.getVehicleBrand());
            }
        } else if (result.isSuccess()) {
            hideProgress();
            showContent(false);
            retryButton.setVisibility(View.GONE);
            errorDescription.setText(
                    R.string.ccc_share_service_unavailable);
        } else {
            hideProgress();
            showContent(false);
            retryButton.setVisibility(View.GONE);
            // The default text comes from the error-code table and is replaced for specific codes.
            // 22013 opens the result screen and blanks the text. 21129 and 22011 show a generic
            // error and bring back the retry button.
            String errorText = ErrorCodes.getErrorTextOrDefault(
                    mAppContext, result.code, result.message);
            switch (result.code) {
                case 22013:
                    showSharingResult();
                    errorText = "";
                    break;
                case 22014:
                    errorText = getString(R.string.ccc_share_url_invalid);
                    break;
                case 22012:
                    errorText = getString(R.string.ccc_share_url_occupied);
                    break;
                case 21129:
                case 22011:
                    errorText = getString(R.string.error_common);
                    retryButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            errorDescription.setText(errorText);
        }
        // Tracking runs for every outcome; the brand is empty whenever productInfo was not set.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        if (productInfo != null) {
            oneTrackBrand = productInfo.getProductName();
        }
        params.putParam("tsm_screenName", "tsm_carKeyReceiveConfirm").putParam("tsm_carBrandName", oneTrackBrand);
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    private void onAccessControlLoaded(ServiceResult result) {
        hideProgress();
        if (result.isSuccess()) {
            // Progress is already hidden here. A passing check without productInfo, as after a
            // single-item invite, leaves the content panel as it was.
            if (productInfo == null) {
                return;
            }
            showContent(true);
            ViewUtils.loadImage(productInfo.mCardArt, pictureView, R.drawable.ic_transport_default);
        } else {
            // Any previous dialog is released before a new one may replace it.
            if (accessControlDialog != null) {
                accessControlDialog.release();
                accessControlDialog = null;
            }
            if (result.data != null && result.data.length > 0) {
                AccessControlResponseInfo.AccessControlUIInfo controlUIInfo =
                        (AccessControlResponseInfo.AccessControlUIInfo) result.data[0];
                // Dialog-style info is shown as a dialog that finishes the activity when done.
                // Other failures, or a failure with no data, fall through to the inline error
                // text.
                if (controlUIInfo.isDialog()) {
                    // Try display config info.
                    accessControlDialog = new AccessControlDialog(this);
                    accessControlDialog.show(controlUIInfo, this::finishActivity);
                    return;
                }
            }
            showContent(false);
            retryButton.setVisibility(View.GONE);
            errorDescription.setText(ErrorMessages.getErrorMessage(
                    mAppContext, result.code, result.message));
        }
    }

    private void onPasswordRequested(Bundle bundle) {
        // A missing key reads as false, so only an explicit true opens the password dialog.
        boolean needPassword = bundle.getBoolean("extra_data", false);
        if (needPassword) {
            showPasswordDialog();
        }
    }

    private void onAddCardClick(View v) {
        // When offline only a toast appears; the click is tracked in both cases.
        if (NetworkUtils.isNetworkConnected(mActivity)) {
            checkNetworkAndProceed();
        } else {
            Toast.makeText(mActivity, R.string.no_network_error, Toast.LENGTH_SHORT).show();
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyReceiveConfirm").putParam("tsm_clickId", "addCard");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void onRetryClick(View v) {
        // Retry reruns the full package and version check rather than only the invite.
        checkEvreZaApp();
    }

    private void onProductResult(ServiceResult result) {
        if (result.isSuccess()) {
            if (result.data != null && result.data.length > 0) {
                // This local list shadows the keyData field. A non-empty list asks about a
                // duplicate key first; no data or an empty list goes straight to pairing.
                List<?> keyData = (List<?>) result.data[0];
                if (!CollectionUtils.isListEmpty(keyData)) {
                    showDuplicateDialog();
                    return;
                }
            }
            startPairing();
        } else {
            Toast.makeText(mActivity, ErrorMessages.getErrorMessage(mActivity, result.code, result.message), Toast.LENGTH_SHORT).show();
        }
    }

    private void onDuplicateConfirm(DialogInterface dialog, int which) {
        startPairing();
    }

    private void onPasswordCancel(DialogInterface dialog, int which) {
        // Cancelling clears the extra flag that checkNetworkAndProceed set.
        shareViewModel.setExtraFlag(false);
    }

    private void onPasswordConfirm(DialogInterface dialog, int which) {
        openLockSettings();
    }

    private void loadSharingContent() {
        // Offline shows the network error and leaves the retry button's visibility unchanged; the
        // invite is not started.
        if (!NetworkUtils.isNetworkConnected(mAppContext)) {
            showContent(false);
            errorDescription.setText(R.string.error_network);
            return;
        }
        errorLayout.setVisibility(View.GONE);
        showProgress();
        shareViewModel.startInvite(dataUri);
    }

    private void showContent(boolean show) {
        // The content and error panels are kept mutually exclusive.
        confirmContent.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. Request 1, a pairing screen, finishes the activity, and
        // request 2, lock settings, continues to the add-sharing screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                finishActivity();
            } else if (requestCode == 2) {
                startAddSharingKey();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be the miuix AppCompatActivity, or this cast fails.
        ActionBarUtils.enableHomeAsUp((AppCompatActivity) getActivity());

        confirmContent = view.findViewById(R.id.confirm_content);
        confirmButton = view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(v -> onAddCardClick(v));
        pictureView = view.findViewById(R.id.picture);

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = errorLayout.findViewById(R.id.error_description);
        retryButton = errorLayout.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(v -> onRetryClick(v));

        // This observer uses the view lifecycle, and shareViewModel must already exist, so
        // onPostCreate has to run before this method.
        shareViewModel.getKeyResult().observe(getViewLifecycleOwner(),
                result -> onProductResult(result));
        checkEvreZaApp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = mActivity.getIntent();
        dataUri = intent.getData();
        // ViewModelProvider(this) scopes both view models to this fragment; their observers are
        // tied to the fragment lifecycle, not to the view.
        shareViewModel = new ViewModelProvider(this).get(EvreZaInviteViewModel.class);
        keyViewModel = new ViewModelProvider(this).get(AccessControlViewModel.class);

        shareViewModel.getInviteResult().observe(this,
                result -> onSharingInfoLoaded(result));
        keyViewModel.getAccessControlResult().observe(this,
                result -> onAccessControlLoaded(result));
        shareViewModel.getExtraData().observe(this,
                result -> onPasswordRequested(result));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_confirm_sharing_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dialogs are released or dismissed without animation before super tears down the view
        // they belong to.
        if (accessControlDialog != null) {
            accessControlDialog.release();
            accessControlDialog = null;
        }
        if (duplicateDialog != null && duplicateDialog.isShowing()) {
            duplicateDialog.dismissWithoutAnimation();
        }
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismissWithoutAnimation();
        }
        super.onDestroyView();
    }

}
