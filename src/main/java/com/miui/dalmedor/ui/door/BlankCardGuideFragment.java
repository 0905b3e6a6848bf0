/*
 * Shows the guide screen for getting a door card, with a button to create a blank card and a
 * button to record an existing one. Both flows are started for a result, and a successful result
 * is passed to the host activity, which then closes. A view model loads banner data, and an
 * observer tied to the view lifecycle hides or shows the banner according to the ViewState. Each
 * successful load creates a new BlankCardGuideBanner adapter, which margin updates later refresh.
 * Clicks and the page view are reported through OneTrackHelper.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo.BannerInfo;
import com.miui.dalmedor.entity.ViewState;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.BlankCardGuideViewModel;
import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

import java.util.List;

public class BlankCardGuideFragment extends ProgressFragment implements View.OnClickListener {

    private View createButton;

    private View recordButton;

    private TextView simulateHint;

    private BlankCardGuideBanner bannerAdapter;

    private GuideIndicatorBannerView<BannerInfo> banner;
    private BlankCardGuideViewModel mViewModel;

    /**
     * Static accessor that lets the anonymous observer below read the adapter field.
     */
    static BlankCardGuideBanner getBannerAdapter(BlankCardGuideFragment blankCardGuideFragment) {
        return blankCardGuideFragment.bannerAdapter;
    }

    /**
     * Static accessor that lets the anonymous observer reach the banner view.
     */
    static GuideIndicatorBannerView getBanner(BlankCardGuideFragment blankCardGuideFragment) {
        return blankCardGuideFragment.banner;
    }

    /**
     * Static setter that the observer uses to keep the adapter it creates, so
     * updateHorizontalMargin can refresh it later.
     */
    static void setBannerAdapter(BlankCardGuideFragment blankCardGuideFragment, BlankCardGuideBanner blankCardGuideBanner) {
        blankCardGuideFragment.bannerAdapter = blankCardGuideBanner;
    }

    /**
     * Tags every click event with the same screen name, so the click id (for example "blankCard"
     * or "mifare") is the only part that differs.
     */
    private void trackClick(String str) {
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "mifareIntroduction").putParam("tsm_clickId", str);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * Starts the create flow in NewMifareCardActivity with card type 1.
     */
    private void openCreateCard() {
        Intent intent = new Intent(this.mActivity, NewMifareCardActivity.class);
        intent.putExtra("key_mifare_card_type", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Sends the record flow through a dalmedor scheme link with card type 0. Setting the package
     * limits the link so that only this app can resolve it.
     */
    private void openRecordCard() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("dalmedor://card?type=0&action=issue_mifare"));
        intent.putExtra("key_mifare_card_type", 0);
        intent.setPackage("com.miui.dalmedor");
        // Both flows use request code 1, so handleActivityResult handles them the same way.
        startActivityForResult(intent, 1);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is passed up to the host activity and closes this screen. Any other
        // result keeps the guide open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Passes the result code and data from the finished flow to whatever started this
            // activity, before closing it.
            this.mActivity.setResult(resultCode, intent);
            finishActivity();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.createButton = view.findViewById(R.id.btn_create);
        this.recordButton = view.findViewById(R.id.btn_record);
        this.simulateHint = (TextView) view.findViewById(R.id.simulate_hint);
        // Unchecked cast. The layout must declare R.id.banner as a GuideIndicatorBannerView.
        GuideIndicatorBannerView<BannerInfo> bannerView = (GuideIndicatorBannerView<BannerInfo>) view.findViewById(R.id.banner);
        this.banner = bannerView;
        this.createButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);

        // The view model is scoped to this fragment, so it is shared by later calls with the same
        // owner.
        this.mViewModel = new ViewModelProvider(this).get(BlankCardGuideViewModel.class);
        // The observer is bound to the view lifecycle owner, so it stops receiving updates once
        // the fragment's view is destroyed.
        mViewModel.getBannerLiveData().observe(getViewLifecycleOwner(), new Observer<ViewState<List<BannerInfo>>>() {
            @Override
            public void onChanged(ViewState<List<BannerInfo>> listViewState) {
                // The banner is shown only once its data has loaded successfully
                if (listViewState instanceof ViewState.Loading) {
                    BlankCardGuideFragment.getBanner(BlankCardGuideFragment.this).setVisibility(View.GONE);
                } else if (listViewState instanceof ViewState.Succeed) {
                    BlankCardGuideFragment.getBanner(BlankCardGuideFragment.this).setVisibility(View.VISIBLE);
                    // A new adapter is built on every successful load instead of reusing the old
                    // one.
                    BlankCardGuideFragment.setBannerAdapter(BlankCardGuideFragment.this, new BlankCardGuideBanner(BlankCardGuideFragment.this.getContext()));
                    // The raw List cast passes the loaded BannerInfo list to the banner together
                    // with the new adapter.
                    BlankCardGuideFragment.getBanner(BlankCardGuideFragment.this).setData(BlankCardGuideFragment.getBannerAdapter(BlankCardGuideFragment.this), (List) ((ViewState.Succeed) listViewState).getData());
                } else {
                    // Any state other than Loading or Succeed, such as a failure, also hides the
                    // banner.
                    BlankCardGuideFragment.getBanner(BlankCardGuideFragment.this).setVisibility(View.GONE);
                }
            }
        });
        // Loading starts only after the observer is registered, so no state change can be missed.
        mViewModel.loadGuideBanner2("BLANK_CARD_USER_GUIDE");
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "mifareIntroduction");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.new_blank_card_guide_fragment, viewGroup, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Compares view identity to tell the two registered buttons apart.
        if (v == this.createButton) {
            trackClick("blankCard");
            openCreateCard();
        } else if (v == this.recordButton) {
            trackClick("mifare");
            openRecordCard();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.createButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(this.recordButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(this.simulateHint, R.dimen.button_common_horizontal_margin);
        // The adapter stays null until the first successful banner load, so a margin update before
        // that only moves the views.
        if (this.bannerAdapter != null) {
            this.bannerAdapter.notifyDataSetChanged();
        }
    }
}
