/*
 * Shows the transit cards a user can issue, grouped as recommended cards, cloud cards to transfer
 * in and further cards, with an optional banner row between groups. The presenter delivers data
 * through the CardListContract.View callbacks. Each list callback rebuilds mCardList from the four
 * group lists and then calls refreshAll, which inserts the banner row when asked and pushes the
 * rows to the adapter. Turning NFC on loads the list, and a broadcast can flag one card for its
 * unfinished order. A click opens the intro, issued-list or transfer-in screen depending on the
 * card's state. Config and account queries started in doCreate fill the banners and the
 * other-phone menu item.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.TrafficCardGroupType;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.model.account.AccountCardsManager;
import tsm.request.QueryConfigRequest;
import com.miui.tsmclient.presenter.CardListContract;
import com.miui.tsmclient.presenter.CardListPresenter;
import com.miui.dalmedor.ui.account.AccountTransitCardListActivity;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.tsmclient.ui.widget.ImmersionMenu;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.tsmclient.ui.widget.TimerDialog;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.app.ActionBar;

public class CardListFragment extends BaseTransCardFragment implements CardListAdapter.OnItemClickListener, CardListContract.View {

    /**
     * Tag handed to the presenter's loadBulletin in onViewCreated to select this screen's
     * bulletin.
     */
    private static final String BULLETIN_TAG = "trafficCardListBulletin";
    /**
     * onActivityResult handles only CARD_INTRO and CHOOSE_CITY; CARD_DETAIL is passed when opening
     * the issued-card list, so its result goes only to the superclass handler.
     */
    protected static final int REQUEST_CODE_CARD_INTRO = 1;
    protected static final int REQUEST_CODE_CARD_DETAIL = 2;
    private static final int REQUEST_CODE_CHOOSE_CITY = 3;

    /**
     * Keys of the map from findCloudCardList: the SHOW list is displayed at once, while the UNSHOW
     * list is held back until onMoreItemClick merges it in.
     */
    public static final String SHOW_CLOUD_CARD_LIST = "showCloudCardList";
    public static final String UNSHOW_CLOUD_CARD_LIST = "unshowCloudCardList";

    private RecyclerView mListView;
    private CardListAdapter mAdapter;
    /**
     * Rows in adapter order, so adapter positions index straight into it. It starts as a
     * CopyOnWriteArrayList, but onMoreItemClick replaces it with a plain ArrayList.
     */
    private List<CardInfo> mCardList;
    private TimerDialog mTimerDialog;
    private QueryConfigRequest mConfigRequest;
    private View mEmptyLayout;
    private View mLayoutError;
    private TextView mErrorDescription;
    private ImageView mErrorIcon;
    private View mRetryButton;
    private FocusedTextView mBulletinTextView;
    private List<ConfigInfo.BannerInfo> mBannerList;
    /**
     * Placeholder row standing for the banner. refreshAll removes it before reinserting it, so at
     * most one banner row is present after a banner refresh.
     */
    private CardInfo mBannerInfo;
    private UpdateCardListReceiver mUpdateCardListReceiver;
    /**
     * Placeholder used when the presenter finds no recommended cards, so the recommended group and
     * its title still appear in the list.
     */
    private CardInfo mEmptyRecommendedCard;
    private List<CardInfo> mRecommendedCards;
    private List<CardInfo> mCloudTransitCards;
    /**
     * Starts empty, not null, because refreshAll reads its size and can run from the config
     * callback before any card list has arrived.
     */
    private List<CardInfo> mOtherCloudCards = new ArrayList<>();
    private List<CardInfo> mMoreCards;
    private CardListContract.Presenter mPresenter;
    private String mCurrentCityName;
    private SimpleDialogFragment mCardToastDialog;
    /**
     * Set when a transfer-in screen is opened; the next onNFCEnable then reloads the whole list
     * even when it is not empty.
     */
    private boolean mNeedUpdateCardList = false;
    private ImmersionMenu mImmersionMenu;
    private ArrayList<AccountTransitCardInfo> mOtherPhoneTransitCards;
    /**
     * Read by onCreateOptionsMenu to show the other-phone cards item; set only when the account
     * query finds cards from other phones.
     */
    private boolean mOtherPhoneTransitCardsItem = false;

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_NoTitle);

        // Created before the receiver and queries below, since clearCardList, onNFCEnable and the
        // click handlers all read it.
        mCardList = new CopyOnWriteArrayList<CardInfo>();

        mUpdateCardListReceiver = new UpdateCardListReceiver();
        // Only senders holding the given permission can deliver this action. onDestroy unregisters
        // the same receiver, so registration and removal must stay paired.
        mContext.registerReceiver(mUpdateCardListReceiver, new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO"), "com.miui.tsmclient.permission.TSM_GROUP", null);

        mPresenter.getBulletinList();

        // Both placeholders share one dummy constructor argument. The empty-recommendation row is
        // given its own aid, the recommend group id and the group title so it sorts and renders as
        // part of that group.
        mBannerInfo = new CardInfo("DUMMY");
        mEmptyRecommendedCard = new CardInfo("DUMMY");
        mEmptyRecommendedCard.mAid = "EmptyRecommendedCard";
        mEmptyRecommendedCard.mGroupType = TrafficCardGroupType.LOCATION_RECOMMEND.getId();
        mEmptyRecommendedCard.mGroupName = getResources().getString(R.string.card_list_recommend_card_group_title);

        // Both requests are asynchronous; their callbacks check isFragmentValid before touching
        // the views.
        queryConfig();
        queryAccountTransitCards();

        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "cardList");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView must run first, because the location and bulletin callbacks write to mAdapter
        // and mBulletinTextView.
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        mPresenter.getMyLocation();
        mPresenter.loadBulletin(BULLETIN_TAG);
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        if (mTimerDialog != null) {
            mTimerDialog.dismiss();
        }
        HttpClient.getInstance(mContext).cancel(mConfigRequest);
        if (mCardToastDialog != null) {
            mCardToastDialog.dismissAllowingStateLoss();
        }
        mContext.unregisterReceiver(mUpdateCardListReceiver);
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtils.i("CardListFragment onTrimMemory:" + level);
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            clearCardList();
        }
    }

    @Override
    public void onItemHeadClick(int position) {
        if (position < 0 || position >= mCardList.size()) {
            return;
        }
        Intent intent = new Intent(mContext, ChooseRecommendationCityActivity.class);
        intent.putExtra("selected_city", mCurrentCityName);
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_CITY);
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0 || position >= mCardList.size()) {
            return;
        }
        CardInfo cardInfo = mCardList.get(position);
        if (cardInfo.isServiceAvailable() && !(cardInfo instanceof CloudTransitCardInfo)) {
            startOtherActivity(cardInfo, null);
            return;
        }
        String toast = CardInfoExtra.get(cardInfo.getExtra()).getCardToast();
        if (!TextUtils.isEmpty(toast)) {
            showCardToastDialog(toast);
            return;
        }
        startOtherActivity(cardInfo, null);
    }

    @Override
    public void onPagerItemClick(int position) {
        if (position < mBannerList.size()) {
            WebViewHelper.startNextPayHybrid(this, mBannerList.get(position).mBannerLink, mContext.getString(R.string.trans_card_title));
            AnalyticManager.getInstance().recordEvent("transit", "card_detail_banner");

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "banner" + (position + 1)).put("tsm_screenName", "cardList");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    }

    @Override
    public void onMoreItemClick() {
        mCardList.clear();
        List<CardInfo> list = new ArrayList<>();

        if (ObjectUtils.isCollectionEmpty(mRecommendedCards)) {
            list.add(mEmptyRecommendedCard);
        } else {
            list.addAll(mRecommendedCards);
        }
        if (!ObjectUtils.isCollectionEmpty(mBannerList)) {
            list.add(mBannerInfo);
        }
        list.addAll(mCloudTransitCards);
        list.addAll(mOtherCloudCards);
        list.addAll(mMoreCards);
        // The banner placeholder is already placed after the recommended group, so refreshAll
        // below is called without banner insertion.
        mCardList = list;
        // The hidden cards move into the shown list and the hidden list empties, so later rebuilds
        // keep them and refreshAll turns off the "more" entry.
        mCloudTransitCards.addAll(mOtherCloudCards);
        mOtherCloudCards.clear();
        refreshAll(false);
    }

    @Override
    public void onCardListUpdated(List<CardInfo> cardList) {
        mEmptyLayout.setVisibility(View.GONE);
        mLayoutError.setVisibility(View.GONE);

        mRecommendedCards = mPresenter.findRecommendedCardList(cardList);

        Map<String, List<CardInfo>> cloudMap = mPresenter.findCloudCardList(cardList);
        mCloudTransitCards = cloudMap.get(SHOW_CLOUD_CARD_LIST);
        mOtherCloudCards = cloudMap.get(UNSHOW_CLOUD_CARD_LIST);

        mMoreCards = mPresenter.findMoreCardList(cardList);

        // No banner placeholder is added here; refreshAll(true) inserts it at the first boundary
        // between groups.
        List<CardInfo> list = new ArrayList<>();
        if (ObjectUtils.isCollectionEmpty(mRecommendedCards)) {
            list.add(mEmptyRecommendedCard);
        } else {
            list.addAll(mRecommendedCards);
        }
        list.addAll(mCloudTransitCards);
        list.addAll(mMoreCards);

        mCardList.clear();
        mCardList.addAll(list);

        refreshAll(true);
        // Runs after the list is shown, so the one-time notice appears over a loaded list.
        showIssueCardNotice();
    }

    @Override
    public void onServerUnavailable(int errorCode, String errorMsg) {
        mEmptyLayout.setVisibility(View.GONE);
        mLayoutError.setVisibility(View.VISIBLE);
        mErrorIcon.setImageResource(R.drawable.list_ic_empty);
        mErrorDescription.setText(ErrorCode.getErrorText(mContext, errorCode, errorMsg));
        mRetryButton.setVisibility(View.GONE);
    }

    @Override
    public void onNetworkUnavailable() {
        mEmptyLayout.setVisibility(View.GONE);
        mLayoutError.setVisibility(View.VISIBLE);
        mErrorIcon.setImageResource(R.drawable.icon_network_error);
        mErrorDescription.setText(R.string.no_network_error);
        mRetryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCardUpdated(CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        LogUtils.d("onCardUpdated:" + cardInfo.mCardName + ", id:" + cardInfo.mAid
                + ", hasIssue:" + cardInfo.mHasIssue + ", isReadSECorrectly:" + cardInfo.mIsReadSECorrectly
                + ", dateSource:" + cardInfo.mDataSource);

        int position = findCardInfoPosition(cardInfo);
        if (position < 0) {
            LogUtils.d(String.format("can not find card info: %s on card list.", cardInfo.mCardName));
            return;
        }
        if (position < mCardList.size()) {
            mCardList.set(position, cardInfo);
            refreshAll(false);
        }
    }

    @Override
    public void onUpdateCardListCompleted() {
        LogUtils.d("CardListFragment onUpdateCardListCompleted");
    }

    @Override
    public void onUpdateRecommendedCardList(List<CardInfo> cardList) {
        if (ObjectUtils.isCollectionEmpty(cardList)) {
            return;
        }
        mCardList.clear();
        List<CardInfo> list = new ArrayList<>();
        mRecommendedCards = mPresenter.findRecommendedCardList(cardList);
        mMoreCards = mPresenter.findMoreCardList(cardList);

        if (ObjectUtils.isCollectionEmpty(mRecommendedCards)) {
            list.add(mEmptyRecommendedCard);
        } else {
            list.addAll(mRecommendedCards);
        }
        mCardList.addAll(list);

        // The banner goes right after the recommended group, so refreshAll below does not search
        // for a boundary.
        if (!ObjectUtils.isCollectionEmpty(mBannerList)) {
            mCardList.add(mBannerInfo);
        }
        mCardList.addAll(mCloudTransitCards);
        mCardList.addAll(mMoreCards);
        refreshAll(false);
    }

    @Override
    public void onProcessUnfinishedOrderError(final CardInfo cardInfo, int errorCode, String errorMsg) {
        // Each error code picks its own response. 1003 asks before retrying, 1004 shows the
        // confirm prompt, and 1010 retries at once with the flag true. Only PayableCardInfo
        // instances are retried.
        if (errorCode == 1003) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_title_default)
                    .setMessage(cardInfo.mCardName + getString(R.string.alert_msg_has_unsolved_order))
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cardInfo instanceof PayableCardInfo) {
                                // The dialog's retry passes false, unlike the direct retry for
                                // 1010 below.
                                mPresenter.processUnfinishedOrder((PayableCardInfo) cardInfo, false);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else if (errorCode == 1004) {
            promptOrderStateNeedConfirm();
        } else if (errorCode == 1010) {
            if (cardInfo instanceof PayableCardInfo) {
                mPresenter.processUnfinishedOrder((PayableCardInfo) cardInfo, true);
            }
        }
    }

    @Override
    public void showBulletinDialog(List<BulletinResponseInfo.BulletinInfo> bulletinList) {
        BulletinDialogFragment.show(this, bulletinList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK from the intro screen reaches here. The card is looked up by
        // equality, and updateCardOrder receives the row instance from the list rather than the
        // returned copy.
        if (requestCode == REQUEST_CODE_CARD_INTRO && resultCode != Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            CardInfo cardInfo = data.getParcelableExtra("card_info");
            if (cardInfo == null) {
                return;
            }
            LogUtils.i("return from issue. resultCode:" + resultCode + ", cardInfo:" + cardInfo.mAid);

            int position = findCardInfoPosition(cardInfo);
            if (position > -1) {
                mPresenter.updateCardOrder(mCardList.get(position));
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_CITY) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            CityInfo cityInfo = data.getParcelableExtra("selected_city");
            // The adapter label and the recommendations are updated only when the chosen city's
            // name differs from the current one; the lookup goes by city id.
            if (!TextUtils.equals(mCurrentCityName, cityInfo.mCityName)) {
                LogUtils.i("chosen city id : " + cityInfo.mId);
                mAdapter.setLocation(cityInfo.mCityName);
                mPresenter.updateRecommendedCards(cityInfo.mId);
            }
        }
    }

    @Override
    protected IPresenter onCreatePresenter() {
        // mPresenter is assigned here, and doCreate and all later callbacks call it directly.
        mPresenter = new CardListPresenter();
        return mPresenter;
    }

    @Override
    protected void onNFCEnable() {
        super.onNFCEnable();
        // Loads when nothing is shown or a transfer-in screen was opened. The empty layout stays
        // visible until onCardListUpdated or an error callback hides it.
        if (mCardList.isEmpty() || mNeedUpdateCardList) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mNeedUpdateCardList = false;
            clearCardList();
            mPresenter.getCardList();
        }
    }

    @Override
    protected void onNFCDisable() {
        // Clearing on NFC off empties the list, so the next onNFCEnable always reloads.
        super.onNFCDisable();
        clearCardList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_issue_transit_cards_other_phone, menu);
        // The item stays hidden until the account query sets the flag.
        menu.findItem(R.id.menu_other_cards).setVisible(mOtherPhoneTransitCardsItem);
        return true;
    }

    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_other_cards:
                // Opening the other-phone list records that it was seen, so the "new" icon is not
                // shown again. After opening help, the common-problem case continues to the
                // superclass call.
                PrefUtils.putBoolean(mContext, "key_has_view_other_phone_transit_cards", true);
                mImmersionMenu.setNewIconVisibile(false);
                startMorePhoneCardsActivity();
                return true;
            case R.id.common_problem:
                WebViewHelper.startNextPayHybrid(this, NetworkUtil.getCommonHelpUrl(), null);
        }
        return super.doOptionsItemSelected(item);
    }

    @Override
    public void onRequestBulletinSuccess(String bulletin) {
        mBulletinTextView.setText(bulletin);
        // Selection is set 500 ms after the text; a TextView scrolls its marquee only while
        // selected.
        mBulletinTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBulletinTextView.setSelected(true);
            }
        }, 500);
        mBulletinTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProcessLocation(String cityName) {
        // The fallback order is the located city, then the cached city name, then the placeholder
        // string. The result is also what the city chooser preselects.
        if (TextUtils.isEmpty(cityName)) {
            //定位城市为空时，从SharedPrefs中读取缓存的城市名。
            String city = PrefUtils.getString(mContext, "key_switch_cache_city_name", "");
            mCurrentCityName = TextUtils.isEmpty(city) ? getString(R.string.nextpay_choose_issue_city_location_empty) : city;
        } else {
            mCurrentCityName = cityName;
        }
        mAdapter.setLocation(mCurrentCityName);
    }

    private void initView(View view) {
        mLayoutError = view.findViewById(R.id.error_layout);
        mErrorIcon = view.findViewById(R.id.error_icon);
        mErrorDescription = view.findViewById(R.id.error_description);
        mRetryButton = view.findViewById(R.id.button_retry);
        // Retry swaps the error layout for the empty layout and reloads. mEmptyLayout is assigned
        // below, before any click can happen.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutError.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mPresenter.getCardList();
            }
        });

        mEmptyLayout = view.findViewById(R.id.card_list_empty_layout);

        initBulletin(view);
        initList(view);
        initActionBar();
    }

    private void initBulletin(View view) {
        mBulletinTextView = view.findViewById(R.id.traffic_card_bulletin);
    }

    private void initList(View view) {
        mAdapter = new CardListAdapter(mContext);
        mAdapter.setItemClickListener(this);
        mListView = view.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(mAdapter);
    }

    private void initActionBar() {
        // Also called again from the account query to refresh the custom view. mImmersionMenu is
        // set only when an action bar exists.
        ActionBar actionbar = (ActionBar) getActivity().getActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.card_list_choose_card_to_issue);
            mImmersionMenu = (ImmersionMenu) getActivity().getLayoutInflater().inflate(R.layout.action_bar_immersion_light, null);
            ActionBarUtils.setActionBarCustomView(actionbar, mImmersionMenu, new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                    android.app.ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    private int findCardInfoPosition(CardInfo cardInfo) {
        // Returns -1 for null or no match. Cloud rows are skipped, so only non-cloud rows are
        // compared with equals.
        if (cardInfo == null) {
            return -1;
        }
        for (int i = 0; i < mCardList.size(); i++) {
            if (mCardList.get(i) instanceof CloudTransitCardInfo) {
                continue;
            }
            if (mCardList.get(i) != null && mCardList.get(i).equals(cardInfo)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rows keep their incoming order. A banner refresh first removes the old banner row, then
     * inserts it before the first row whose group differs from the previous one. Group types
     * A,A,B,B put the banner at index 2 with group -1. With a single group or an empty list, no
     * banner row is added.
     */
    private void refreshAll(boolean bannerChanged) {

        // order list
        orderList(mCardList);

        // banner
        if (bannerChanged) {
            mCardList.remove(mBannerInfo);
            if (mBannerList != null && mBannerList.size() > 0) {
                // The loop stops one short of the end because each step compares a row with the
                // next one.
                for (int i = 0; i < mCardList.size() - 1; ++i) {
                    CardInfo card = mCardList.get(i);
                    if (mCardList.get(i + 1).mGroupType != card.mGroupType) {
                        mBannerInfo.mGroupType = -1;
                        mCardList.add(i + 1, mBannerInfo);
                        break;
                    }
                }
            }
        }
        // The "more" entry is offered only while some cloud cards are still held back.
        if (mOtherCloudCards.size() > 0) {
            mAdapter.setShowMoreRecommendedCard(true);
        } else {
            mAdapter.setShowMoreRecommendedCard(false);
        }
        mAdapter.updateData(mCardList);
    }

    private void clearCardList() {
        // An empty list is left alone. Otherwise the adapter is given the emptied list and set
        // again on the view, which is skipped before initView has run.
        if (!mCardList.isEmpty()) {
            mCardList.clear();
            if (mListView != null) {
                if (mAdapter != null) {
                    mAdapter.updateData(mCardList);
                    mListView.setAdapter(mAdapter);
                }
            }
        }
    }

    private void startOtherActivity(CardInfo info, String order) {
        // Cloud rows open the transfer-in screen. Issued cards open the issued list. Other cards
        // open the transfer-in screen with their matching cloud card if one exists, and the intro
        // screen otherwise.
        if (info == null) {
            return;
        }
        if (info instanceof CloudTransitCardInfo) {
            // A transfer-in may change the cards, so the next onNFCEnable reloads.
            mNeedUpdateCardList = true;
            Bundle bundle = new Bundle();
            bundle.putParcelable("card_info", info);
            Intent intent = new Intent(mContext, TransferInIntroActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "transferInNow").put("tsm_screenName", "cardList");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            return;
        }
        // The lookup runs first but is used only for cards not yet issued.
        CardInfo cardInfo = isTransferInDirectly(info);
        Bundle bundle = new Bundle();
        if (info.mHasIssue) {
            bundle.putParcelable("card_info", info);
            info.mStatus = null;
            Intent intent = new Intent(getActivity(), IssuedTransCardListActivity.class);
            // CLEAR_TOP reuses an issued-list screen already in the task and closes the screens
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            this.startActivityForResult(intent, REQUEST_CODE_CARD_DETAIL);
        } else if (cardInfo == null) {
            // Only the intro path expects a result; onActivityResult then updates the order of the
            // returned card.
            Intent intent = new Intent(mContext, CardIntroActivity.class);
            bundle.putParcelable("card_info", info);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_CARD_INTRO);
            Map<String, String> params = new HashMap<>();
            params.put("card_type", info.mCardType);
            AnalyticManager.getInstance().recordEvent("transit", "install_now_card_type", params);

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "issueNow").put("tsm_screenName", "cardList");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);

        } else {
            mNeedUpdateCardList = true;
            // The bundle carries the matching cloud card, not the clicked recommended card.
            bundle.putParcelable("card_info", cardInfo);
            Intent intent = new Intent(mContext, TransferInIntroActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "transferInNow").put("tsm_screenName", "cardList");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    }

    /**
     * Only a recommended card with no transfer-in or issue order qualifies. The shown and hidden
     * cloud lists are then searched by aid, and the first cloud card with the same aid is
     * returned. A recommended card with aid X and a hidden cloud card with aid X yields the cloud
     * card.
     */
    private CardInfo isTransferInDirectly(CardInfo info) {
        if (info.mGroupType != TrafficCardGroupType.LOCATION_RECOMMEND.getId() || info.hasTransferInOrder() || info.hasIssueOrder()) {
            return null;
        }
        List<CardInfo> infos = new ArrayList<>();
        infos.addAll(mCloudTransitCards);
        infos.addAll(mOtherCloudCards);
        for (CardInfo cardInfo : infos) {
            if (TextUtils.equals(cardInfo.mAid, info.mAid)) {
                return cardInfo;
            }
        }
        return null;
    }

    private void showIssueCardNotice() {
        // The notice repeats on every full load until the user confirms, since the preference is
        // written only in the confirm handler. The dialog cannot be cancelled.
        boolean hasShown = PrefUtils.getBoolean(mContext, "key_trans_card_list_notice", false);
        if (hasShown) {
            return;
        }
        mTimerDialog = new TimerDialog(getActivity());
        mTimerDialog
                .setTitle(getString(R.string.card_list_notice_dialog_title))
                .setMessage(Html.fromHtml(getString(R.string.card_list_notice_content)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tips_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.putBoolean(mContext, "key_trans_card_list_notice", true);
                        mTimerDialog.dismiss();
                    }
                }, 5)
                .show();
    }

    private void queryConfig() {
        // A request still pending is cancelled before a new one replaces it. onDestroy cancels the
        // current one.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        mConfigRequest = new QueryConfigRequest("", new ResponseListener<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                // Banners are applied only when a config map exists and the fragment is still
                // valid. If the config arrives before the cards, refreshAll(true) inserts nothing,
                // and onCardListUpdated inserts the banner later.
                if (configInfo.getConfigMap() != null && isFragmentValid()) {
                    mBannerList = configInfo.getBannerList("CARD_LIST_V2_BANNER_LIST");
                    if (mBannerList != null && !mBannerList.isEmpty()) {
                        List<String> bannerList = new ArrayList<>();
                        for (ConfigInfo.BannerInfo bannerInfo : mBannerList) {
                            bannerList.add(bannerInfo.mBannerImg);
                        }
                        mAdapter.setBanners(bannerList);
                        refreshAll(true);
                    }
                }
            }

            @Override
            public void onFailed(int errorCode, String msgFromServer, ConfigInfo response) {
                LogUtils.e(msgFromServer);
            }
        });
        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    private void showCardToastDialog(String toast) {
        // The dialog is kept in a field so onDestroy can dismiss it.
        mCardToastDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(toast)
                .create();
        mCardToastDialog.setNegativeButton(R.string.alert_button_roger, null);
        mCardToastDialog.show(getFragmentManager(), null);
    }

    private void queryAccountTransitCards() {
        // Each call starts a new list, and the callback fills it with the account's cards that do
        // not belong to this phone.
        mOtherPhoneTransitCards = new ArrayList<>();
        new AccountCardsManager(mContext).queryAccountTransitCards(mContext, new MiTsmCallback() {
            @Override
            public void onSuccess(int tsmErrCode, Object... results) {
                if(isFragmentValid()) {
                    if (results != null && results.length > 0) {
                        if (results[0] instanceof List<?>) {
                            // The first result is copied as a list of account cards; other result
                            // types are ignored.
                            List<AccountTransitCardInfo> list = new ArrayList<>((List<AccountTransitCardInfo>) results[0]);
                            for (int i = 0; i < list.size(); i++) {
                                AccountTransitCardInfo info = list.get(i);
                                if (!info.isThisPhoneCard()) {
                                    mOtherPhoneTransitCards.add(info);
                                }
                            }
                            ActionBar actionBar = (ActionBar) getActivity().getActionBar();
                            // The menu flag and the "new" icon are set only when such cards exist
                            // and an action bar is present. The icon shows until the item has been
                            // opened once.
                            if (actionBar != null && !mOtherPhoneTransitCards.isEmpty()) {
                                mOtherPhoneTransitCardsItem = true;
                                initActionBar();
                                if (!PrefUtils.getBoolean(mContext, "key_has_view_other_phone_transit_cards", false)) {
                                    mImmersionMenu.setNewIconVisibile(true);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFail(int tsmErrCode, String errDesc, Object... results) {
                String information = "queryAccountTransitCards onFail! errorCode:" + tsmErrCode + ", errorMsg:" + errDesc;
                LogUtils.e(information);
            }
        });
    }

    private void startMorePhoneCardsActivity() {
        Intent intent = new Intent(mContext, AccountTransitCardListActivity.class);
        Bundle bundle = new Bundle();
        // The other-phone cards collected by the account query are passed on as a parcelable list.
        bundle.putParcelableArrayList("transit_cards_of_all_models", mOtherPhoneTransitCards);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void orderList(List<CardInfo> list) {
        if (list == null) {
            return;
        }
        //列表保持原有顺序，不做排序。
    }

    private class UpdateCardListReceiver extends BroadcastReceiver {

        /**
         * A broadcast without extras or without a card is ignored. A missing action type reads as
         * 0 and does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO", intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                if (!bundle.containsKey("card_info")) {
                    return;
                }
                CardInfo cardInfo = bundle.getParcelable("card_info");

                int actionType = bundle.getInt("action_type");
                // Action type 1 with a payable card marks the matching row as not read correctly
                // and redraws it, then retries that card's unfinished order with the flag true.
                if (actionType == 1 && cardInfo instanceof PayableCardInfo) {
                    int position = findCardInfoPosition(cardInfo);
                    if (position < 0 || position >= mCardList.size()) {
                        return;
                    }
                    CardInfo cardInfoInList = mCardList.get(position);

                    cardInfoInList.mIsReadSECorrectly = false;
                    refreshAll(true);
                    mPresenter.processUnfinishedOrder((PayableCardInfo) cardInfo, true);
                }
            }
        }
    }
}
