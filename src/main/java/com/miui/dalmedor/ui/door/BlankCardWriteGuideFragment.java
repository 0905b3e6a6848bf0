/*
 * Guide screen shown before writing a blank card. It reads an aid from its arguments and loads
 * guide banners through BlankCardGuideViewModel, showing the banner only after a successful load.
 * It offers write-now and write-later buttons. Write now opens DoubleClickActivity for the aid
 * with the blankCardIssuing source, while write later sets RESULT_OK. Any click then finishes the
 * host activity. The page view and each button click are reported to OneTrackHelper under the
 * mifareBlankCardInstructions screen name.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.ViewState;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.quick.DoubleClickActivity;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.BlankCardGuideViewModel;
import tracking.OneTrackHelper;

import java.util.List;

public class BlankCardWriteGuideFragment extends ProgressFragment implements View.OnClickListener {
    private View writeNowButton;
    private View writeLaterButton;
    private GuideIndicatorBannerView<ConfigInfo.BannerInfo> bannerView;
    private BlankCardGuideBanner bannerAdapter;
    private BlankCardGuideViewModel viewModel;
    /**
     * Read from the aid argument. When it is null or empty, write now starts nothing and the click
     * only closes the screen.
     */
    private String aid;

    private void trackClick(String id) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.
                putParam("tsm_screenName", "mifareBlankCardInstructions").
                putParam("tsm_clickId", id);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * After an account is bound, the screen closes with RESULT_OK, the same outcome as write
     * later.
     */
    @Override
    protected void onAccountBound() {
        onWriteLater();
        finishActivity();
    }

    private void onWriteLater() {
        setResultCode(Activity.RESULT_OK);
        finishActivity();
    }

    private void onWriteNow() {
        // Needs both an attached activity and a non-empty aid; otherwise no intent is started.
        if (mActivity != null && !TextUtils.isEmpty(aid)) {
            startActivity(DoubleClickActivity.createIntent(mActivity, aid, "blankCardIssuing", false));
            finishActivity();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            aid = getArguments().getString("aid");
        }
        writeNowButton = view.findViewById(R.id.btn_write_now);
        writeLaterButton = view.findViewById(R.id.btn_write_later);
        bannerView = view.findViewById(R.id.banner);
        writeNowButton.setOnClickListener(this);
        writeLaterButton.setOnClickListener(this);

        viewModel = new ViewModelProvider(BlankCardWriteGuideFragment.this).get(BlankCardGuideViewModel.class);
        viewModel.getBannerLiveData().observe(getViewLifecycleOwner(), new Observer<ViewState<List<ConfigInfo.BannerInfo>>>() {
            @Override
            public void onChanged(ViewState<List<ConfigInfo.BannerInfo>> bannerInfoViewState) {
                // Loading hides the banner, and so does every state other than Succeed, so a
                // failed load leaves only the buttons on the page.
                if (bannerInfoViewState instanceof ViewState.Loading) {
                    bannerView.setVisibility(View.GONE);
                } else if (bannerInfoViewState instanceof ViewState.Succeed) {
                    bannerView.setVisibility(View.VISIBLE);
                    // A new adapter is made on each successful load, and updateHorizontalMargin
                    // refreshes whichever adapter is current.
                    bannerAdapter = new BlankCardGuideBanner(getContext());
                    bannerView.setData(bannerAdapter, ((ViewState.Succeed<List<ConfigInfo.BannerInfo>>) bannerInfoViewState).getData());
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            }
        });
        // Starts loading banners for the BLANK_CARD_WRITE_GUIDE key. The observer registered above
        // receives the loading and result states.
        viewModel.loadGuideBanner2("BLANK_CARD_WRITE_GUIDE");

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mifareBlankCardInstructions");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blank_card_write_guide_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == writeNowButton) {
            trackClick("now");
            onWriteNow();
        } else if (v == writeLaterButton) {
            trackClick("later");
            onWriteLater();
        }
        // Runs after every click. Write now with no aid still closes the screen, and for both
        // buttons this follows the finish already done in their handlers.
        finishActivity();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(writeLaterButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(writeNowButton, R.dimen.button_common_horizontal_margin);

        // Null until the first successful banner load, so no refresh happens before then.
        if (bannerAdapter != null) {
            bannerAdapter.notifyDataSetChanged();
        }
    }
}
