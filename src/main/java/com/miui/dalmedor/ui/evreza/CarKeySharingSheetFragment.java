/*
 * Shows a car-key sharing sheet with the product title, card cover, a QR code encoding the share
 * url and, when required, the password. The user can share it as a captured image through
 * ShareHelper, send it as text by SMS, or save it as an image. Arguments read in onPostCreate fill
 * cardInfo, url and password. Capture and share work is submitted to the inherited executor, and
 * results come back to the main thread through handler, whose pending posts are dropped in
 * onDestroy. Each share click is reported through trackShare.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ShareParams;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.CaptureContainer;
import com.miui.dalmedor.util.CodeBitmaps;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

import app.share.ShareHelper;

public class CarKeySharingSheetFragment extends ProgressFragment {
    private CaptureContainer captureContainer;
    private CarKeyCardInfo cardInfo;
    private ImageView cardCoverView;
    private View wxButton;
    private View smsButton;
    private View saveButton;
    private TextView titleView;
    private TextView subtitleView;
    private String url;
    private String password;
    /**
     * Bound to the main looper so that work finishing on executor threads can touch views and show
     * toasts. onDestroy clears its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void showShareError(Bundle bundle) {
        // Uses the bundle's "msg" when present, otherwise the generic error string.
        ViewUtils.showToast(mAppContext, bundle.getString("msg", mAppContext.getString(R.string.share_msg_an_error_occurs)));
    }

    private void enableWxButton() {
        wxButton.setEnabled(true);
    }

    private void shareToWeChat() {
        ShareParams shareParams = new ShareParams();
        shareParams.setShareType(1);
        shareParams.setMediaType(2);

        // Capture the sharing sheet if no image has been captured yet
        String imageData = captureContainer.getLastImageData();
        if (TextUtils.isEmpty(imageData)) {
            captureContainer.captureImage(false);
            imageData = captureContainer.getLastImageData();
        }

        // When no image is available the bundle stays empty, its statusCode reads as "", and the
        // error toast is shown.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(imageData)) {
            shareParams.setImageData(imageData);
            bundle = ShareHelper.getInstance(mAppContext).buildShareBundle(shareParams);
        }

        // Only statusCode "00" counts as success. Anything else, including a missing code, posts
        // the error toast using the bundle as built.
        if (!TextUtils.equals(bundle.getString("statusCode", ""), "00")) {
            Bundle result = bundle;
            handler.post(() -> showShareError(result));
        }

        // Posted whether or not sharing succeeded, so it always re-enables the button disabled in
        // onWxClick.
        handler.post(this::enableWxButton);
    }

    private void onWxClick(View view) {
        // Disabled before submitting so repeated taps cannot queue overlapping shares until
        // shareToWeChat posts enableWxButton.
        wxButton.setEnabled(false);
        executor.submit(this::shareToWeChat);
        trackShare("com.tencent.mm");
    }

    private void onSmsClick(View view) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        StringBuilder messageBody = new StringBuilder();
        // The message is part one with the product name ("" when there is no product), then part
        // two with the password only if one is set, then part three with url.
        messageBody.append(
                getString(R.string.car_key_share_sms_content_part_one, cardInfo.getProduct() == null ? "" : cardInfo.getProduct().getProductName()));
        if (!TextUtils.isEmpty(password)) {
            messageBody.append(getString(R.string.car_key_share_sms_content_part_two, password));
        }
        messageBody.append(getString(R.string.car_key_share_sms_content_part_three, url));
        shareIntent.putExtra("android.intent.extra.TEXT", messageBody.toString());
        shareIntent.setType("text/*");
        // setPackage limits which app can resolve the send intent to that one messaging package.
        shareIntent.setPackage("com.android.mms");
        startActivity(shareIntent);
        trackShare("com.android.mms");
    }

    private void onSaveSuccess() {
        ViewUtils.showToastFromResource(
                mAppContext,
                R.string.car_key_detail_save_success);
        saveButton.setEnabled(true);
    }

    private void saveImage() {
        // Runs on the executor. The success toast and the button re-enable are posted once the
        // capture call returns.
        captureContainer.captureImage(true);
        handler.post(this::onSaveSuccess);
    }

    private void onSaveClick(View view) {
        // The button stays disabled until onSaveSuccess runs on the main thread.
        saveButton.setEnabled(false);
        executor.submit(this::saveImage);
        trackShare("com.miui.gallery");
    }

    private void onCancelClick(View view) {
        finishActivity();
    }

    private void trackShare(String app) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeySharing")
                .putParam("tsm_clickId", "shareMethod")
                .putParam("tsm_shareApp", app);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void setupActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom action bar view fills the bar and carries only the cancel control, which
            // finishes the activity.
            View actionBarView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.car_key_sharing_sheet_action_bar, null);
            actionBarView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
            actionBar.setCustomView(actionBarView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupActionBar();
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        cardCoverView = view.findViewById(R.id.card_cover);
        wxButton = view.findViewById(R.id.btn_wx);
        saveButton = view.findViewById(R.id.btn_save);
        smsButton = view.findViewById(R.id.btn_sms);
        captureContainer = view.findViewById(R.id.capture_container);
        titleView.setText(String.format(getString(R.string.car_key_ui_info_title),
                cardInfo.getProduct() == null ? "" : cardInfo.getProduct().getProductName()));
        subtitleView.setText(getString(R.string.car_key_ui_info_subtitle));
        ImageView qrCodeView = view.findViewById(R.id.qr_code);
        Logger.debug("URL_H5: " + url);
        // The QR bitmap is sized from qr_code's current width and height and uses the lowest ZXing
        // error correction level, L.
        Bitmap qrCode = CodeBitmaps.createQrCodeWithLevel(url, qrCodeView.getWidth(), qrCodeView.getHeight(),
                null, mActivity.getColor(R.color.white), com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L);
        qrCodeView.setImageBitmap(qrCode);
        String cardArt = cardInfo.getProduct() == null ? "" : cardInfo.getProduct().getCardArt();
        // Passes ic_transport_default as the default drawable. A missing product gives an empty
        // art url.
        ViewUtils.loadImage(cardArt, cardCoverView,
                R.drawable.ic_transport_default);
        CarKeyCardInfo.SharingConfig sharingConfig = cardInfo.getSharingConfig();
        // The password tip appears only when the sharing config exists, requires a password, and a
        // non-empty password was passed in. Otherwise the tip keeps its layout visibility.
        if (sharingConfig != null && sharingConfig.isSharingPasswordRequired() && !TextUtils.isEmpty(password)) {
            View pwdTip = view.findViewById(R.id.ll_pwd_tip);
            pwdTip.setVisibility(View.VISIBLE);
            TextView pwdText = pwdTip.findViewById(R.id.car_key_pwd);
            pwdText.setText(password);
        }
        wxButton.setOnClickListener(this::onWxClick);
        smsButton.setOnClickListener(this::onSmsClick);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Reads card_info, extra_data (the share url) and pwd from the arguments. With no
        // arguments these fields stay null.
        Bundle cardBundle = getArguments();
        if (cardBundle != null) {
            cardInfo = cardBundle.getParcelable("card_info");
            url = cardBundle.getString("extra_data");
            password = cardBundle.getString("pwd");
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        // Page-view event tagged with the product name, which is empty when the card has no
        // product.
        eventParams.putParam("tsm_screenName", "tsm_carKeySharing")
                .putParam("tsm_carBrandName", cardInfo.getProduct() == null ? "" : cardInfo.getProduct().getProductName());
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                  Bundle bundle) {
        return layoutInflater.inflate(R.layout.car_key_sharing_sheet, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Drops any pending posts so toasts and button updates queued by executor work do not run
        // after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(captureContainer, R.dimen.car_key_sharing_sheet_page_padding_horizontal);
        ViewUtils.setTopMargin(captureContainer, R.dimen.car_key_sharing_sheet_page_container_margin_top);
        View contentView = getView();
        // captureContainer margins are set first. The bottom content padding is skipped when the
        // fragment has no view.
        if (contentView == null) {
            return;
        }
        ViewUtils.setContentHorizontalPadding((LinearLayout) contentView.findViewById(R.id.content_bottom), R.dimen.common_horizontal_padding, R.dimen.common_extra_horizontal_padding);
    }
}
