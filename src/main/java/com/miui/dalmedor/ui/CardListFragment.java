/*
 * Screen that lists transit cards the user can issue or transfer in. It is fed by two view models
 * built here and by the base class's viewModel2. onPostCreate registers the LiveData observers,
 * the card-update receiver and the banner loads, and onViewCreated binds the views, asks for the
 * bulletin and requests location permission. A card list result from viewModel2 goes into
 * cardListViewModel, whose LiveData then calls showContent to fill the adapter. Row clicks come
 * back through CardListItemListener into openCard, which picks the next screen. The
 * transferInStarted flag ties openCard, onResume and isEmptyViewEnabled together so the list is
 * reloaded when the user returns from a transfer-in screen.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.transit.CardItemEntity;
import com.miui.tsmclient.model.CitySwitchModel;
import com.miui.tsmclient.ui.BaseTransitCardListFragment;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.CountdownDialogBuilder;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.util.CardViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.PermissionUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.dalmedor.viewmodel.CardItemListViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import decoration.DividerDecoration;
import tsm.request.BannerRequest;
import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

public class CardListFragment extends BaseTransitCardListFragment {
    /**
     * Marquee text for the bulletin; it is hidden together with the list on load errors and when
     * there is no network.
     */
    private FocusedTextView bulletinText;
    private CardItemListAdapter cardAdapter;

    /**
     * Kept so showNoticeDialog can avoid opening a second copy while one is showing, and so
     * onDestroy can dismiss it.
     */
    private CountdownDialogBuilder noticeDialog;

    /**
     * Assigned only in onPostCreate, so onResume, refreshFromCache, showCards and the observers
     * all depend on that call having run first.
     */
    private CardItemListViewModel cardListViewModel;
    private BannerViewModel bannerViewModel;
    /**
     * City shown in the adapter's location row and passed to the city picker; handleActivityResult
     * compares it with the picked city to skip reloads when the city has not changed.
     */
    private String selectedCityName;
    private RecyclerView cardRecyclerView;
    /**
     * Created in setupRecyclerView; it is both the adapter's view provider and the argument to
     * every loadCards call, so setupRecyclerView must run before onRetryClicked or onResume can
     * load.
     */
    private CardViewPreloader loadMoreHelper;
    /**
     * Set when openCard starts a transfer-in screen. On the next onResume it forces loadCards
     * without clearing the items and is then reset, and while it is set isEmptyViewEnabled returns
     * false.
     */
    private boolean transferInStarted = false;

    private void setActionBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.card_list_choose_card_to_issue);
        }
    }

    private void bindBulletinView(View resultView) {
        bulletinText = resultView.findViewById(R.id.traffic_card_bulletin);
    }

    /**
     * The click listener holds this fragment only weakly. The adapter, list and preloader created
     * here must exist before any load result or click can arrive.
     */
    private void setupRecyclerView(View view) {
        cardAdapter = new CardItemListAdapter(mActivity);
        cardAdapter.setItemClickListener(new CardListItemListener(this));
        cardRecyclerView = view.findViewById(android.R.id.list);
        cardRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cardRecyclerView.setAdapter(cardAdapter);
        cardRecyclerView.addItemDecoration(new DividerDecoration(mActivity));
        loadMoreHelper = new CardViewPreloader(mActivity, cardRecyclerView);
        cardAdapter.setViewProvider(loadMoreHelper);
    }

    /**
     * Fills the base class's error views before anything can call showError. Progress is shown
     * here and is hidden again only in showContent, once the first list arrives.
     */
    private void bindViews(View resultView) {
        errorView = resultView.findViewById(R.id.error_layout);
        messageView = resultView.findViewById(R.id.error_description);
        retryView = resultView.findViewById(R.id.button_retry);
        retryView.setOnClickListener(v -> CardListFragment.this.onRetryClicked(v));

        showProgress();

        bindBulletinView(resultView);
        setupRecyclerView(resultView);
        setActionBarTitle();
    }

    private void onCardListLoaded(List<CardItemEntity> itemEntities) {
        showContent(itemEntities);
    }

    private void onBannerLoaded(BannerEntity result) {
        cardListViewModel.onBannerLoaded(result);
    }

    /**
     * A success with data hands the first data element, a raw list, to cardListViewModel, whose
     * LiveData then drives onCardListLoaded. A success without data changes nothing. A failure
     * hides the list and the bulletin and shows the service's code and message.
     */
    private void onCardListStatus(ServiceResult result) {
        if (result.isSuccess()) {
            if (result.hasData()) {
                cardListViewModel.setCardList((List) result.data[0]);
            }
        } else {
            cardRecyclerView.setVisibility(View.GONE);
            bulletinText.setVisibility(View.GONE);
            showError(result.code, result.message);
        }
    }

    private void onHeadCardsLoaded(List cards) {
        BulletinDialogFragment.newInstance(this, cards);
    }

    private void onPendingCardsLoaded(List pendingCards) {
        cardListViewModel.setCardListWithCloudCards(pendingCards);
    }

    /**
     * The marquee runs only once the view is selected; startBulletinMarquee does that 500 ms after
     * the text is set.
     */
    private void showBulletin(String bulletinContent) {
        bulletinText.setText(bulletinContent);
        bulletinText.postDelayed(() -> startBulletinMarquee(), 500);
        bulletinText.setVisibility(View.VISIBLE);
    }

    /**
     * The pair carries the CardInfo first and the ServiceResult second. The card is updated in the
     * list whatever the outcome, and only a non-zero code goes on to handleIssueError.
     */
    private void onCardOrderResult(Pair<?, ?> orderResult) {
        cardListViewModel.updateCardInfo((CardInfo) orderResult.first);
        ServiceResult serviceResult = (ServiceResult) orderResult.second;
        int errorCode = serviceResult.code;
        if (errorCode != 0) {
            handleIssueError((CardInfo) orderResult.first, errorCode, serviceResult.message);
        }
    }

    private void onCardUpdated(CardInfo cardInfo) {
        cardListViewModel.updateCardInfo(cardInfo);
    }
    
    /**
     * Hides the error, shows progress and reloads; the new result comes back through the
     * getCardListResult observer into onCardListStatus.
     */
    private void onRetryClicked(View view) {
        errorView.setVisibility(View.GONE);
        showProgress();
        viewModel2.loadCards(loadMoreHelper);
    }

    private void startBulletinMarquee() {
        bulletinText.setSelected(true);
    }

    /**
     * If every location permission is granted, loadLocation is called and the city arrives later
     * through getCityName into setCityLocation. Otherwise a reminder string is shown in the
     * location row in place of a city.
     */
    private void onPermissionResult(Map<String, PermissionHelper.PermissionResult> results) {
        if (PermissionUtils.isAllGranted(results)) {
            viewModel2.loadLocation();
        } else {
            setCityLocation(getString(R.string.card_list_location_reminder));
        }
    }

    /**
     * Unavailable cards and all cloud cards show their toast text in an alert instead of opening.
     * If that text is empty they fall through to openCard, so a CloudTransitCardInfo with no toast
     * still reaches the transfer-in branch.
     */
    private void onCardSelected(CardInfo cardInfo) {
        if (!cardInfo.isServiceAvailable() || cardInfo instanceof CloudTransitCardInfo) {
            String cardToast = CardInfoExtra.get(cardInfo.getExtra()).getCardToast();
            if (!TextUtils.isEmpty(cardToast)) {
                showAlertDialog(cardToast);
                return;
            }
        }
        openCard(cardInfo);
    }

    /**
     * Request code 3 is the one handleActivityResult matches for the picked city.
     */
    private void chooseCity() {
        Intent intent = new Intent(mAppContext, ChooseRecommendationCityActivity.class);
        intent.putExtra("selected_city", selectedCityName);
        startActivityForResult(intent, 3);
    }

    /**
     * The "more" click inserts the cloud card items that are not yet shown after the transit card
     * in the adapter.
     */
    private void refreshFromCache() {
        cardAdapter.insertItemsAfterTransitCard(cardListViewModel.getUnshowCloudCardItems());
    }

    /**
     * A null banner item opens nothing but is still tracked, with banner id 0.
     */
    private void reportBannerClick(BannerRequest.BannerItem bannerItem) {
        if (bannerItem != null) {
            bannerItem.openLink(this, mAppContext.getString(R.string.trans_card_title));
        }
        AnalyticsTracker.getInstance().trackEvent("transit", "card_detail_banner");
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "banner").putParam("tsm_bannerId", bannerItem != null
                ? bannerItem.getBannerId() : 0).putParam("tsm_screenName", "cardList");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * An empty location falls back first to the current city from CitySwitchModel and then to a
     * placeholder string. For example, with an empty location and no stored city, the placeholder
     * is shown.
     */
    private void setCityLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            String cityName = CitySwitchModel.getCurrentCityName(mAppContext);
            selectedCityName = TextUtils.isEmpty(cityName) ? getString(R.string.nextpay_choose_issue_city_location_empty) : cityName;
        } else {
            selectedCityName = location;
        }
        cardAdapter.setLocation(selectedCityName);
    }

    /**
     * Code 1003 asks the user first and retries the unfinished order with false on confirm. Code
     * 1010 retries at once with true. Code 1004 shows the unavailable alert. For the retry paths,
     * cards that are not PayableCardInfo do nothing, and any other code is ignored.
     */
    private void handleIssueError(final CardInfo cardInfo, int errorCode, String errorMsg) {
        if (errorCode == 1003) {
            new miuix.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_title_default)
                    .setMessage(cardInfo.mCardName + getString(R.string.alert_msg_has_unsolved_order))
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cardInfo instanceof PayableCardInfo) {
                                viewModel2.processUnfinishedOrder((PayableCardInfo) cardInfo, false);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();

        } else if (errorCode == 1004) {
            handleIssueUnavailable();
        } else if (errorCode == 1010) {
            if (cardInfo instanceof PayableCardInfo) {
                viewModel2.processUnfinishedOrder((PayableCardInfo) cardInfo, true);
            }
        }
    }

    private void handleIssueUnavailable() {
        showAlertDialog(getString(R.string.card_list_issue_unavailable));
    }

    /**
     * The list is drawn expanded when cloud card items remain that have not been shown yet.
     */
    private void showCards(List<CardItemEntity> items) {
        cardAdapter.setExpanded(!CollectionUtils.isListEmpty(cardListViewModel.getUnshowCloudCardItems()));
        cardAdapter.setItems(items);
    }

    /**
     * Runs on every showContent, so the two guards stop repeats: one skips the dialog once the
     * user has confirmed it before, the other skips it while a copy is already showing.
     */
    private void showNoticeDialog() {
        if (PreferenceUtils.getBoolean(mAppContext, "key_trans_card_list_notice", false)) {
            return;
        }

        if (noticeDialog != null && noticeDialog.isShowing()) {
            return;
        }

        noticeDialog = new CountdownDialogBuilder(getActivity());
        noticeDialog.setTitle(getString(R.string.card_list_notice_dialog_title))
                .setMessage(Html.fromHtml(getString(R.string.card_list_notice_content)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tips_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored only on confirm. Because the dialog cannot be
                        // cancelled, a dialog closed any other way, such as by onDestroy, shows
                        // again next time.
                        PreferenceUtils.putBoolean(mAppContext, "key_trans_card_list_notice", true);
                        noticeDialog.dismiss();
                    }
                }, 5)
                .show();
    }

    /**
     * A null card does nothing. Null params are replaced. The result comes back under request
     * code 1.
     */
    private void openIssueNow(Bundle params, CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        if (params == null) {
            params = new Bundle();
        }
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        // Written after any caller values, so it replaces a "card_info" entry the caller may have
        // put in params.
        params.putParcelable("card_info", cardInfo);
        intent.putExtras(params);
        startActivityForResult(intent, 1);

        // Both trackers record the click: the old one with the card type, OneTrack with the card
        // group.
        Map<String, String> eventParams = new HashMap();
        eventParams.put("card_type", cardInfo.mCardType);
        AnalyticsTracker.getInstance().trackEvent("transit", "install_now_card_type", eventParams);
        OneTrackHelper.EventParams clickParams = new OneTrackHelper.EventParams();
        clickParams.putParam("tsm_clickId", "issueNow").putParam("tsm_cardGroup", cardInfo.mGroupType)
                .putParam("tsm_screenName", "cardList");
        OneTrackHelper.track("tsm_pageClick", clickParams);
    }
    
    /**
     * The recommended cloud card list is stored as JSON under "key_cloud_cached" before
     * CardListActivity starts in child mode with the parent card; no result is awaited.
     */
    private void openChildList(CardInfo parentCardInfo) {
        PreferenceUtils.putString(mAppContext, "key_cloud_cached", new Gson().toJson(cardListViewModel.getRecommendedCloudCardList()));

        Intent intent = new Intent(mAppContext, CardListActivity.class);
        Bundle params = new Bundle();
        params.putBoolean("child", true);
        params.putParcelable("card_info", parentCardInfo);
        intent.putExtras(params);
        startActivity(intent);
    }
    
    /**
     * Branches are checked in order: a cloud card starts an active transfer-in of just that card;
     * a card with children opens the child list; an issued card opens the issued-card list for
     * request code 2; a card with no recommended cloud cards opens the intro screen; otherwise a
     * passive transfer-in starts with every recommended cloud card.
     */
    private void openCard(CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }

        if (cardInfo instanceof CloudTransitCardInfo) {
            // 主动转入
            transferInStarted = true;
            Bundle params = new Bundle();
            params.putParcelable("card_info", cardInfo);
            ArrayList<CardInfo> cardInfos = new ArrayList<>();
            cardInfos.add(cardInfo);
            params.putParcelableArrayList("card_info_list", cardInfos);
            Intent intent = new Intent(mAppContext, TransferInIntroActivity.class);
            intent.putExtras(params);
            startActivity(intent);
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_clickId", "transferInNow").putParam("tsm_screenName", "cardList");
            OneTrackHelper.track("tsm_pageClick", eventParams);
            return;
        }

        if (cardInfo.isHasChildren()) {
            openChildList(cardInfo);
            return;
        }
        
        ArrayList<CardInfo> cloudCardInfos = cardListViewModel.getRecommendedCloudCards(cardInfo);

        Bundle params = new Bundle();
        if (cardInfo.mHasIssue) {
            // 已发卡，展示已发行卡列表
            params.putParcelable("card_info", cardInfo);
            cardInfo.mStatus = null;
            Intent intent = new Intent(getActivity(), IssuedTransCardListActivity.class);
            // If the issued-card list is already in the task, the activities above it are finished
            // and it comes to the front instead of a new copy stacking.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(params);
            startActivityForResult(intent, 2);
        } else if (CollectionUtils.isListEmpty(cloudCardInfos)) {
            // 未发行，展示介绍页
            openIssueNow(params, cardInfo);
        } else {
            // 被动转入
            transferInStarted = true;
            // The main card sent is the first recommended cloud card, not the card the user
            // tapped; the full list goes along with it.
            params.putParcelable("card_info", cloudCardInfos.get(0));
            params.putParcelableArrayList("card_info_list", cloudCardInfos);
            Intent intent = new Intent(mAppContext, TransferInIntroActivity.class);
            intent.putExtras(params);
            startActivity(intent);
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_clickId", "transferInNow").putParam("tsm_screenName", "cardList");
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    }

    /**
     * Every successful list passes through here, which is why the notice dialog check runs after
     * the cards are shown.
     */
    private void showContent(List<CardItemEntity> cardList) {
        hideProgress();
        errorView.setVisibility(View.GONE);
        cardRecyclerView.setVisibility(View.VISIBLE);
        showCards(cardList);
        showNoticeDialog();
    }

    protected boolean isMenuEnabled() {
        return true;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            CityInfo newCity = data.getParcelableExtra("selected_city");

            // Only a different city name triggers updateCardOrderList with the new city id;
            // picking the same city leaves the list as it is.
            if (!TextUtils.equals(selectedCityName, newCity.mCityName)) {
                Logger.d("chosen city id : " + newCity.mId);
                selectedCityName = newCity.mCityName;
                cardAdapter.setLocation(selectedCityName);
                viewModel2.updateCardOrderList(newCity.mId);
            }
        }
    }

    @Override
    protected void reloadData() {
        // Clearing the items makes onResume's empty-list check true, which then reloads.
        cardListViewModel.clearCardItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The location rationale string is passed twice, once for each entry in the request, and
        // results come back through onPermissionResult.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        viewModel2.queryBulletin("trafficCardListBulletin");
        permissionManager.requestPermissions(
                PermissionUtils.LOCATION_PERMISSIONS,
                new String[] {
                        getString(R.string.permission_location_summary),
                        getString(R.string.permission_location_summary)
                },
                results -> onPermissionResult(results)
        );
    }

    @Override
    protected boolean isEmptyViewEnabled() {
        // Disables the empty view while a transfer-in is in progress, so the list is not replaced
        // by it before onResume reloads.
        return !transferInStarted;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setHasOptionsMenu(isMenuEnabled());
        // Senders must hold the TSM_GROUP permission. onDestroy unregisters this receiver.
        ContextCompat.registerReceiver(mAppContext, cardUpdateReceiver, new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO"),
                "com.miui.dalmedor.permission.TSM_GROUP", null, ContextCompat.RECEIVER_NOT_EXPORTED);
        viewModel2.loadBulletins();

        // Falls back to "wallet" when the argument is missing or empty.
        String sourceChannel = "wallet";
        Bundle arguments = getArguments();
        if (arguments != null && !TextUtils.isEmpty(arguments.getString("extra_source_channel"))) {
            sourceChannel = arguments.getString("extra_source_channel");
        }

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "cardList").putParam("tsm_sourceChannel",
                sourceChannel);
        if (arguments != null) {
            params.putParam("tsm_channel", arguments.getString("tsm_channel"));
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", params);

        // Scoped to this fragment, so it survives configuration changes and is shared by every
        // observer registered here.
        cardListViewModel = new ViewModelProvider(this).get(CardItemListViewModel.class);
        cardListViewModel.getCardItemListLiveData().observe(this,
                cardItemEntities -> onCardListLoaded(cardItemEntities));

        bannerViewModel = new ViewModelProvider(this).get(BannerViewModel.class);
        bannerViewModel.getBannerLiveData().observe(this, bannerRequest -> onBannerLoaded(bannerRequest));
        // Both banner keys report through the same LiveData observer to
        // cardListViewModel.onBannerLoaded, which must already be assigned above.
        bannerViewModel.loadBanner(mCardInfo, "CARD_LIST_BANNER_KEY");
        bannerViewModel.loadBanner(mCardInfo, "CARD_LIST_HEAD_BANNER_KEY");

        // Each viewModel2 stream is observed with this fragment as owner and routes into the
        // matching handler above.
        viewModel2.getCardListResult().observe(this, serviceResult -> onCardListStatus(serviceResult));
        viewModel2.getBulletinContent().observe(this, bannerContent -> showBulletin(bannerContent));
        viewModel2.getCityName().observe(this, location -> setCityLocation(location));
        viewModel2.getBulletinList().observe(this, cardInfos -> onHeadCardsLoaded(cardInfos));
        viewModel2.getRepairedCards().observe(this, payableCardInfos -> onPendingCardsLoaded(payableCardInfos));
        viewModel2.getUnfinishedOrderResult().observe(this, orderResult -> onCardOrderResult(orderResult));
        viewModel2.getCardOrderResult().observe(this, cloudTransCardInfo -> onCardUpdated(cloudTransCardInfo));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_list_fragment, container, false);
    }

    @Override
    protected void refreshCardList() {
        cardListViewModel.refreshCardItemList();
    }

    @Override
    protected void onCloudCardInfoReceived(CardInfo cloudTransCard) {
        super.onCloudCardInfoReceived(cloudTransCard);
        cardListViewModel.removeCloudCard(cloudTransCard);
    }

    @Override
    protected ViewGroup getInsetsTarget(View view) {
        // Returns the list whatever view is passed in.
        return cardRecyclerView;
    }

    @Override
    protected void showNoNetworkError() {
        // Hides the list and bulletin in the same way a failed card load does, before the base
        // class shows its error.
        cardRecyclerView.setVisibility(View.GONE);
        bulletinText.setVisibility(View.GONE);
        super.showNoNetworkError();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_issue_transit_cards_other_phone, menu);
    }

    @Override
    public void onDestroy() {
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        // Pairs with the registration in onPostCreate.
        mAppContext.unregisterReceiver(cardUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // 销毁视图时关闭未关闭的对话框
        if (alertDialog != null && alertDialog.isShowing()) {
            // Allows state loss because the fragment state may already be saved here; clearing the
            // field keeps later checks off the dismissed dialog.
            alertDialog.dismissAllowingStateLoss();
            alertDialog = null;
        }
        onReleaseResources();
        super.onDestroyView();
    }

    protected void onReleaseResources() {
        // Called on every view teardown so the adapter lets go of what it holds while the fragment
        // lives on.
        cardAdapter.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three cases apply. An empty list with no transfer-in clears and loads. A started
        // transfer-in loads without clearing and resets the flag. A filled list with no
        // transfer-in does nothing. For example, returning from TransferInIntroActivity with ten
        // cards shown still reloads.
        if (cardListViewModel.getCardItemList().isEmpty() || transferInStarted) {
            if (!transferInStarted) {
                reloadData();
            }
            viewModel2.loadCards(loadMoreHelper);
            transferInStarted = false;
        }
    }

    /**
     * Holding the fragment through a WeakReference means this listener does not keep it reachable;
     * each callback returns silently once the fragment has been collected.
     */
    private static class CardListItemListener implements com.miui.dalmedor.ui.CardItemListAdapter.CardItemClickListener {
        private WeakReference<CardListFragment> fragmentRef;

        public CardListItemListener(CardListFragment cardListFragment) {
            fragmentRef = new WeakReference<>(cardListFragment);
        }

        @Override
        public void onBannerClick(BannerRequest.BannerItem bannerItem) {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.reportBannerClick(bannerItem);
        }

        @Override
        public void onCardClick(CardInfo cardInfo) {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onCardSelected(cardInfo);
        }

        /**
         * Recommended-card clicks go straight to openCard, skipping onCardSelected's toast check.
         */
        @Override
        public void onRecommendListClick(CardInfo cardInfo) {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.openCard(cardInfo);
        }

        @Override
        public void onRecommendCardClick(CardInfo cardInfo) {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.openCard(cardInfo);
        }

        @Override
        public void onMoreClick() {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.refreshFromCache();
        }

        @Override
        public void onLocationClick() {
            CardListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.chooseCity();
        }
    }
}
