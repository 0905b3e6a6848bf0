/*
 * Shows a payment QR code and bar code in a panel that slides between two resting positions.
 * Collapsed, only the footer bar hangs below a caller-given container Y; expanded, the code
 * content is visible. showQRView and updatePosition store that Y through updateLayout, which
 * resizes the code views from dimension resources and redraws the last content. A footer click
 * flips the expanded flag, animates the move, swaps the footer text, colour and arrow, and saves
 * the choice in preferences. After each placement QRViewListener gets the panel's bottom edge,
 * while showLoading, showErrorState and showQRCode swap placeholder and real code bitmaps.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.CodeBitmaps;

import miuix.animation.property.ViewProperty;

public class SwitchCardQRView extends RelativeLayout {
    /**
     * QR bitmap size in pixels, read only in updateLayout, so both stay zero until the panel is
     * first shown or positioned.
     */
    private int qrCodeWidth, qrCodeHeight;
    /**
     * Bar code size, loaded in the constructor through initDimensions and read again on every
     * updateLayout.
     */
    private int barCodeWidth, barCodeHeight;
    /**
     * Drawn into every QR bitmap through CodeBitmaps.createQrCode.
     */
    private Bitmap logoBitmap;
    private View contentContainer;
    private ImageView qrCodeView;
    private ImageView barCodeView;
    private View footerIconBar;
    private ImageView footerArrowImage;
    private TextView footerQrDesc;
    private TextView qrDescText;
    private LinearLayout qrErrorLayout;
    private ImageView qrRefreshImage;
    /**
     * Reference Y from the last showQRView or updatePosition call; both resting positions are
     * computed from it.
     */
    private float containerY;
    /**
     * Only onFooterClick changes this flag; showQRView and updatePosition read it to pick a
     * position without toggling.
     */
    private boolean expanded;
    /**
     * Background colour handed to both bitmap generators.
     */
    private int backgroundColor;
    /**
     * Last content passed to showQRCode, kept so updateLayout can redraw it at new sizes.
     */
    private String qrContent;
    /**
     * Set by showQRCode and cleared by showLoading and showErrorState; isQRReadyAndExpanded
     * depends on it.
     */
    private boolean hasQrData;
    private QRViewListener qrViewListener;

    public SwitchCardQRView(Context context) {
        this(context, null);
    }

    public SwitchCardQRView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public SwitchCardQRView(Context context, AttributeSet attr, int defStyle) {
        this(context, attr, defStyle, 0);
    }

    /**
     * Only resources are read here, because the child views are not looked up until
     * onFinishInflate.
     */
    public SwitchCardQRView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_union_pay);
        initDimensions();
        backgroundColor = getResources().getColor(R.color.nextpay_door_card_sms_bg_color);
    }

    private void initDimensions() {
        barCodeWidth = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_width);
        barCodeHeight = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_height);
    }

    /**
     * Saves the new reference Y, reapplies sizes and bottom margins from resources to the QR view,
     * its container, the bar code view and the footer bar, then redraws. It uses the children
     * bound in onFinishInflate, so it must not run before inflation finishes.
     */
    private void updateLayout(float containerY) {
        this.containerY = containerY;
        qrCodeWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_view_width);
        qrCodeHeight = getResources().getDimensionPixelSize(R.dimen.qr_code_view_height);

        ViewGroup.LayoutParams layoutParams = qrCodeView.getLayoutParams();
        layoutParams.width = qrCodeWidth;
        layoutParams.height = qrCodeHeight;
        qrCodeView.setLayoutParams(layoutParams);

        View qrCodeContainer = findViewById(R.id.qr_code_container);
        ViewGroup.LayoutParams params = qrCodeContainer.getLayoutParams();
        // Margins are applied only when the child holds RelativeLayout params; any other params
        // type keeps its current margins.
        if (params instanceof LayoutParams) {
            LayoutParams rlParams = (LayoutParams)params;
            rlParams.setMargins(0, 0, 0,
                    getResources().getDimensionPixelOffset(R.dimen.mi_pay_card_qr_margin_bottom));
            qrCodeContainer.setLayoutParams(rlParams);
        }

        barCodeWidth = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_width);
        barCodeHeight = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_height);

        ViewGroup.LayoutParams barCodeParams = barCodeView.getLayoutParams();
        if (barCodeParams instanceof LayoutParams) {
            LayoutParams rlParams = (LayoutParams)barCodeParams;
            rlParams.width = barCodeWidth;
            rlParams.height = barCodeHeight;
            rlParams.setMargins(0, 0, 0,
                    getResources().getDimensionPixelOffset(R.dimen.qr_bar_code_view_margin_bottom));
            barCodeView.setLayoutParams(rlParams);
        }

        ViewGroup.LayoutParams footerParams = footerIconBar.getLayoutParams();
        if (footerParams instanceof LayoutParams) {
            LayoutParams rlParams = (LayoutParams)footerParams;
            rlParams.height = getResources().getDimensionPixelOffset(R.dimen.footer_icon_bar_height);
            footerIconBar.setLayoutParams(rlParams);
        }

        ViewGroup.LayoutParams layoutParamsBarCode = barCodeView.getLayoutParams();
        layoutParamsBarCode.width = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_width);
        layoutParamsBarCode.height = getResources().getDimensionPixelSize(R.dimen.qr_bar_code_view_height);
        initDimensions();
        barCodeView.setLayoutParams(layoutParamsBarCode);

        // Redraws the stored content so both bitmaps match the sizes just read.
        showQRCode(qrContent);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time as sp.
        footerQrDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.qr_pay_icon_desc_text_size));
    }

    private int getQRViewHeight() {
        return (int) getResources().getDimension(R.dimen.qr_pay_card_height);
    }

    /**
     * Collapsed Y is containerY minus the panel's height above the footer (panel height less
     * footer bar height and its bottom margin). With containerY 1000, height 600, bar 80 and
     * margin 20, Y is 500 and the bottom edge sits at 1100, so the bar and margin lie below
     * containerY.
     */
    private int getQRViewOffset() {
        return (int) (containerY - (getQRViewHeight()
                - getResources().getDimension(R.dimen.footer_icon_bar_height)
                - getResources().getDimension(R.dimen.footer_icon_bar_margin_bottom)));
    }

    /**
     * Places the panel at the collapsed Y with no animation.
     */
    private void resetPosition() {
        setY(getQRViewOffset());
    }

    /**
     * The current expanded flag picks the branch, so each click moves the panel to the other
     * state.
     */
    private void onFooterClick(View view) {
        if (expanded) {
            // Collapsing slides to the collapsed Y, and the listener gets that Y plus the panel
            // height.
            ViewAnimationHelper.translateY(this, getQRViewOffset());
            contentContainer.setVisibility(VISIBLE);
            // The content container stays VISIBLE in this branch and is faded through its alpha
            // instead.
            ViewAnimationHelper.animatePropertyNoEase(contentContainer, ViewProperty.ALPHA, 0, 0);
            if (qrViewListener != null) {
                qrViewListener.onCollapsed(getQRViewOffset() + getQRViewHeight());
            }
            expanded = false;
            footerIconBar.setVisibility(VISIBLE);
            footerQrDesc.setText(getResources().getString(R.string.qr_pay_show_qr_view));
            footerQrDesc.setTextColor(getResources().getColor(R.color.switch_card_view_footer_expanded_text_color, null));
            footerArrowImage.setBackground(getResources().getDrawable(R.drawable.icon_down_expanded_arrows, null));
            ViewAnimationHelper.animatePropertyNoEase(footerArrowImage, ViewProperty.ROTATION, 0, 0);
            // Saved so that autoExpandIfNeeded repeats the user's last choice.
            PreferenceUtils.putBoolean(getContext(), PreferenceUtils.KEY_QR_VIEW_EXPANDED, false);
        } else {
            // Expanding moves to containerY minus the fold top margin. For example, containerY
            // 1000 and a margin of 40 give Y 960, and the listener then receives 960 plus the
            // panel height.
            ViewAnimationHelper.translateY(this, containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc));
            contentContainer.setVisibility(VISIBLE);

            // Alpha is set to 1 before the 0-to-1 alpha animation starts, so the content is drawn
            // even if no animation runs.
            contentContainer.setAlpha(1f);
            ViewAnimationHelper.animateObject(contentContainer, "alpha", 300, 0, null, 0f, 1f);
            if (qrViewListener != null) {
                qrViewListener.onExpanded(containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc) + getQRViewHeight());
            }
            expanded = true;
            footerIconBar.setVisibility(VISIBLE);
            footerQrDesc.setText(getResources().getString(R.string.qr_pay_hide_qr_view));
            footerQrDesc.setTextColor(getResources().getColor(R.color.switch_card_view_footer_collapsed_text_color, null));
            footerArrowImage.setBackground(getResources().getDrawable(R.drawable.icon_down_collapsed_arrows, null));
            // The arrow is rotated to 180 while expanded and back to 0 on collapse.
            ViewAnimationHelper.animatePropertyNoEase(footerArrowImage, ViewProperty.ROTATION, 180, 0);
            PreferenceUtils.putBoolean(getContext(), PreferenceUtils.KEY_QR_VIEW_EXPANDED, true);
        }
    }

    /**
     * Clicks the footer when the content is not currently shown and the saved preference, true
     * when never stored, asks for expansion. performClick goes through onFooterClick, so the move
     * is animated, the listener is notified and the choice is saved again.
     */
    public void autoExpandIfNeeded() {
        boolean expandQrView = PreferenceUtils.getBoolean(getContext(), PreferenceUtils.KEY_QR_VIEW_EXPANDED, true);
        if (!isQRViewShown() && expandQrView) {
            footerIconBar.performClick();
        }
    }

    /**
     * Makes the panel visible and places it without animation for the current state, with no
     * toggle.
     */
    public void showQRView(float offsetY) {
        setVisibility(VISIBLE);
        footerIconBar.setVisibility(VISIBLE);
        updateLayout(offsetY);
        if (expanded) {
            contentContainer.setVisibility(VISIBLE);
            // Expanded: the view jumps straight to the expanded Y, and the listener is notified
            // just as after a click.
            setY(containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc));
            if (qrViewListener != null) {
                qrViewListener.onExpanded(containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc) + getQRViewHeight());
            }
        } else {
            contentContainer.setVisibility(View.GONE);
            // Collapsed placement is posted, so setY runs after this call and the pending layout
            // changes rather than immediately.
            post(() -> resetPosition());
        }

    }

    public boolean isQRReadyAndExpanded() {
        return hasQrData && expanded;
    }

    /**
     * True only when both the content container and the panel itself are VISIBLE; a collapsed
     * panel reports false.
     */
    public boolean isQRViewShown() {
        return contentContainer.getVisibility() == VISIBLE && getVisibility() == VISIBLE;
    }

    /**
     * Like showQRView, but the move is animated, visibility is left alone and the listener is told
     * in both states.
     */
    public void updatePosition(float offsetY) {
        updateLayout(offsetY);
        if (expanded) {
            ViewAnimationHelper.translateY(this, containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc));
            if (qrViewListener != null) {
                qrViewListener.onExpanded(containerY - getResources().getDimension(R.dimen.qr_pay_container_fold_margin_top_nfc) + getQRViewHeight());
            }
        } else {
            ViewAnimationHelper.translateY(this, getQRViewOffset());
            if (qrViewListener != null) {
                qrViewListener.onCollapsed(getQRViewOffset() + getQRViewHeight());
            }
        }
    }

    /**
     * Covers the codes with placeholder images and shows the error layout with a refresh icon. The
     * layout becomes clickable and runs the caller's listener.
     */
    public void showErrorState(String errorDesc, View.OnClickListener clickListener) {
        qrErrorLayout.setVisibility(VISIBLE);
        qrRefreshImage.setVisibility(VISIBLE);
        barCodeView.setImageDrawable(getResources().getDrawable(R.drawable.qr_code_bar_img));
        qrCodeView.setImageDrawable(getResources().getDrawable(R.drawable.blur_qr_img));
        qrDescText.setText(errorDesc);
        qrErrorLayout.setClickable(true);
        qrErrorLayout.setOnClickListener(clickListener);
        // Cleared so that isQRReadyAndExpanded reports false while placeholders are shown.
        hasQrData = false;
    }

    /**
     * Uses the same placeholders as the error state, but the refresh icon is hidden and the layout
     * is not clickable.
     */
    public void showLoading() {
        qrErrorLayout.setVisibility(VISIBLE);
        qrRefreshImage.setVisibility(GONE);
        barCodeView.setImageDrawable(getResources().getDrawable(R.drawable.qr_code_bar_img));
        qrCodeView.setImageDrawable(getResources().getDrawable(R.drawable.blur_qr_img));
        qrDescText.setText(getResources().getString(R.string.qr_code_loading));
        qrErrorLayout.setClickable(false);
        hasQrData = false;
    }

    /**
     * Draws both codes at the current size fields and keeps the content for later redraws by
     * updateLayout.
     */
    public void showQRCode(String content) {
        qrContent = content;

        // Hides the loading or error layout so that it no longer covers the real codes.
        qrErrorLayout.setVisibility(GONE);
        barCodeView.setImageBitmap(CodeBitmaps.createBarCode(content, barCodeWidth, barCodeHeight,
                backgroundColor));
        qrCodeView.setImageBitmap(CodeBitmaps.createQrCode(content, qrCodeWidth, qrCodeHeight, logoBitmap,
                backgroundColor));

        hasQrData = true;
    }

    /**
     * Binds the children and starts in the collapsed look: the expanded-state arrow and text
     * colour, with the content GONE. Every public method uses these views, so inflation must
     * finish first.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentContainer = findViewById(R.id.content_container);
        barCodeView = findViewById(R.id.bar_code);
        qrCodeView = findViewById(R.id.qr_code);
        qrErrorLayout = findViewById(R.id.qr_error_ll);
        qrDescText = findViewById(R.id.qr_code_desc);
        qrRefreshImage = findViewById(R.id.qr_refresh_img);
        footerIconBar = findViewById(R.id.footer_icon_bar);
        footerArrowImage = findViewById(R.id.footer_imageview);
        footerQrDesc = findViewById(R.id.footer_qr_desc);
        footerArrowImage.setBackground(getResources().getDrawable(R.drawable.icon_down_expanded_arrows, null));
        footerQrDesc.setTextColor(getResources().getColor(R.color.switch_card_view_footer_expanded_text_color, null));
        contentContainer.setVisibility(View.GONE);
        // The footer bar is the only control that toggles between the two positions.
        footerIconBar.setOnClickListener(this::onFooterClick);
    }

    // Consume every touch so it does not reach the views underneath.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setQRViewListener(QRViewListener qrViewListener) {
        this.qrViewListener = qrViewListener;
    }

    /**
     * Both callbacks receive the panel's bottom edge Y after a move, computed as the target Y plus
     * the panel height.
     */
    public interface QRViewListener {
        void onCollapsed(float onCollapsedOffset);

        void onExpanded(float onExpandedOffset);
    }
}
