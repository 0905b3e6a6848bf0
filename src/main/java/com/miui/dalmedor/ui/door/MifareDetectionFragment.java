/*
 * Card-detection guide screen. It sets the action-bar title, wires the supported-list tip to open
 * the supported-area hybrid page, and runs a detection timeout. onStart posts message 20 to
 * mainHandler with a 5000 ms delay and onPause removes it, so the timeout fires only while the
 * screen stays in front. When it fires, timedOut is set and the description switches to the
 * time-out tip. loadBanner shows bannerInfo's image, with a built-in guide drawable as the
 * fallback.
 */
package com.miui.dalmedor.ui.door;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import tracking.OneTrackHelper;

public class MifareDetectionFragment extends BaseCardFragment {
    protected TextView titleView;
    protected TextView descView;
    protected URLImageView guideBannerView;
    protected TextView supportListTipView;
    /**
     * Set when the timeout message arrives; nothing in this class clears it.
     */
    protected boolean timedOut = false;
    protected ConfigInfo.BannerInfo bannerInfo;
    /**
     * Relative path, made into a full URL by NetworkUtils.buildUrl when the page opens.
     */
    private static String supportedAreaUrl = "views/doorCard/protocols/supportedArea.html";

    protected void loadBanner() {
        // Without bannerInfo, an empty URL is passed and the view is left with the
        // read_entrance_card_guide drawable given for both fallback arguments.
        String url = bannerInfo != null ? bannerInfo.getBannerImgURL((Application) mAppContext) : "";
        guideBannerView.loadUrl(url, R.drawable.read_entrance_card_guide, R.drawable.read_entrance_card_guide);
    }

    @Override
    public void onAccountVerified() {
        super.onAccountVerified();
        // Replaces the description with the new-card guide text, overwriting the time-out tip if
        // it is showing.
        descView.setText(R.string.nextpay_new_mifare_card_guide_desc);
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);
        // Message 20 is the detection timeout posted in onStart; the base class has already
        // handled the message above.
        if (msg.what == 20) {
            timedOut = true;
            descView.setText(R.string.door_card_find_card_time_out_tip);
        }
    }

    protected void updateTitle() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nextpay_door_card_check_title);
        }
    }


    @Override
    public void onPause() {
        // Leaving the screen cancels a pending timeout. A return that passes through onStart posts
        // a fresh 5000 ms one.
        mainHandler.removeMessages(20);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mainHandler.sendEmptyMessageDelayed(20, 5000);
    }

    private View.OnClickListener supportTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == supportListTipView) {
                openSupportedAreaPage();
            }
        }
    };

    private void openSupportedAreaPage() {
        // Opens the page titled with the entrance_card_emulation string, then records a support
        // click on the mifareDetection screen.
        NextPayNavigator.openHybrid(this, NetworkUtils.buildUrl(supportedAreaUrl), getString(R.string.entrance_card_emulation));

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.
                putParam("tsm_clickId", "support").
                putParam("tsm_screenName", "mifareDetection");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.title);
        descView = view.findViewById(R.id.desc);
        guideBannerView = view.findViewById(R.id.guide);
        supportListTipView = view.findViewById(R.id.support_list_tip);
        supportListTipView.setOnClickListener(supportTipClickListener);
        // Sets the title on the activity's action bar, and does nothing when the activity has
        // none.
        updateTitle();
    }
}
