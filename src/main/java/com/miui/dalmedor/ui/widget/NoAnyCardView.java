/*
 * Renders a panel with three add-card entries (transit, mifare, mipay), a cancel button, a
 * do-not-prompt button and a guide banner of card pages. Clicks are forwarded to an
 * OnCardActionListener, and each click is also logged as one tracking event. Card pages arrive
 * through setCardPages, which builds the banner adapter at once unless the device reports a closed
 * flip state. In that case the pages are kept, and the adapter is built later from
 * applyButtonMargins, the callback given to ConfigurationHelper, once the device reports it is
 * open. setOnLayoutClickListener must be called before any click reaches onClick.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.ui.door.SwitchCardGuideBannerAdapter;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewUtil;

import java.util.List;

public class NoAnyCardView extends LinearLayout implements View.OnClickListener {

    /**
     * Created lazily by refreshAdapter and then reused; while it is null the banner has no data
     * yet.
     */
    private SwitchCardGuideBannerAdapter cardAdapter;
    private SwitchCardGuideBannerAdapter.OnItemClickListener itemClickListener;
    /**
     * Pages from the last setCardPages call, kept so that a deferred refreshAdapter can still show
     * them.
     */
    private List<SwipeCardPageResourcesInfo> cardPages;
    private OnCardActionListener actionListener;
    private ConfigurationHelper configurationHelper;
    private GuideIndicatorBannerView<SwipeCardPageResourcesInfo> bannerView;
    private TextView backView;
    private TextView noPromptView;
    private View bottomLayout;

    public NoAnyCardView(Context context) {
        this(context, null);
    }

    public NoAnyCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoAnyCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NoAnyCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_no_any_card, this, true);
        bannerView = findViewById(R.id.switch_card_no_data_guide_layout);
        CommonSingleLineItemView transitLayout = findViewById(R.id.transit_layout);
        transitLayout.setOnClickListener(this);
        transitLayout.setLocalLogo(R.drawable.icon_transit);
        transitLayout.setTitle(getResources().getString(R.string.card_detail_issue_card));
        CommonSingleLineItemView mifareLayout = findViewById(R.id.mifare_layout);
        mifareLayout.setOnClickListener(this);
        mifareLayout.setLocalLogo(R.drawable.icon_mifare);
        mifareLayout.setTitle(getResources().getString(R.string.add_mifare_card));
        CommonSingleLineItemView mipayLayout = findViewById(R.id.mipay_layout);
        mipayLayout.setOnClickListener(this);
        mipayLayout.setLocalLogo(R.drawable.icon_mipay);
        mipayLayout.setTitle(getResources().getString(R.string.add_mipay_card));
        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        noPromptView = findViewById(R.id.no_prompt);
        noPromptView.setOnClickListener(this);
        // Configuration changes from onConfigurationChanged go to this helper together with the
        // callback that re-applies button margins and banner size.
        configurationHelper = new ConfigurationHelper(context, () -> NoAnyCardView.this.applyButtonMargins(context));
        DensityUtils.setBannerSize(context, bannerView);
        bottomLayout = findViewById(R.id.bottom_layout);
    }

    private void applyButtonMargins(Context context) {
        ViewUtil.setMarginHorizontal(findViewById(R.id.back), R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(findViewById(R.id.no_prompt), R.dimen.button_common_horizontal_margin);
        DensityUtils.setBannerSize(context, bannerView);
        // Builds the adapter only if it was never built, which picks up pages that setCardPages
        // held back while the flip device was closed.
        if (DeviceUtils.isFlipDeviceOpen(getContext()) && cardAdapter == null) {
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        // The item click listener is attached only when the adapter is created, so a listener
        // passed to a later setCardPages call does not reach an existing adapter.
        if (cardAdapter == null) {
            cardAdapter = new SwitchCardGuideBannerAdapter(getContext());
            cardAdapter.setOnItemClickListener(itemClickListener);
        }
        bannerView.setData(cardAdapter, cardPages);
    }

    public void applyDimens() {
        ViewUtil.setTopMargin(bannerView, R.dimen.switch_card_guide_banner_layout_margin_vertical);
        ViewUtil.setBottomMargin(bannerView, R.dimen.switch_card_guide_banner_layout_margin_vertical);
        ViewUtil.setTopMargin(bottomLayout, R.dimen.miuix_appcompat_dialog_panel_vertical_padding);
        ViewUtil.setBottomMargin(bottomLayout, R.dimen.button_common_vertical_margin);
        // The size is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time.
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.switch_card_no_card_button_text_size);
        backView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        noPromptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);

        ViewUtil.setBackgroundFromAttr(backView, miuix.appcompat.R.attr.primaryButtonBackground);
        ViewUtil.setBackgroundFromAttr(noPromptView, miuix.appcompat.R.attr.buttonBackground);
    }

    public void setBannerVisibility(int visibility) {
        bannerView.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // One event is built per click; the ifs are independent, so a view id that matches none of
        // them still sends the event, only without a tsm_clickId.
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "nfcGuidance");
        if (v.getId() == R.id.transit_layout) {
            eventParams.putParam("tsm_clickId", "transit");
            actionListener.onTransitClick(v.getId());
        }
        if (v.getId() == R.id.mifare_layout) {
            eventParams.putParam("tsm_clickId", "mifare");
            actionListener.onMifareClick(v.getId());
        }
        if (v.getId() == R.id.mipay_layout) {
            eventParams.putParam("tsm_clickId", "mipay");
            actionListener.onMipayClick(v.getId());
        }
        if (v.getId() == R.id.back) {
            eventParams.putParam("tsm_clickId", "cancel");
            actionListener.onCancelClick();
        }
        if (v.getId() == R.id.no_prompt) {
            eventParams.putParam("tsm_clickId", "doNotPrompt");
            actionListener.onNoPromptClick();
        }
        OneTrackHelper.track("tsm_switchClick", eventParams);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationHelper.onConfigurationChanged(newConfig);
    }

    /**
     * Stores both values first so that refreshAdapter, now or later, works from the latest pages
     * and listener.
     */
    public void setCardPages(SwitchCardGuideBannerAdapter.OnItemClickListener listener, List<SwipeCardPageResourcesInfo> cardPages) {
        itemClickListener = listener;
        this.cardPages = cardPages;
        // Skipped only when the device reports a closed flip state; on any other device the banner
        // is filled at once.
        if (!DeviceUtils.isFlipDeviceClosed(getContext())) {
            refreshAdapter();
        }
    }

    public void setOnLayoutClickListener(OnCardActionListener listener) {
        actionListener = listener;
    }

    public void setVisibilityOfNoPromptLayout(int visibility) {
        if (noPromptView != null) {
            noPromptView.setVisibility(visibility);
        }
    }

    /**
     * Callbacks for the five buttons; the three add-card callbacks receive the clicked view's id.
     */
    public interface OnCardActionListener {

        void onTransitClick(int layoutId);

        void onMifareClick(int layoutId);

        void onMipayClick(int layoutId);

        void onCancelClick();

        void onNoPromptClick();
    }
}
