/*
 * Lets the user name a new car key, then starts pairing for the CCC or ICCOA_V2 protocol.
 * onViewCreated checks the arguments and the ICCOA_V2 wireless capabilities. If a name was passed
 * in, it goes straight to pairing; otherwise it builds the naming screen and asks
 * AccessControlViewModel to issue the key. A successful issue sets isIssue and loads the card art,
 * either directly or through SpecialProductViewModel, whose product also supplies the default name
 * and extra pairing data. Failures end the activity through finishWithError, which packs the error
 * into the result in a protocol-specific way, and the pairing activity's result returns through
 * onActivityResult.
 */
package com.miui.tsmclient.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.iccoa.ICCOAOPActivity;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.tsmclient.util.LeadingSpaceInputFilter;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.AccessControlViewModel;
import com.miui.dalmedor.viewmodel.SpecialProductViewModel;
import com.miui.dalmedor.ui.evreza.CarKeyPairingActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarKeyInputNameFragment extends ProgressFragment {
    private TextView nameView;
    private ImageView cardArtView;
    private View errorLayout;
    private View headLayout;
    private View nextButton;

    /**
     * Read from the arguments in onPostCreate; the code branches on the values CCC and ICCOA_V2.
     */
    private String protocolType;
    private String vehicleBrandId;
    /**
     * vehicleOemId is read only for ICCOA_V2. vehicleBrandId is read under a key that depends on
     * the protocol.
     */
    private String vehicleOemId;

    /**
     * 是否已经发行成功
     */
    private boolean isIssue;

    /**
     * Kept so that onDestroyView can release the access-control dialog.
     */
    private AccessControlDialog errorDialogHelper;

    private AccessControlViewModel viewModel;
    private SpecialProductViewModel productViewModel;

    /**
     * Set only when SpecialProductViewModel delivers a product. It stays null when the arguments
     * already carry card art, and launchPairing then adds no product-derived extras.
     */
    private ProductList.ProductInfo product;

    /**
     * Checks run in order: empty, longer than 10 characters, then any character outside the CJK
     * range, ASCII letters, digits and space. For example, "My Car 1" passes, an 11-letter name
     * fails on length, and "Car-1" fails on the hyphen. The result code is 1 for a failure and 0
     * for a pass, with an empty message on a pass.
     */
    private ServiceResult validateName(String input) {
        boolean failed = true;
        String errorMessage = "";
        if (TextUtils.isEmpty(input)) {
            errorMessage = mAppContext.getString(R.string.car_key_sharing_new_et_hint);
        } else if (input.length() > 10) {
            errorMessage = mAppContext.getString(R.string.car_key_set_name_text_max_length, 10);
        } else {
            Pattern pattern = Pattern.compile("[^\\u4E00-\\u9FA5A-Za-z0-9 ]");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                errorMessage = mAppContext.getString(R.string.car_key_set_name_text_invalid_char);
            } else {
                failed = false;
            }
        }
        return new ServiceResult(failed ? 1 : 0, errorMessage);
    }

    /**
     * The reply arrives through the getAccessControlResult observer registered in onViewCreated,
     * not here. For ICCOA_V2 the access type joins OEM and brand, so OEM A1 and brand B2 give
     * A1_B2; CCC uses the brand id alone. protocolType must not be null, since a switch on a null
     * String throws; onViewCreated only reaches this after its empty check.
     */
    private void submitIssue(boolean recreated) {
        errorLayout.setVisibility(View.GONE);
        showProgress();

        String accessType;
        switch (protocolType) {
            case "ICCOA_V2":
                accessType = vehicleOemId + "_" + vehicleBrandId;
                break;
            case "CCC":
                accessType = vehicleBrandId;
                break;
            default:
                accessType = "";
                break;
        }

        viewModel.requestAccessControlWithFlag(protocolType, "ISSUE", accessType, recreated);
    }

    /**
     * Only ICCOA_V2 is checked; every other protocol passes. The activity intent must carry a
     * comma-separated list. A missing or empty extra fails, and so does a value like "," whose
     * split yields no elements. A list holding only NFC fails when the user is not logged in:
     * "NFC" alone fails when logged out, while "NFC,BLE" passes.
     */
    private boolean checkWirelessCapabilities() {
        if (TextUtils.equals(protocolType, "ICCOA_V2")) {
            Activity activity = mActivity;
            String extra = activity.getIntent().getStringExtra("EXTRA_WIRELESS_CAPABILITIES");
            if (!TextUtils.isEmpty(extra)) {
                String[] split = extra.split(",");
                List<String> integrityList = Arrays.asList(split);

                if (CollectionUtils.isListEmpty(integrityList)) {
                    return false;
                }

                // 如果列表里只有NFC，没有登录的话，认为不支持
                if (!AppEnvironment.checkLoggedIn(mAppContext) && integrityList.size() == 1 && integrityList.contains("NFC")) {
                    return false;
                }

                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * ICCOA_V2 reports through the fixed result code 20102, with the code and message as extras.
     * CCC uses the error code itself as the result code and puts only the code as an extra, so the
     * message is not passed on. Any other protocol sets no result. The activity is finished in
     * every case.
     */
    private void finishWithError(int errCode, String errMessage) {
        Intent result = new Intent();
        switch (protocolType) {
            case "ICCOA_V2": {
                result.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", errCode);
                result.putExtra("EXTRA_DIGITAL_KEY_ERROR_MESSAGE", errMessage);
                setResult2(20102, result);
                break;
            }
            case "CCC": {
                result.putExtra("errorCode", errCode);
                setResult2(errCode, result);
                break;
            }
        }
        finishActivity();
    }

    /**
     * Used as the access-control dialog callback; the code is 6 for CCC and 35003 otherwise.
     */
    private void failWithDefaultError() {
        int defaultErrCode = TextUtils.equals(protocolType, "CCC") ? 6 : 35003;
        finishWithError(defaultErrCode, "");
    }

    /**
     * Runs for each value the access-control LiveData delivers. On success the flow moves on to
     * card art, with recreated true when the fragment was restored from saved state.
     */
    private void handleAccessControlResult(Bundle arguments, Bundle savedInstanceState, ServiceResult result) {
        if (result.isSuccess()) {
            isIssue = true;

            // 成功，继续往下走流程，查询车钥匙配图
            resolveCardArt(arguments.getString("cardArt"),
                    vehicleBrandId, vehicleOemId, savedInstanceState != null);
        } else {
            // 失败，根据错误码处理
            Object[] data = result.data;
            if (data != null && data.length > 0) {
                // data[0] is cast without a type check, so a failing result that carries data must
                // hold AccessControlUIInfo first. A dialog result leaves the screen open until its
                // callback calls failWithDefaultError.
                AccessControlResponseInfo.AccessControlUIInfo uiInfo = (AccessControlResponseInfo.AccessControlUIInfo) data[0];
                if (uiInfo.isDialog()) {
                    errorDialogHelper = new AccessControlDialog(this);
                    errorDialogHelper.show(uiInfo, this::failWithDefaultError);
                    return;
                }
            }

            // Any other failure shows a toast and finishes with 21123 for CCC or 20010 otherwise,
            // dropping the server code from the result.
            ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
            int defaultErrCode = TextUtils.equals(protocolType, "CCC") ? 21123 : 20010;
            finishWithError(defaultErrCode, "");
        }
    }

    /**
     * Redraws the name field because the default name can now use the product's name when the
     * arguments carried none. This replaces the field's text with the default, or with the saved
     * name.
     */
    private void onProductLoaded(Bundle savedInstanceState, Bundle arguments, ProductList.ProductInfo productInfo) {
        product = productInfo;
        updateNameText(savedInstanceState, arguments.getString("productName", ""));
        loadCardArt(productInfo.mCardArt);
    }

    /**
     * The name is trimmed before checking, so surrounding spaces count neither toward the
     * 10-character limit nor in the name sent to pairing. The click is tracked whether or not the
     * name passes.
     */
    private void onNextClicked(TextView errorMessage, View view) {
        String input = nameView.getText().toString().trim();
        ServiceResult validationResult = validateName(input);
        if (validationResult.isSuccess()) {
            int visibility = View.GONE;
            errorMessage.setVisibility(visibility);
            launchPairing(input);
        } else {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText((CharSequence) validationResult.message);
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyDIYName")
                .putParam("tsm_clickId", "next");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Reuses the savedInstanceState captured when the view was created, so the recreated flag
     * matches the first attempt.
     */
    private void onRetryClicked(Bundle savedInstanceState, View view) {
        submitIssue(savedInstanceState != null);
    }

    /**
     * Ends the progress started by submitIssue. With no card art in the arguments, the product is
     * queried with protocol-specific keys and the image arrives later through onProductLoaded.
     * Otherwise the image loads at once and product stays null. Protocols other than the two named
     * send an empty map.
     */
    private void resolveCardArt(String cardArt, String vehicleBrandId, String vehicleOemId, boolean recreated) {
        hideProgress();
        if (TextUtils.isEmpty(cardArt)) {
            Map<String, String> params = new HashMap<>();
            switch (protocolType) {
                case "ICCOA_V2": {
                    params.put("iccoaV2VehicleOEMId", vehicleOemId);
                    params.put("iccoaV2VehicleBrandId", vehicleBrandId);
                    break;
                }
                case "CCC": {
                    params.put("cccVehicleBrandId", vehicleBrandId);
                    break;
                }
            }
            productViewModel.queryProduct(protocolType, params, recreated);
        } else {
            loadCardArt(cardArt);
        }
    }

    /**
     * The default name is the resource string formatted with the argument product name, or else
     * the loaded product's name, or else an empty string. A name saved under friendlyName by
     * onSaveInstanceState takes precedence, so the user's text survives recreation.
     */
    private void updateNameText(Bundle savedInstanceState, String productName) {
        String defaultText;
        int res = R.string.car_key_set_name_default_name;
        Object productNameText = productName;
        if (TextUtils.isEmpty(productName)) {
            if (product == null) {
                productNameText = "";
            } else {
                productNameText = product.getProductName();
            }
        }
        defaultText = getString(res, productNameText);
        String text = defaultText;
        if (savedInstanceState != null) {
            text = savedInstanceState.getString("friendlyName", defaultText);
        }
        nameView.setText(text);
    }

    /**
     * Glide.with(this) ties the load to this fragment's lifecycle.
     */
    private void loadCardArt(String cardArt) {
        Glide.with(this).load(cardArt).into(cardArtView);
    }

    /**
     * Without arguments nothing starts. Extras put after putExtras(args) override any argument
     * with the same key. CCC gets the name under EXTRA_FRIENDLY_NAME and ICCOA_V2 under
     * friendlyName, the same keys that onViewCreated and onActivityResult read. Wireless
     * capabilities from the product are filled in only when the arguments lack them. Both launches
     * use request code 0 and return through onActivityResult; other protocols start nothing.
     */
    private void launchPairing(String friendlyName) {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        if (TextUtils.equals(protocolType, "CCC")) {
            Intent intent = new Intent(mAppContext, CarKeyPairingActivity.class);
            intent.putExtras(args);
            if (product != null) {
                if (TextUtils.isEmpty(args.getString("EXTRA_WIRELESS_CAPABILITIES"))) {
                    intent.putExtra("EXTRA_WIRELESS_CAPABILITIES", product.getWirelessType());
                }
                PairingConfig pairingConfig = product.getPairingConfig();
                if (pairingConfig != null) {
                    intent.putExtra("pairingConfig", pairingConfig);
                }
            }

            intent.putExtra("car_key_issue", this.isIssue);

            intent.putExtra("EXTRA_FRIENDLY_NAME", friendlyName);
            startForResult(intent, 0);
        } else if (TextUtils.equals(protocolType, "ICCOA_V2")) {
            Intent intent = new Intent(mAppContext, ICCOAOPActivity.class);
            intent.putExtras(args);
            if (product != null) {
                intent.putExtra("CAR_KEY_BLE_TRADE", product.isBLETradeSupported());
            }

            intent.putExtra("car_key_issue", this.isIssue);
            if (product != null) {
                PairingConfig pairingConfig = product.getPairingConfig();
                if (pairingConfig != null) {
                    intent.putExtra("pairingConfig", pairingConfig);
                }
            }

            intent.putExtra("friendlyName", friendlyName);
            startForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log("CarKeyInputNameFragment doActivityForResult resultCode:" + resultCode
                + " data " + data);
        // A pairing result other than RESULT_CANCELED is passed up and closes the screen.
        // RESULT_CANCELED closes it only when the name came in the arguments, which is the case
        // where pairing started from onViewCreated. Otherwise the user stays on this screen.
        if (resultCode != Activity.RESULT_CANCELED) {
            setResult2(resultCode, data);
            finishActivity();
        } else {
            // A missing bundle is replaced by an empty one, so the lookups below return null and
            // the screen stays open.
            Bundle bundle = getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }

            String friendlyName = TextUtils.equals(protocolType, "CCC")
                    ? bundle.getString("EXTRA_FRIENDLY_NAME") : bundle.getString("friendlyName");
            if (!TextUtils.isEmpty(friendlyName)) {
                setResult2(resultCode, data);
                finishActivity();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBarUtils.enableHomeAsUp(mActivity);

        // Returns before any view, ViewModel or observer is set up, leaving those fields null.
        if (TextUtils.isEmpty(protocolType)) {
            return;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            finishActivity();
            return;
        }

        // Checked before any ids are read; a failure ends with 35007.
        if (!checkWirelessCapabilities()) {
            finishWithError(35007, "");
            return;
        }

        errorLayout = view.findViewById(R.id.error_layout);
        int defaultErrCode = 20000;
        String pairingFriendlyName = "";
        if (TextUtils.equals(protocolType, "CCC")) {
            vehicleBrandId = bundle.getString("EXTRA_VEHICLE_BRAND_ID");
            pairingFriendlyName = bundle.getString("EXTRA_FRIENDLY_NAME");
        } else if (TextUtils.equals(protocolType, "ICCOA_V2")) {
            vehicleOemId = bundle.getString("vehicleOEMId");
            vehicleBrandId = bundle.getString("vehicleBrandId");
            pairingFriendlyName = bundle.getString("friendlyName");
            // ICCOA_V2 needs both the OEM and the brand id; missing either ends with 20000 and an
            // invalid-parameter message.
            if (TextUtils.isEmpty(this.vehicleOemId) || TextUtils.isEmpty(vehicleBrandId)) {
                finishWithError(20000, getString(R.string.car_key_pairing_param_invalid_parameter));
                return;
            }
        }

        // When a name was passed in on first creation, the naming screen is skipped and pairing
        // starts at once. After recreation pairing is not relaunched, and the screen is built
        // instead.
        if (!TextUtils.isEmpty(pairingFriendlyName) && savedInstanceState == null) {
            launchPairing(pairingFriendlyName);
            return;
        }

        // ICCOA_V2 has already returned above if its brand id was missing, so this catches CCC,
        // which finishes with 21124. Any other protocol never reads a brand id, so it always ends
        // here with 20000.
        if (TextUtils.isEmpty(vehicleBrandId)) {
            ViewUtil.showToastFromResource(mAppContext, R.string.car_key_pairing_param_invalid_parameter);
            int errCode = TextUtils.equals(protocolType, "CCC") ? 21124 : defaultErrCode;
            finishWithError(errCode, getString(R.string.car_key_pairing_param_invalid_parameter));
            return;
        }

        // Both ViewModels are scoped to the activity and observed with it as lifecycle owner. Each
        // observer captures this call's bundle and savedInstanceState.
        ViewModelProvider provider = new ViewModelProvider(mActivity);
        viewModel = provider.get(AccessControlViewModel.class);
        productViewModel = provider.get(SpecialProductViewModel.class);
        viewModel.getAccessControlResult().observe(mActivity, result -> handleAccessControlResult(bundle, savedInstanceState, result));
        productViewModel.getProductData().observe(mActivity, productInfo -> onProductLoaded(savedInstanceState, bundle, productInfo));

        headLayout = view.findViewById(R.id.head_layout);
        nameView = (TextView) view.findViewById(R.id.tvKeyName);

        updateNameText(savedInstanceState, bundle.getString("productName", ""));

        LeadingSpaceInputFilter.addToTextView(nameView);
        CharSequence text = nameView.getText();
        // Moves the cursor to the end of the prefilled name.
        if (text instanceof Spannable) {
            Selection.setSelection((Spannable) text, text.length());
        }

        nextButton = view.findViewById(R.id.btNext);

        TextView errorMessage = (TextView) view.findViewById(R.id.tvErrorMsg);
        cardArtView = (ImageView) view.findViewById(R.id.ivCardArt);
        nextButton.setOnClickListener(v -> onNextClicked(errorMessage, v));

        // Without a network, the retry button in errorLayout sends the same issue request later.
        if (NetworkUtils.isNetworkAvailable(mAppContext)) {
            submitIssue(savedInstanceState != null);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.button_retry).setOnClickListener(v -> onRetryClicked(savedInstanceState, v));
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyDIYName")
                .putParam("tsm_carBrandId", bundle.getString("EXTRA_VEHICLE_BRAND_ID"));
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    /**
     * Sets protocolType from the arguments, or finishes the activity when there are none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            finishActivity();
        } else {
            protocolType = args.getString("protocolType");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_setting_name, container, false);
    }

    @Override
    public void onDestroyView() {
        // Releases the dialog helper and drops the reference before the view goes away.
        if (errorDialogHelper != null) {
            errorDialogHelper.release();
            errorDialogHelper = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // nameView is null when onViewCreated returned early. The text saved here is read back by
        // updateNameText.
        if (nameView != null) {
            outState.putString("friendlyName", nameView.getText().toString());
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        ViewUtil.setMarginHorizontal(headLayout, R.dimen.car_key_set_name_horizontal_margin);
        ViewUtil.setTopMargin(nameView, R.dimen.car_key_set_name_textview_margin_top);
        ViewUtil.setTopMargin((View) cardArtView.getParent(), R.dimen.car_key_set_name_card_art_margin_top);
        ViewUtil.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
    }
}
