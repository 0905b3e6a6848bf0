/*
 * Builds the option list on a bank card detail screen, which holds banner, activation and extra
 * options in one shared options list that is pushed to the adapter after each change. bind stores
 * the card and host fragment, adds an activation option when the card is personalized, and starts
 * a banner load whose LiveData result comes back through applyBannerEntity and setBanners. Clicks
 * come through the adapter listener set in initView: banner positions open the banner link, and
 * options are dispatched by type to SMS validation, card deletion or a URI-based activity. bind
 * must run before any click, because the handlers use cardInfo and hostFragment.
 */
package com.miui.dalmedor.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MiPayBindOptionInfo;
import com.miui.dalmedor.entity.eventbus.MiPayRemoveEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CardSettingsAdapter;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtils;

import de.greenrobot.event.EventBus;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import callback.LoggingObserver;

import decoration.DividerDecoration;

import tracking.OneTrackHelper;

import tsm.request.BannerRequest;

import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.tsmclient.ui.ValidateSmsActivity;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MiPayBindCardDetailOptionView extends LinearLayout {
    /**
     * Made in the constructor, so it exists before onFinishInflate attaches it to the
     * RecyclerView.
     */
    private MiPayBindOptionAdapter<MiPayBindOptionInfo> adapter;
    /**
     * Shared row list; every add or remove is followed by adapter.setData(options), directly or
     * through refreshOptions.
     */
    private List<MiPayBindOptionInfo> options;
    private List<BannerRequest.BannerItem> banners;
    private BankCardInfo cardInfo;
    private MiPayCardListFragment hostFragment;
    private Context context;
    private RecyclerView optionList;
    private BannerViewModel viewModel;
    /**
     * Set the first time a personalized card adds an activation row and never cleared here, so at
     * most one activation row is ever created per view.
     */
    private boolean optionAdded;
    /**
     * The single type 1 row that carries the current banner list; created on the first non-empty
     * banner set.
     */
    private MiPayBindOptionInfo bannerOption;
    private MiPayBindOptionInfo activateTimeoutOption;
    private MiPayBindOptionInfo activateOption;
    private List<MiPayBindOptionInfo> extraOptions;

    public MiPayBindCardDetailOptionView(Context context) {
        this(context, null);
    }

    public MiPayBindCardDetailOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiPayBindCardDetailOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.options = new ArrayList<>();
        // Created before inflation finishes, because initView in onFinishInflate attaches this
        // adapter and its click listener.
        this.adapter = new MiPayBindOptionAdapter<>(context);
    }

    /**
     * 绑定卡片信息
     */
    public void bind(@NonNull BankCardInfo cardInfo, @NonNull MiPayCardListFragment fragment) {
        this.cardInfo = cardInfo;
        this.hostFragment = fragment;
        // The fragment's status helper supplies both the adapter's view factory and the optional
        // banner view whose preloader goes to the banner load.
        CardSettingsAdapter statusHelper = fragment.getStatusHelper();
        adapter.setViewFactory(statusHelper);
        refreshOptions();
        refreshAdapter();
        // Creates the ViewModel and its observer only once, so repeated bind calls do not add more
        // LiveData observers; the fragment is the lifecycle owner, so updates stop when it is
        // destroyed.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(fragment).get(BannerViewModel.class);
            viewModel.getBannerLiveData().observe(fragment, (entity) -> {
                applyBannerEntity(entity);
            });
        }
        IndicatorBannerView bannerView = statusHelper.getBannerView();
        // A new banner load starts on every bind call; the preloader is null when the status
        // helper has no banner view.
        viewModel.loadBannerWithCallback(cardInfo, "MIPAY_CARD_LIST_BANNER_KEY", bannerView == null ? null : bannerView.getItemPreLoader());
    }

    private void applyBannerEntity(BannerEntity entity) {
        List<BannerRequest.BannerItem> bannerConfigurationPlatformV2List = entity.getBannerConfigurationPlatformV2List();
        // An empty or null list becomes an empty list, which setBanners ignores, so the banners
        // shown before stay in place.
        setBanners(CollectionUtils.isListEmpty(bannerConfigurationPlatformV2List) ? new ArrayList<>() : bannerConfigurationPlatformV2List);
    }

    private void refreshOptions() {
        // Adds or removes the activation row first, then gives the adapter the current list.
        if (adapter != null) {
            updateActivateOption();
            adapter.setData(options);
        }
    }

    private void updateActivateOption() {
        if (cardInfo == null) {
            return;
        }
        // An unpersonalized card drops both activation rows; ArrayList.remove returns false for a
        // null reference, so this is harmless before either row exists.
        if (!cardInfo.isCardPersonalized()) {
            options.remove(activateTimeoutOption);
            options.remove(activateOption);
            return;
        }
        if (optionAdded) {
            return;
        }
        optionAdded = true;
        // Type 2 is a timed-out activation, which the click handler turns into card deletion; type
        // 3 is a pending activation, which leads to SMS validation.
        if (cardInfo.isActivateTimeOut()) {
            activateTimeoutOption = new MiPayBindOptionInfo(0);
            activateTimeoutOption.setType(2);
            options.add(activateTimeoutOption);
        } else {
            activateOption = new MiPayBindOptionInfo(0);
            activateOption.setType(3);
            options.add(activateOption);
        }
    }

    private void deleteCard3() {
        Logger.d("deleteCard");
        // The loading dialog is shown before the work starts, is not cancelable, and is dismissed
        // in onNext or onError.
        showLoading();
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                // deleteCard runs on a new thread; its result is handled on the main thread.
                return CardInfoManager.getInstance(context).deleteCard(cardInfo, null);
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult serviceResult) {
                // The result is dropped if the fragment is gone by the time the delete completes,
                // so no toast or dismiss touches a dead screen.
                if (!ViewUtils.isFragmentValid(hostFragment)) {
                    return;
                }

                dismissLoading();
                // Code 0 means success; success posts MiPayRemoveEvent on EventBus for other
                // screens, and any other code shows a message resolved from the code and the
                // server message.
                if (serviceResult.code == 0) {
                    Toast.makeText(context, R.string.mipay_more_settings_remove_success, Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new MiPayRemoveEvent());
                } else {
                    Toast.makeText(context,
                            ErrorMessages.getErrorMessage(context, serviceResult.code, serviceResult.message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (!ViewUtils.isFragmentValid(hostFragment)) {
                    return;
                }
                dismissLoading();
                Toast.makeText(context, R.string.error_network, Toast.LENGTH_SHORT).show();
            }
        });
        // The click is tracked when deletion starts, before its result is known.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "deleteActivitingCard")
                .putParam("tsm_screenName", "mipayDetail");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void routeToSmsPage() {
        Logger.d("routeToSmsPage");
        Intent intent = new Intent(context, ValidateSmsActivity.class);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("validate_sms_request_type", ValidateSmsActivity.TransferAction.BIND_BANK_CARD);

        // Request code 3 identifies the SMS validation result to the host fragment.
        hostFragment.startForResult(intent, 3);

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "continueActivity")
                .putParam("tsm_screenName", "mipayDetail");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        // The inflated layout must contain R.id.option_list, or the setLayoutManager call fails.
        optionList = (RecyclerView) findViewById(R.id.option_list);
        optionList.setLayoutManager(new LinearLayoutManager(context));
        optionList.setHasFixedSize(true);
        optionList.setAdapter(adapter);
        optionList.addItemDecoration(new DividerDecoration(context));
        adapter.setItemClickListener(new MiPayBindOptionAdapter.OnOptionActionListener() {
            @Override
            public void onPositionClick(int position) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ViewUtils.showToast(hostFragment.getActivity(), hostFragment.getString(R.string.error_network));
                    return;
                }
                // The position indexes straight into banners, so it must fall inside the banner
                // list that was last given to the adapter.
                if (banners != null && !banners.isEmpty()) {
                    BannerRequest.BannerItem bannerItem = banners.get(position);
                    if (bannerItem != null) {
                        bannerItem.openLink(hostFragment, cardInfo == null ? "" : cardInfo.mCardName);
                    }

                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams.putParam("tsm_clickId", "banner")
                            .putParam("tsm_bannerId", bannerItem != null ? bannerItem.getBannerId() : 0)
                            .putParam("tsm_screenName", "mipayDetail");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                }
            }

            @Override
            public void onOptionClick(MiPayBindOptionInfo optionInfo) {
                // Unlike onPositionClick, this checks that the fragment is still active before
                // anything else.
                if (hostFragment == null || !hostFragment.isFragmentActive()) {
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ViewUtils.showToast(hostFragment.getActivity(), hostFragment.getString(R.string.error_network));
                    return;
                }

                if (optionInfo != null) {
                    // Type 1 (banner) and any unknown type do nothing here.
                    switch (optionInfo.getType()) {
                        case 3:
                            routeToSmsPage();
                            break;

                        case 2:
                            deleteCard3();
                            break;

                        case 0:
                            // A generic option with no option info or an empty URI is ignored
                            // without tracking.
                            if (optionInfo.getOptionInfo() == null || TextUtils.isEmpty(optionInfo.getOptionInfo().mUri)) {
                                return;
                            }
                            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                            eventParams.putParam("tsm_screenName", "mipayDetail")
                                    .putParam("tsm_clickId", optionInfo.getOptionInfo().mOptionName);
                            OneTrackHelper.track("tsm_pageClick", eventParams);

                            try {
                                // The URI is parsed into an Intent and given the card and its
                                // token id; a bad URI or a missing target activity is only logged,
                                // so the click has no visible effect.
                                Intent intent = Intent.parseUri(optionInfo.getOptionInfo().mUri, 0);
                                intent.putExtra("card_info", cardInfo);
                                intent.putExtra("tokenId", cardInfo.mVCReferenceId);
                                hostFragment.startForResult(intent, 1);
                            } catch (URISyntaxException e) {
                                Logger.e("URISyntaxException", e);
                            } catch (ActivityNotFoundException e) {
                                Logger.e("ActivityNotFoundException", e);
                            }
                            break;
                    }
                }
            }
        });
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty or null input is ignored. Example: a first call with 3 banners adds the banner row; a
     * later call with 2 banners reuses the same row, so the list never gets a second banner row.
     */
    public void setBanners(List<BannerRequest.BannerItem> banners) {
        if (CollectionUtils.isListEmpty(banners)) {
            return;
        }
        this.banners = banners;
        if (bannerOption == null) {
            bannerOption = new MiPayBindOptionInfo();
            bannerOption.setType(1);
            options.add(bannerOption);
        }
        bannerOption.setBanners(banners);
        adapter.setOptionGroups(banners);
        adapter.setData(options);
    }

    public void setExtraOptions(List<MiPayBindOptionInfo> extraOptions) {
        // Only the first call takes effect; later lists are ignored even if they differ.
        if (this.extraOptions == null) {
            this.extraOptions = extraOptions;
            options.addAll(extraOptions);
            adapter.setData(options);
        }
    }

    private void showLoading() {
        // The helpers do nothing while the fragment is inactive.
        if (hostFragment != null && hostFragment.isFragmentActive()) {
            hostFragment.setProgressCancelable(false);
            hostFragment.showErrorDialog(R.string.handle_loading);
        }
    }

    private void dismissLoading() {
        if (hostFragment != null && hostFragment.isFragmentActive()) {
            hostFragment.postHideProgress();
        }
    }
}
