/*
 * Shows the result of adding a shared car key, with either a success page or a failure page and
 * one action button. onPostCreate reads resultCode, resultDesc and keyId from the arguments and
 * treats a resultCode of 0 as success; onViewCreated reads isSuccess and resultCode, which only
 * onPostCreate assigns. On success a CarKeyViewModel is created, and queryCard(keyId) delivers the
 * card to updateResultView. That method fills the success texts and calls setupPairingGuide, which
 * either shows a guide from the "pairingConfig" argument or calls loadIntro, whose banners come
 * back through showBanners. The action button and the back press both branch on resultCode.
 */
package com.miui.dalmedor.ui.evreza;

import carkey.ErrorCodes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.widget.PairingEndPagerAdapter;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.vm.CarKeyViewModel;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;
import tsm.request.BannerRequest;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class AddSharingResultFragment extends ProgressFragment {
    /**
     * Created only when isSuccess is true, so it is null on every failure page; only the success
     * observers lead to code that uses it.
     */
    private CarKeyViewModel viewModel;

    /**
     * True only when resultCode is 0; it decides which layout is visible and which views are
     * looked up.
     */
    private boolean isSuccess;
    /**
     * Built lazily on the first link tap and then reused; onDestroyView dismisses it if it is
     * showing.
     */
    private AlertDialog activationDialog;
    private View contentLayout;
    private View successLayout;
    private View failLayout;
    private Button actionButton;
    private TextView successDesc;
    private TextView successDescSubtitle;
    private TextView failDetailDesc;
    /**
     * Assigned only in the fallback branch of setupPairingGuide, just before loadIntro, which is
     * the only call that requests the intro data showBanners draws.
     */
    private IndicatorBannerView bannerView;

    /**
     * Stays -1 when the arguments are missing or have no "resultCode", and isSuccess is then
     * false.
     */
    private int resultCode = -1;
    private String resultDesc;
    private String keyId;

    /**
     * position indexes the same list passed to showBanners, so the link opened and the tracked
     * bannerId both belong to the tapped banner.
     */
    private void onBannerItemClicked(List<BannerRequest.BannerItem> items, int position) {
        NextPayNavigator.openHybrid(this, items.get(position).getLinkUrl(), "");
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyReceiveFinish")
                .putParam("tsm_clickId", "banner")
                .putParam("tsm_bannerId", items.get(position).getBannerId());
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void showBanners(List<BannerRequest.BannerItem> data) {
        bannerView.setVisibility(View.VISIBLE);
        // The lambda captures data, so a click is resolved against the list that was actually
        // shown.
        bannerView.setDataWithClickListener((i) -> onBannerItemClicked(data, i), data);
    }

    private void updateResultView(CarKeyCardInfo carKeyCardInfo) {
        // For status 14, the success text is replaced and a subtitle is added whose last part can
        // be tapped to open the activation dialog; any other card, or a null card, only reveals
        // successDesc.
        if (carKeyCardInfo != null && carKeyCardInfo.getStatus() == 14) {
            successDesc.setText(R.string.car_key_sharing_add_sharing_result_success_inactive);
            String linkText = mAppContext.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip_part);
            String subtitleText;
            // Both templates are formatted with linkText; the choice depends on
            // isSharingPasswordActivationSupport.
            if (carKeyCardInfo.isSharingPasswordActivationSupport()) {
                subtitleText = mAppContext.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip, linkText);
            } else {
                subtitleText = mAppContext.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip_no_sharing_password, linkText);
            }
            SpannableString nickNameSpan = new SpannableString(subtitleText);
            ActivationLinkSpan colorSpan = new ActivationLinkSpan(this, carKeyCardInfo);
            // The span covers the final linkText.length() characters of the formatted subtitle.
            // For example, a 30-character subtitle with a 6-character linkText gets a span from 24
            // to 30.
            int spanStart = subtitleText.length() - linkText.length();
            int spanEnd = subtitleText.length();
            nickNameSpan.setSpan(colorSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            successDescSubtitle.setText(nickNameSpan);
            // A ClickableSpan only gets taps when the TextView uses LinkMovementMethod.
            successDescSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
            successDesc.setVisibility(View.VISIBLE);
            successDescSubtitle.setVisibility(View.VISIBLE);
        } else {
            successDesc.setVisibility(View.VISIBLE);
        }
        // Runs for every card result, including null, so the guide or banners are set up whatever
        // the status.
        setupPairingGuide(carKeyCardInfo);
    }

    private void onActionButtonClick(View view) {
        onRetryClick();
    }

    private void showActivationDialog(CarKeyCardInfo carKeyCardInfo) {
        // When the formatted description is empty, tapping the link does nothing.
        String activationDescriptionFormatted = carKeyCardInfo.getActivationDescriptionFormatted();
        if (!TextUtils.isEmpty(activationDescriptionFormatted)) {
            if (activationDialog != null && activationDialog.isShowing()) {
                return;
            }
            // The dialog keeps the message of the first card it was built with; later calls only
            // show it again.
            if (activationDialog == null) {
                activationDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.car_key_sharing_activate_options_dialog_tip)
                        .setMessage(activationDescriptionFormatted)
                        .setPositiveButton(R.string.alert_button_roger, null)
                        .setCancelable(false)
                        .create();
            }

            activationDialog.show();
        }
    }

    private void onRetryClick() {
        // 22033 reopens CarKeyDevicePinActivity with pinAttempt 2, and CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance. 22035 finishes with result code 100. Every other code,
        // including 0 and 100, opens CarKeyListActivity and finishes.
        if (resultCode == 22033) {
            Intent intent = new Intent(mAppContext, CarKeyDevicePinActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pinAttempt", 2);
            startActivity(intent);
        } else if (resultCode == 22035) {
            setResultCode(100);
            finishActivity();
        } else {
            Intent intent = new Intent(mAppContext, CarKeyListActivity.class);
            startActivity(intent);
            finishActivity();
        }
    }

    private void setupPairingGuide(CarKeyCardInfo data) {
        // Status 14 without sharing password activation only hides the divider; neither the guide
        // nor the banners are shown.
        if (data != null && data.getStatus() == 14 && !data.isSharingPasswordActivationSupport()) {
            successLayout.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            Bundle arguments = getArguments();
            PairingConfig pairingConfig = null;
            if (arguments != null) {
                pairingConfig = arguments.getParcelable("pairingConfig");
            }
            // With pairing-end UI support, a non-scrolling guide banner pages through the config's
            // introduction items, and no banner request is made.
            if (pairingConfig != null && pairingConfig.isSupportPairingEndUI()) {
                GuideIndicatorBannerView guideBannerView = successLayout.findViewById(R.id.car_key_guide_layout);
                guideBannerView.setIndicatorBarBackground(R.drawable.car_key_viewpager_indicator_item_bg_shape_selector);
                guideBannerView.scrollIndicator(R.dimen.banner_indicator_bar_margin_bottom, 0);
                guideBannerView.setAutoScrollEnabled(false);
                guideBannerView.setData(new PairingEndPagerAdapter(mActivity), pairingConfig.getIntroductionItems());
                guideBannerView.setVisibility(View.VISIBLE);
            } else {
                // Otherwise the engine and door guide items are shown, and loadIntro is started;
                // its result reaches showBanners through the getIntroData observer.
                bannerView = successLayout.findViewById(R.id.banner);
                bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
                bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
                View carEngineGuideLayout = successLayout.findViewById(R.id.item_car_engine);
                View carDoorGuideLayout = successLayout.findViewById(R.id.item_car_door);
                carEngineGuideLayout.setVisibility(View.VISIBLE);
                carDoorGuideLayout.setVisibility(View.VISIBLE);
                viewModel.loadIntro();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBarUtils.enableHomeAsUp(mActivity);
        contentLayout = view.findViewById(R.id.content_layout);
        successLayout = view.findViewById(R.id.success_layout);
        failLayout = view.findViewById(R.id.fail_layout);
        // Exactly one of the two layouts is visible.
        successLayout.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        failLayout.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
        actionButton = view.findViewById(R.id.btn);
        if (isSuccess) {
            // These views are looked up only on success, which is also the only case in which
            // updateResultView can be called.
            successDesc = successLayout.findViewById(R.id.desc);
            successDescSubtitle = successLayout.findViewById(R.id.desc_subtitle);
            actionButton.setText(R.string.car_key_sharing_add_sharing_result_successful_btn_text);
        } else {
            // Code 100 reuses the failure layout as an in-progress page with a loading icon and
            // "adding" texts, and tracks a "next" page click as soon as the view is created.
            if (resultCode == 100) {
                failLayout.findViewById(R.id.fail_icon).setBackgroundResource(R.drawable.ic_car_key_loading);
                TextView failDesc = failLayout.findViewById(R.id.fail_desc);
                failDesc.setText(R.string.car_key_sharing_add_sharing_result_adding_title);
                failDetailDesc = failLayout.findViewById(R.id.fail_detail_desc);
                failDetailDesc.setText(R.string.car_key_sharing_add_sharing_result_adding_desc);
                actionButton.setText(R.string.door_card_alert_button_roger);
                EventParams params = new EventParams();
                params.putParam("tsm_screenName", "tsm_carKeyReceiveFinish")
                        .putParam("tsm_clickId", "next");
                OneTrackHelper.track("tsm_pageClick", params);
            } else if (resultCode == 22033) {
                failLayout.findViewById(R.id.fail_icon).setBackgroundResource(R.drawable.ic_car_key_fail);
                TextView failDesc = failLayout.findViewById(R.id.fail_desc);
                failDesc.setText(R.string.car_key_sharing_add_sharing_result_fail_device_pin);
                failDetailDesc = failLayout.findViewById(R.id.fail_detail_desc);
                // A non-empty resultDesc from the arguments wins; otherwise ErrorCodes supplies
                // the text for the code.
                failDetailDesc.setText(TextUtils.isEmpty(resultDesc) ? ErrorCodes.getErrorText(mActivity, resultCode) : resultDesc);
                actionButton.setText(R.string.retry);
            } else if (resultCode == 22035) {
                // Unlike 22033, this branch leaves fail_desc with the layout's own text.
                failLayout.findViewById(R.id.fail_icon).setBackgroundResource(R.drawable.ic_car_key_fail);
                failDetailDesc = failLayout.findViewById(R.id.fail_detail_desc);
                failDetailDesc.setText(TextUtils.isEmpty(resultDesc) ? ErrorCodes.getErrorText(mActivity, resultCode) : resultDesc);
                actionButton.setText(R.string.retry);
            } else {
                failLayout.findViewById(R.id.fail_icon).setBackgroundResource(R.drawable.ic_car_key_fail);
                failDetailDesc = failLayout.findViewById(R.id.fail_detail_desc);
                failDetailDesc.setText(TextUtils.isEmpty(resultDesc) ? ErrorCodes.getErrorText(mActivity, resultCode) : resultDesc);
                actionButton.setText(R.string.car_key_sharing_add_sharing_result_failing_btn_text);
            }
        }

        actionButton.setOnClickListener(this::onActionButtonClick);
    }

    @Override
    public boolean onBackPressed() {
        // For these two codes, back finishes with RESULT_OK instead of the default handling. The
        // retry button for 22035 finishes with 100 instead.
        if (resultCode == 22035 || resultCode == 22033) {
            setResultCode(Activity.RESULT_OK);
            finishActivity();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            resultCode = args.getInt("resultCode", -1);
            resultDesc = args.getString("resultDesc");
            keyId = args.getString("keyId");
        }

        // Without arguments resultCode is still -1, so the failure page with the default button
        // text is shown.
        isSuccess = resultCode == 0;
        if (isSuccess) {
            viewModel = new ViewModelProvider(this).get(CarKeyViewModel.class);
            viewModel.getIntroData().observe(this, this::showBanners);
            // Card data drives updateResultView, which in turn triggers setupPairingGuide and
            // possibly loadIntro.
            viewModel.getCardData().observe(this, this::updateResultView);
            viewModel.queryCard(keyId);
        }

        EventParams params = new EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyReceiveFinish")
                .putParam("tsm_carBrandName", args == null ? "" : args.getString("tsm_carBrandName"));
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_add_sharing_result_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed with the view so it is not left showing after the view is gone.
        if (activationDialog != null && activationDialog.isShowing()) {
            activationDialog.dismissWithoutAnimation();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Applies the margins to views assigned in onViewCreated.
        ViewUtil.setMarginHorizontal(contentLayout, R.dimen.car_key_pairing_result_margin_horizontal);
        ViewUtil.setMarginHorizontal(actionButton, R.dimen.button_common_horizontal_margin);
    }

    /**
     * Span for the tappable tail of the inactive-key subtitle. It holds the fragment and card
     * given at creation and opens the activation dialog for that card.
     */
    private class ActivationLinkSpan extends ClickableSpan {
        final AddSharingResultFragment fragment;
        final CarKeyCardInfo info;

        ActivationLinkSpan(AddSharingResultFragment fragment, CarKeyCardInfo info) {
            this.fragment = fragment;
            this.info = info;
        }

        @Override
        public void onClick(@NonNull View widget) {
            fragment.showActivationDialog(info);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // The base call applies the link colour; only the underline is removed afterwards.
            ds.setUnderlineText(false);
        }
    }
}
