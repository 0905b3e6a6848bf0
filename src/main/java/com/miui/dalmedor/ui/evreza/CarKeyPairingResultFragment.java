/*
 * Shows the outcome of a car key pairing from the fragment arguments. parseResultStatus picks a
 * result status object by protocol type, and onViewCreated fills the text, icon and either the
 * success layout or the failure buttons from it. On success it either loads intro banners through
 * the view model or shows a guide pager from pairingConfig. It may also offer a wearable sharing
 * button when the view model reports support. Finish, back and retry end the activity with a
 * result, and each screen and click is logged as a tracking event. viewModel is set in
 * onPostCreate but used in onViewCreated, so the base class must call onPostCreate first.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.carkey.CCCCarKeyOPResultStatus;
import com.miui.dalmedor.entity.carkey.ICCOACarKeyOPResultStatus;
import com.miui.dalmedor.entity.carkey.ICarKeyResultStatus;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.PairingEndPagerAdapter;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.vm.CarKeyViewModel;

import java.util.List;

import tracking.OneTrackHelper;
import tsm.request.BannerRequest;

public class CarKeyPairingResultFragment extends ProgressFragment {
    private View contentContainer;
    private View addWearButton;
    private IndicatorBannerView bannerView;
    private CarKeyViewModel viewModel;

    /**
     * Set in onViewCreated, then read by onAccountBound and updateHorizontalMargin to pick the
     * icon margin.
     */
    private boolean success;
    /**
     * Stays null until parseResultStatus runs, so isIccoaProtocol returns false before then.
     */
    private String protocolType;
    private PairingConfig pairingConfig;
    private ImageView resultIcon;
    private ICarKeyResultStatus resultStatus;
    private String wirelessTech;

    private boolean isIccoaProtocol() {
        return TextUtils.equals(protocolType, "ICCOA_V2");
    }
    /**
     * pos must be a valid index into banners. The link is opened first, then the banner ID is
     * tracked.
     */
    private void onBannerClicked(List<BannerRequest.BannerItem> banners, int pos) {
        NextPayNavigator.openHybrid(CarKeyPairingResultFragment.this, banners.get(pos).getLinkUrl(), "");

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyIssueFinish")
                .putParam("tsm_clickId", "banner")
                .putParam("tsm_bannerId", banners.get(pos).getBannerId());
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void showBanners(final List<BannerRequest.BannerItem> models) {
        bannerView.setVisibility(View.VISIBLE);
        // The list is captured by the lambda, so clicks always index the list passed in this call.
        bannerView.setDataWithClickListener((pos) -> onBannerClicked(models, pos), models);
    }

    /**
     * Either returns to the card key list with RESULT_OK or hands the result status code and
     * intent back to the caller.
     */
    private void onFinishClicked(View v) {
        if (resultStatus.isBackCarKeyListActivity()) {
            backToCarKeyList();
        } else {
            setResult2(resultStatus.getResultCode(), resultStatus.getResultIntent());
            finishActivity();
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyIssueFinish")
                .putParam("tsm_clickId", "finish");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * The bottom margin is added only when the button becomes visible. Hiding it later does not
     * remove that margin.
     */
    private void updateAddWearVisibility(TextView finishButton, Boolean visible) {
        addWearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            ViewUtils.setBottomMargin(finishButton, R.dimen.common_margin_top);
        }
    }

    private void openWearSharing(CarKeyCardInfo card, View v) {
        // The card is passed as the "card_info" extra, with "w" as the sharee device type.
        Intent intent = new Intent(mActivity, CarKeyAccountSharedWearDataActivity.class);
        intent.putExtra("card_info", card);
        intent.putExtra("shareeDeviceType", "w");
        startActivity(intent);
    }

    private void onRetryClicked(View v) {
        // For non-ICCOA protocols, "NFC,BLE" maps to 1 and "NFC" or any other value maps to 0. For
        // example, a pairing over "NFC" retries with 0.
        if (!isIccoaProtocol()) {
            int wirelessTech = "NFC,BLE".equals(this.wirelessTech) ? 1 : 0;
            retryWithWirelessTech(wirelessTech);
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyIssueFinish")
                .putParam("tsm_clickId", "tryAgain");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * Same outcome as onFinishClicked but without a tracking event.
     */
    private void onBackClicked(View v) {
        if (resultStatus.isBackCarKeyListActivity()) {
            backToCarKeyList();
        } else {
            setResult2(resultStatus.getResultCode(), resultStatus.getResultIntent());
            finishActivity();
        }
    }

    /**
     * Also sets protocolType, which isIccoaProtocol reads, so this must run before any button text
     * is chosen. "ICCOA_V2" selects the ICCOA status, and anything else, including a missing
     * value, selects CCC.
     */
    private ICarKeyResultStatus parseResultStatus(Bundle args) {
        protocolType = args.getString("protocolType");
        if (isIccoaProtocol()) {
            return new ICCOACarKeyOPResultStatus(mAppContext, args);
        } else {
            return new CCCCarKeyOPResultStatus(mAppContext, args);
        }
    }

    /**
     * The caller receives RESULT_CANCELED with retry set to true and the wireless tech code.
     */
    private void retryWithWirelessTech(int wirelessTech) {
        Intent result = new Intent();
        result.putExtra("retry", true);
        result.putExtra("wirelessTech", wirelessTech);
        setResult2(Activity.RESULT_CANCELED, result);
        finishActivity();
    }

    private void backToCarKeyList() {
        Intent intent = new Intent(mAppContext, CarKeyListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a list activity already in the task and clears the
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setResultCode(Activity.RESULT_OK);
        finishActivity();
    }

    @Override
    public void onAccountBound() {
        // After a success the account binding is ignored; otherwise it acts like the back key.
        if (success) {
            return;
        }
        onBackPressed();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the screen closes before resultStatus is set, so nothing else here
        // runs.
        if (args == null) {
            finishActivity();
            return;
        }

        contentContainer = view.findViewById(R.id.content_container);
        resultIcon = view.findViewById(R.id.iv_result_icon);
        TextView resultText = view.findViewById(R.id.tv_result);
        TextView resultDesc = view.findViewById(R.id.tv_error_description);

        TextView backButton;

        addWearButton = view.findViewById(R.id.bt_add_wear);

        View successLayoutContainer = view.findViewById(R.id.success_layout);
        bannerView = successLayoutContainer.findViewById(R.id.card_banner);

        resultStatus = parseResultStatus(args);
        resultText.setText(resultStatus.getResultStatus());
        resultDesc.setText(resultStatus.getResultDesc());
        resultIcon.setBackgroundResource(resultStatus.getResultIcon());
        // Defaults to "NFC" when absent; read by retry and the tracking event below.
        wirelessTech = args.getString("wirelessTech", "NFC");
        if (resultStatus.isSuccess()) {
            success = true;
            pairingConfig = args.getParcelable("pairingConfig");
            // Intro banners are loaded when there is no config or it lacks pairing-end UI. They
            // arrive through the getIntroData observer set in onPostCreate, which makes bannerView
            // visible.
            if (pairingConfig == null || !pairingConfig.isSupportPairingEndUI()) {
                bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
                bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
                viewModel.loadIntro();
            }
            ViewUtils.setTopMargin(resultIcon, R.dimen.car_key_pairing_result_icon_margin_top);

            backButton = view.findViewById(R.id.bt_finish);
            backButton.setText(isIccoaProtocol() ? R.string.button_done : R.string.car_key_result_page_complete);
            backButton.setOnClickListener(this::onFinishClicked);
            backButton.setVisibility(View.VISIBLE);

            View carEngineItem = successLayoutContainer.findViewById(R.id.item_car_engine);
            View carDoorItem = successLayoutContainer.findViewById(R.id.item_car_door);

            // An activated key shows either the guide pager, when the config supports pairing-end
            // UI, or the door and engine descriptions.
            if (resultStatus.isActivated()) {
                if (pairingConfig != null && pairingConfig.isSupportPairingEndUI()) {
                    GuideIndicatorBannerView guideIndicatorBannerView = view.findViewById(R.id.car_key_guide_layout);
                    guideIndicatorBannerView.setIndicatorBarBackground(R.drawable.car_key_viewpager_indicator_item_bg_shape_selector);
                    guideIndicatorBannerView.scrollIndicator(R.dimen.banner_indicator_bar_margin_bottom, 0);
                    guideIndicatorBannerView.setAutoScrollEnabled(false);
                    guideIndicatorBannerView.setData(new PairingEndPagerAdapter(mActivity), pairingConfig.getIntroductionItems());
                    guideIndicatorBannerView.setVisibility(View.VISIBLE);
                } else {
                    TextView tvCarDoorItem = carDoorItem.findViewById(R.id.item_car_door_desc);
                    tvCarDoorItem.setText(resultStatus.getLockDetailDesc());
                    TextView tvCarEngineItem = carEngineItem.findViewById(R.id.item_car_engine_desc);
                    tvCarEngineItem.setText(resultStatus.getEngineDetailDesc());
                    carEngineItem.setVisibility(View.VISIBLE);
                    carDoorItem.setVisibility(View.VISIBLE);
                }
                CarKeyCardInfo cardInfo = args.getParcelable("card_info");
                // The wearable option is offered only for a digital car key whose sharing config
                // allows wearables. The button's visibility then follows getSupportData after
                // requestSupport.
                if (cardInfo != null && cardInfo.isDigitalCarKeyCard() && cardInfo.getSharingConfig() != null
                        && cardInfo.getSharingConfig().isShareSupportedToWearable()) {
                    viewModel.getSupportData()
                            .observe(mActivity, (visible) -> updateAddWearVisibility(backButton, visible));
                    addWearButton.setOnClickListener(v -> openWearSharing(cardInfo, v));
                    viewModel.requestSupport();
                }
            } else {
                carDoorItem.setVisibility(View.GONE);
                carEngineItem.setVisibility(View.GONE);
            }
            successLayoutContainer.setVisibility(View.VISIBLE);
            ActionBarUtils.resetTitleAndHomeAsUp(mActivity, false);
        } else {
            success = false;
            // Replaces the icon chosen from resultStatus with the fixed failure drawable.
            resultIcon.setBackgroundResource(R.drawable.ic_car_key_fail);

            successLayoutContainer.setVisibility(View.GONE);

            ViewUtils.setTopMargin(resultIcon, R.dimen.car_key_pairing_result_icon_error_margin_top);

            if (resultStatus.isSupportedToRetry()) {
                View buttonTryAgain = view.findViewById(R.id.bt_retry);
                buttonTryAgain.setOnClickListener(this::onRetryClicked);
                ViewUtils.setBottomMargin(buttonTryAgain, R.dimen.common_margin_top);
                buttonTryAgain.setVisibility(View.VISIBLE);
            }

            backButton = view.findViewById(R.id.bt_finish);
            backButton.setText(isIccoaProtocol() ? R.string.common_back : R.string.car_key_result_page_back_to_main_page);
            backButton.setOnClickListener(this::onBackClicked);
            backButton.setVisibility(View.VISIBLE);
            ActionBarUtils.resetTitleAndHomeAsUp(mActivity, true);
        }

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyIssueFinish")
                .putParam("tsm_carKeyPairing", "NFC,BLE".equals(wirelessTech) ? "BLE" : "NFC")
                .putParam("tsm_carBrandId", args.getString("tsm_carBrandId"))
                .putParam("tsm_carKeyPairingResult", success ? "success" : "failure");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the back press is consumed after the result is set.
        setResult2(resultStatus.getResultCode(), resultStatus.getResultIntent());
        finishActivity();
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        viewModel = new ViewModelProvider(mActivity).get(CarKeyViewModel.class);
        viewModel.getIntroData().observe(mActivity, this::showBanners);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_pairing_result, container, false);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Reapplies the same success or error top margin that onViewCreated chose for the icon.
        ViewUtils.setTopMargin(resultIcon, success ? R.dimen.car_key_pairing_result_icon_margin_top : R.dimen.car_key_pairing_result_icon_error_margin_top);
        ViewUtils.setMarginHorizontal(getView().findViewById(R.id.footer_layout), R.dimen.button_common_horizontal_margin);
    }
}
