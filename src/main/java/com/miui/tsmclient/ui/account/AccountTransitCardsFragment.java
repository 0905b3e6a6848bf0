/*
 * Runs the account's main transit-card screen: a config-driven banner, three shortcut buttons, and
 * a list of this phone's cards followed by common-problem links. onViewCreated builds the adapter
 * over mListData and starts two independent requests. The card query result is posted to mHandler
 * and merged into the list in handleMessage, while the config response updates the banner directly
 * after checking that the fragment is still valid. Pull-to-refresh repeats both requests, and each
 * card query first rebuilds the list from the common problems so rows are not duplicated. Cards of
 * other phones are kept in mTransitCards and handed to the more-phone-models screen through a
 * single row.
 */
package com.miui.tsmclient.ui.account;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.model.account.AccountCardsManager;
import tsm.request.QueryConfigRequest;
import com.miui.tsmclient.ui.BaseTransCardFragment;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.widget.ImagePagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.ui.account.BaseRecyclerViewAdapter;
import com.miui.dalmedor.ui.account.AccountCardsEntryActivity;
import com.miui.dalmedor.ui.account.AccountTransitCardListActivity;
import com.miui.dalmedor.ui.account.AccountTransitCardsViewHolder;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.app.Activity;

public class AccountTransitCardsFragment extends BaseTransCardFragment<CardInfo>
        implements View.OnClickListener, ImagePagerAdapter.ImagePagerClickListener {
    /**
     * Message codes handled in handleMessage: MSG_COMMON carries an error code in arg1 and an
     * optional text in obj, and MSG_QUERY_SUCCESS carries the raw query result in obj.
     */
    private static final int MSG_COMMON = 1;
    private static final int MSG_QUERY_SUCCESS = 2;

    /**
     * Keys that mark the two kinds of Map rows; both use the CARD_VALUE layout and are told apart
     * in toBindViewHolder by which key is present.
     */
    private static final String VIEW_TYPE_MAP_KEY_MORE_PHONE_CARDS = "view_type_more_phone_cards";
    private static final String VIEW_TYPE_MAP_KEY_COMMON_PROBLEM = "view_type_common_problem";
    private AccountCardsManager mAccountCardsManager;
    private BaseRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Card rows sit at the front and common-problem rows at the end; the end position matters
     * because clicks on common problems derive their URL index from the distance to the end of the
     * list.
     */
    private ArrayList<Object> mListData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Full copy of the last successful query, including other phones' cards that the list itself
     * leaves out; it is passed on to the more-phone-models screen.
     */
    private ArrayList<AccountTransitCardInfo> mTransitCards;
    private ConfigInfo mConfigInfo;
    /**
     * Kept so a pending config request can be cancelled on re-query and in onDestroy.
     */
    private QueryConfigRequest mConfigRequest;
    private IndicatorBannerView mBannerView;
    private RecyclerView mRecyclerView;

    @Override
    protected void handleMessage(Message msg, Activity activity) {
        super.handleMessage(msg, activity);
        // Every message, success or error, ends the pull-to-refresh spinner.
        mSwipeRefreshLayout.setRefreshing(false);
        switch (msg.what) {
            case MSG_COMMON:
                // arg1 of 0 shows the generic error text; any other code is mapped by ErrorCode
                // together with the optional text in obj. For example, the offline path posts arg1
                // = 2 with no text.
                if (msg.arg1 == 0) {
                    UiUtils.showToast(activity, getString(R.string.error_common));
                } else {
                    UiUtils.showToast(activity, ErrorCode.getErrorText(activity, msg.arg1, (String) msg.obj));
                }
                break;
            case MSG_QUERY_SUCCESS:
                addAccountCardsToList(msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.trans_card_title);
        }
        // Created here, then released and nulled in onDestroy.
        mAccountCardsManager = new AccountCardsManager(mContext);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle extra) {
        View rootView = inflater.inflate(R.layout.account_transit_cards_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View fragmentView) {
        mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
        mRecyclerView.setNestedScrollingEnabled(false);

        TextView btnQuickOpen = (TextView) fragmentView.findViewById(R.id.tv_quick_open);
        btnQuickOpen.setOnClickListener(this);

        TextView btnTopUp = (TextView) fragmentView.findViewById(R.id.tv_top_up);
        btnTopUp.setOnClickListener(this);

        TextView btnContactStaff = (TextView) fragmentView.findViewById(R.id.tv_contact_staff);
        btnContactStaff.setOnClickListener(this);

        mBannerView = (IndicatorBannerView) fragmentView.findViewById(R.id.bannerView);
        mBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mBannerView.setIndicatorBarItemDimenAndInterval(R.dimen.banner_indicator_bar_item_dimen, 0);

        // The layout's root view must itself be the SwipeRefreshLayout, or this cast fails.
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView;
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both requests run again; queryAccountTransitCards clears the list itself before
                // reloading.
                queryConfig();
                queryAccountTransitCards();
            }
        });
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstance) {
        super.onViewCreated(fragmentView, savedInstance);
        // The list and adapter are built here because mRecyclerView was already found by initView
        // during doInflateView.
        mListData = new ArrayList<>();
        mRecyclerViewAdapter = new BaseRecyclerViewAdapter<Object>(mListData) {
            @Override
            protected void setViewHolder(RecyclerView.ViewHolder holder, int position) {
                toBindViewHolder((AccountTransitCardsViewHolder) holder, position);
            }

            @Override
            protected ITEM_VIEW_TYPE getItemViewType(Object data, int position) {
                 // Map rows (common problems and the more-phone-models entry) share the card
                 // layout with real cards.
                 if (data instanceof AccountTransitCardInfo) {
                    return ITEM_VIEW_TYPE.CARD_VALUE;
                } else if (data instanceof String) {
                    return ITEM_VIEW_TYPE.CATEGORY;
                } else if (data instanceof Map) {
                    return ITEM_VIEW_TYPE.CARD_VALUE;
                }

                return ITEM_VIEW_TYPE.VIEW_TYPE_NORMAL;
            }
        };


        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Queries start only after the adapter is attached, because queryAccountTransitCards
        // writes to mListData and notifies the adapter.
        queryAccountTransitCards();
        queryConfig();
    }

    @Override
    public void onDestroy() {
        // Pending messages are dropped first so a late query result never reaches handleMessage
        // after teardown; then the config request is cancelled and the manager released.
        mHandler.removeCallbacksAndMessages(null);
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        mAccountCardsManager.release();
        mAccountCardsManager = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.tv_quick_open:
                intent = new Intent(mContext, CardListActivity.class);
                break;
            case R.id.tv_top_up:
                // When online, the target depends on the issued card count: 0 issued cards opens
                // CardListActivity, and 1 or more opens IssuedTransCardListActivity. When offline,
                // a dialog is shown and intent stays null.
                if (NetworkUtil.isConnected(mContext)) {
                    int size = CardInfoManager.getInstance(mContext).getIssuedTransCardsCount();
                    intent = new Intent(mContext, size > 0 ? IssuedTransCardListActivity.class : CardListActivity.class);
                }  else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.error_network)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                break;
            case R.id.tv_contact_staff:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.mi_official_customer_service)));
                break;
            default:
                break;
        }

        // intent is null when offline or for an unknown view id, so nothing starts; SINGLE_TOP
        // reuses the target if it is already on top.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onPagerItemClick(int position) {
        // position is ignored because updateBanner supplies a single image; the click opens the
        // BANNER_LINK content and silently returns when the map or that entry is missing.
        if (mConfigInfo.getConfigMap() == null) {
            return;
        }

        ConfigInfo.ConfigItem configItem = mConfigInfo.getConfigMap().get("BANNER_LINK");
        if (configItem == null) {
            return;
        }
        WebViewHelper.startNextPayHybrid(this, configItem.mContent, getString(R.string.trans_card_title));
    }

    private void queryConfig() {
        // Cancelling the earlier request ensures that only the latest response updates the banner.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }

        mConfigRequest = new QueryConfigRequest(null, new ResponseListener<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                // Stored even when null; the banner is updated only when a config map exists and
                // the fragment is still valid.
                mConfigInfo = configInfo;
                if (mConfigInfo == null || mConfigInfo.getConfigMap() == null) {
                    return;
                }

                // Guards against touching mBannerView after the fragment has gone.
                if (!UiUtils.isFragmentValid(AccountTransitCardsFragment.this)) {
                    return;
                }
                updateBanner(mConfigInfo);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, ConfigInfo extra) {
                LogUtils.e(errorMsg);
            }
        });
        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    private void updateBanner(ConfigInfo configInfo) {
        if (configInfo.getConfigMap() == null) {
            return;
        }

        // Builds a one-image list from BANNER_IMG; the banner is made visible only here, once such
        // an entry has arrived.
        ConfigInfo.ConfigItem configItem = configInfo.getConfigMap().get("BANNER_IMG");
        if (configItem == null) {
            return;
        }

        ArrayList<String> bannerList = new ArrayList<>();
        bannerList.add(configItem.mContent);
        mBannerView.setVisibility(View.VISIBLE);
        mBannerView.updateData(this, bannerList);
    }

    private void addCommonProblemToList() {
        // Adds one Map per name in array order, so each row's distance from the list end lines up
        // with the matching URL array entry.
        String[] commonProblems = getResources().getStringArray(R.array.account_transit_card_common_problem_names);
        for (String commonProblem : commonProblems) {
            Map<String, String> map = new HashMap<>();
            map.put(VIEW_TYPE_MAP_KEY_COMMON_PROBLEM, commonProblem);
            mListData.add(map);
        }
        mRecyclerViewAdapter.notifyDataSetChanged();
    }

    private void queryAccountTransitCards() {
        // Each query clears the list and reseeds the common problems; on success, card rows are
        // inserted in front of them.
        mListData.clear();
        addCommonProblemToList();
        // When offline, the list keeps only the common problems and an error toast is posted.
        if (!NetworkUtil.isConnected(mContext)) {
            // arg1 is the error code shown for a missing network
            mHandler.obtainMessage(MSG_COMMON, 2, 0).sendToTarget();
            return;
        }

        mAccountCardsManager.queryAccountTransitCards(getActivity(), new MiTsmCallback() {
            @Override
            public void onSuccess(int requestType, Object... result) {
                // Only result[0] is forwarded; handleMessage then checks that it is a List before
                // using it.
                if (result != null && result.length > 0) {
                    mHandler.obtainMessage(MSG_QUERY_SUCCESS, result[0]).sendToTarget();
                }
            }
            @Override
            public void onFail(int errorCode, String errorMsg, Object... result) {
                LogUtils.e("queryAccountTransitCards onFail! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                mHandler.obtainMessage(MSG_COMMON, errorCode, 0, errorMsg).sendToTarget();
            }
        });
    }

    private void addAccountCardsToList(Object result) {
        if (result instanceof List) {
            mTransitCards = new ArrayList<>((List<AccountTransitCardInfo>) result);
            ArrayList<Object> tempList = new ArrayList<>();

            // The category header is added only when at least one card came back.
            if (mTransitCards.size() > 0) {
                tempList.add(getString(R.string.account_transit_cards_recycler_view_category));
            }

            for (int i = 0; i < mTransitCards.size(); i++) {
                 AccountTransitCardInfo accountTransitCardInfo = mTransitCards.get(i);

                // This phone's cards are appended until the first card of another phone, which
                // adds a single more-phone-models row and stops the loop. For example, [this,
                // this, other, this] gives header, card, card, more row; the last card appears
                // only in mTransitCards.
                if (accountTransitCardInfo.isThisPhoneCard()) {
                    tempList.add(accountTransitCardInfo);
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put(VIEW_TYPE_MAP_KEY_MORE_PHONE_CARDS, getString(R.string.account_transit_cards_more_phone_models));
                    tempList.add(map);
                    break;
                }
            }

            if (!tempList.isEmpty()) {
                // Inserted at index 0 so the common problems stay at the end of the list.
                mListData.addAll(0, tempList);
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toBindViewHolder(AccountTransitCardsViewHolder viewHolder, int position) {
        Object item = mListData.get(position);
        int viewType = mRecyclerViewAdapter.getItemViewType(position);
        if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CARD_VALUE.ordinal() && item instanceof AccountTransitCardInfo) {
            final AccountTransitCardInfo cardInfo = (AccountTransitCardInfo) item;
            viewHolder.mCardName.setText(cardInfo.getCardName());
            viewHolder.mCardStatus.setText(cardInfo.getCardStatus());

            // A card of this phone that is not in after-sale opens its detail screen; any other
            // card opens its order progress page if one is available, and otherwise the row is
            // disabled.
            if (cardInfo.isThisPhoneCard() && !cardInfo.isInAfterSale()) {
                viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startTransitDetailActivity(cardInfo.getCardType());
                    }
                });
                setItemValueEnabled(viewHolder, true);
            } else if (cardInfo.isProgressAvailable()) {
                viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountCardsEntryActivity.startTransitCardStatusH5(AccountTransitCardsFragment.this, cardInfo.getOrderId());
                    }
                });
                setItemValueEnabled(viewHolder, true);
            } else {
                setItemValueEnabled(viewHolder, false);
            }

        } else if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CARD_VALUE.ordinal() && item instanceof Map) {
            // This cast holds because every Map added to mListData is built as a HashMap.
            HashMap<String, String> moreModelsMap = (HashMap<String, String>) item;
            if (moreModelsMap.containsKey(VIEW_TYPE_MAP_KEY_COMMON_PROBLEM)) {
                viewHolder.mCardName.setText(((Map<String, String>) item).get(VIEW_TYPE_MAP_KEY_COMMON_PROBLEM));
                viewHolder.mCardStatus.setText("");

                viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Common problems are the last entries of the list, in the same order as the url array
                        String[] commonProblemUrls = mContext.getResources().getStringArray(R.array.account_transit_card_common_problem_urls);
                        // Worked example: with 3 URLs, a list size of 8 and position 6, the row is
                        // 8 - 6 = 2 from the end, giving index 3 - 2 = 1. This requires the names
                        // and URLs arrays to have the same length.
                        String url = NetworkUtil.getHtml(commonProblemUrls[commonProblemUrls.length - (mListData.size() - position)]);

                        WebViewHelper.startNextPayHybrid(AccountTransitCardsFragment.this, url, getString(R.string.trans_card_title));
                        LogUtils.d("WebViewActivity bind url is " + url);
                    }
                });

                setItemValueEnabled(viewHolder, true);
            } else if (moreModelsMap.containsKey(VIEW_TYPE_MAP_KEY_MORE_PHONE_CARDS)) {
                viewHolder.mCardName.setText(((Map<String, String>) item).get(VIEW_TYPE_MAP_KEY_MORE_PHONE_CARDS));
                viewHolder.mCardStatus.setText("");
                viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startMorePhoneCardsActivity();
                    }
                });
                setItemValueEnabled(viewHolder, true);
            }
        } else if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CATEGORY.ordinal() && item instanceof String) {
            // Header rows only show their text; they get no listener and keep their enabled state.
            viewHolder.mCategory.setText((String) item);
        }
    }

    private void startTransitDetailActivity(String cardType) {
        // The CardInfo is built from the card type alone, with null as the second argument, and
        // passed to the issued card list under "card_info".
        CardInfo cardInfo = CardInfoFactory.makeCardInfo(cardType, null);

        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", cardInfo);

        Intent intent = new Intent(mContext, IssuedTransCardListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startMorePhoneCardsActivity() {
        Intent intent = new Intent(mContext, AccountTransitCardListActivity.class);
        Bundle args = new Bundle();
        // Same key AccountTransitCardListFragment reads to build its grouped list.
        args.putParcelableArrayList("transit_cards_of_all_models", mTransitCards);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * INVISIBLE keeps the arrow's space so disabled rows stay aligned with enabled ones.
     */
    private void setItemValueEnabled(AccountTransitCardsViewHolder viewHolder, boolean isEnabled) {
        viewHolder.mItemView.setEnabled(isEnabled);
        if (isEnabled) {
            viewHolder.mArrowRight.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mArrowRight.setVisibility(View.INVISIBLE);
        }
    }
}
