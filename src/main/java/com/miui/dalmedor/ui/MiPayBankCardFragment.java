/*
 * Shows Mi Pay guide banners with an add bank card button, switching between the banner and error
 * layouts as the presenter calls back. onResume loads the banners only once; later resumes show
 * the cached copy again. The add button first runs GartazaHelper's checkBeforeRecharge, then opens
 * the bank card intro with this fragment's arguments. A RESULT_OK for request code 1 posts
 * MiPayBindEvent(true) on EventBus. bindPresenter is created in onPostCreate, receives every
 * activity result and is released in onDestroy.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.eventbus.MiPayBindEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.presenter.MiPayGuideBannerView;
import com.miui.tsmclient.presenter.MiPayUnbindGuideBannerPresenterImpl;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.BannerAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;

import de.greenrobot.event.EventBus;

import mvp.BasePresenter;

import gartaza.GartazaHelper;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.ActionBar;

public class MiPayBankCardFragment extends BankCardBaseFragment implements MiPayGuideBannerView {

    private MiPayUnbindGuideBannerPresenterImpl presenter;
    /**
     * Set before the first load, so later resumes never load again. After a failed load only the
     * retry button loads again.
     */
    public boolean bannersLoaded = false;
    private GuideIndicatorBannerView bannerView;
    private LinearLayout errorLayout;
    private TextView errorDescription;
    private Button retryButton;
    private Button addBankButton;
    /**
     * Cached copy of the banners last shown, reused by onResume. It stays null until showBanners
     * first runs.
     */
    private List<ConfigInfo.BannerInfo> bannerInfos;
    private GartazaHelper bindPresenter;

    /**
     * Without a network connection only a toast is shown. The intro runs under request code 1,
     * which onActivityResult checks.
     */
    private void startBankCardIntro() {
        if (!NetworkUtils.isNetworkConnected(mAppContext)) {
            ViewUtil.showToast(getActivity(), getString(R.string.error_network));
            return;
        }
        Intent intent = new Intent(getActivity(), BankCardIntroActivity.class);
        intent.putExtras(getArguments());
        startForResult(intent, 1);
    }

    /**
     * QR bank cards use a separate banner list key. The progress indicator stays up until a show
     * callback hides it.
     */
    private void loadBannerList() {
        showProgress();
        if (mCardInfo.isQrBankCard()) {
            presenter.loadMiPayGuideBannerList(null, "PAGER_MIPAY_BANNER_LIST_FOR_QR");
        } else {
            presenter.loadMiPayGuideBannerList(null, "PAGER_MIPAY_BANNER_LIST");
        }
    }

    /**
     * Builds a new adapter on each call, so showing the cache again rebuilds the banner pages.
     */
    private void updateBannerView() {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setData(new BannerAdapter(getContext()), bannerInfos);
    }

    /**
     * The failure callbacks share one layout: the message changes, retry is shown, and the add
     * button and banners are hidden.
     */
    @Override
    public void showNoNetwork() {
        hideProgress();
        errorDescription.setText(getString(R.string.no_network_error));
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        addBankButton.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes do nothing when the last load failed or returned no banners, because the
        // cache is then null or empty.
        if (!bannersLoaded) {
            bannersLoaded = true;
            loadBannerList();
        } else if (bannerInfos != null && !bannerInfos.isEmpty()) {
            updateBannerView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the bank card intro started from the add button
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new MiPayBindEvent(true));
        }
        // Every result reaches bindPresenter, whatever the request code or result.
        bindPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initData() {
        // Titles the action bar and resets its custom view, but only when the activity has an
        // action bar.
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.bind_bank_mipay_add);
            ActionBarUtils.setCustomView(actionBar, null, null);
        }
    }

    /**
     * Same layout as showNoNetwork, with the service-unavailable message.
     */
    @Override
    public void showEmptyBanners() {
        hideProgress();
        errorDescription.setText(R.string.mipay_service_unavailable);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        addBankButton.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
    }

    @Override
    protected void initViews(View root) {
        bannerView = root.findViewById(R.id.guide_banner_view);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        bannerView.moveIndicator(R.dimen.banner_indicator_bar_item_dimen_selected_width,
            R.dimen.banner_indicator_bar_item_dimen_selected_height);
        errorLayout = root.findViewById(R.id.error_layout);
        errorDescription = root.findViewById(R.id.error_description);
        retryButton = root.findViewById(R.id.button_retry);
        // Retry goes through loadBannerList, so progress is shown again while the new request
        // runs.
        retryButton.setOnClickListener(view -> loadBannerList());
        addBankButton = root.findViewById(R.id.add_bank);
        addBankButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The intro opens only from onSuccess. Any other outcome of the check is handled
                // by BaseGartazaCallback.
                bindPresenter.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(bindPresenter) {
                    @Override
                    public void onSuccess() {
                        startBankCardIntro();
                    }
                });
            }
        });
    }

    @Override
    public void showLoadError(int errorCode, String message) {
        hideProgress();
        // The message is resolved from the error code and the server message by ErrorMessages.
        errorDescription.setText(ErrorMessages.getErrorMessage(mAppContext, errorCode, message));
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        addBankButton.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // bindPresenter exists only from here on. onActivityResult, onDestroy and the add button
        // all rely on this step having run.
        bindPresenter = new GartazaHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mipay_unbind_fragment, container, false);
    }

    @Override
    protected BasePresenter createPresenter() {
        presenter = new MiPayUnbindGuideBannerPresenterImpl();
        return presenter;
    }

    @Override
    public void onDestroy() {
        bindPresenter.release();
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(addBankButton, R.dimen.button_common_horizontal_margin);
    }

    @Override
    public void showBanners(List<ConfigInfo.BannerInfo> bannerInfos) {
        hideProgress();
        bannerView.setVisibility(View.VISIBLE);
        addBankButton.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (this.bannerInfos == null) {
            this.bannerInfos = new ArrayList<>();
        }
        this.bannerInfos.clear();
        this.bannerInfos.addAll(bannerInfos);
        updateBannerView();
    }
}
