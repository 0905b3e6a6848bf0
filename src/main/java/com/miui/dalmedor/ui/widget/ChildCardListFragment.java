/*
 * Shows the child transit cards of one card group and routes a tapped card to issuing,
 * transferring in or viewing an issued card. In onCreate it registers a card-update receiver,
 * consumes the cached cloud card list from preferences, and subscribes to three view model
 * streams: the card-list result drives showCards or the error view, while order and
 * unfinished-order results replace one entry through updateCard. onViewCreated builds the list and
 * retry button, and taps flow through onItemClick to openCard. The receiver is unregistered in
 * onDestroy.
 */
package com.miui.dalmedor.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.ui.BaseTransitCardListFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.ChildCardListAdapter;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.TransferInIntroActivity;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;

import decoration.DividerDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildCardListFragment extends BaseTransitCardListFragment implements ChildCardListAdapter.OnItemClickListener {
    /**
     * Created in initViews, so refreshCardList, updateHorizontalMargin and showCards depend on
     * onViewCreated having run first.
     */
    private ChildCardListAdapter cardAdapter;
    /**
     * Filled only from the preference cache in onCreate, and only while it is still empty.
     */
    private List<CloudTransitCardInfo> cloudCardList;

    /**
     * Picks one of three routes: an issued card opens the issued-card list (request 2); an
     * unissued card with no same-AID siblings opens the intro screen (request 1) and records
     * analytics; otherwise the transfer-in intro opens with the siblings.
     */
    private void openCard(final CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }

        /* 如果有 AID 相同的子卡，尝试转入 */
        final ArrayList<CardInfo> cardInfoList = getSameAidCards(cardInfo);

        Bundle bundle = new Bundle();
        // The issued path ignores the same-AID list computed above.
        if (cardInfo.mHasIssue) {
            bundle.putParcelable("card_info", cardInfo);
            // The status is cleared on the card object itself after it was put into the bundle.
            cardInfo.mStatus = null;

            Intent issuedIntent = new Intent(getActivity(), IssuedTransCardListActivity.class);
            // CLEAR_TOP finishes any activities above an existing instance of the target in the
            // task, so it is reused rather than stacked.
            issuedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            issuedIntent.putExtras(bundle);
            // Request code 2 gets no handling in this class's onActivityResult beyond the super
            // call.
            startActivityForResult(issuedIntent, 2);
        } else {
            // The list is empty when the card already has an issue or transfer-in order, or when
            // no argument card shares its AID.
            if (CollectionUtils.isListEmpty(cardInfoList)) {
                Intent intent = new Intent(mAppContext, CardIntroActivity.class);
                bundle.putParcelable("card_info", cardInfo);
                intent.putExtras(bundle);
                // Request code 1 is the one onActivityResult reacts to when the issue flow
                // returns.
                startActivityForResult(intent, 1);
                Map<String, String> params = new HashMap<>();
                params.put("card_type", cardInfo.mCardType);
                AnalyticsTracker.getInstance().trackEvent("transit", "install_now_card_type", params);

                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_clickId", "issueNow").
                        putParam("tsm_cardGroup", cardInfo.mGroupType).
                        putParam("tsm_screenName", "cardList");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            } else {
                // The list is non-empty here, so get(0) always has an element; it becomes the
                // primary card and the full list goes along with it.
                bundle.putParcelable("card_info", cardInfoList.get(0));
                bundle.putParcelableArrayList("card_info_list", cardInfoList);
                Intent intent = new Intent(mAppContext, TransferInIntroActivity.class);
                intent.putExtras(bundle);
                // Started without a result, so returning from transfer-in never reaches
                // onActivityResult.
                startActivity(intent);

                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_clickId", "transferInNow").
                        putParam("tsm_screenName", "cardList");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        }
    }

    /**
     * Collects the cards from the "card_info_list" argument whose AID matches, using
     * TextUtils.equals, which also treats two null AIDs as equal. Example: arguments [A(aid X),
     * B(aid Y), C(aid X)] and a card with aid X give [A, C]. The result is empty if the card has a
     * pending order.
     */
    private ArrayList<CardInfo> getSameAidCards(CardInfo cardInfo) {
        ArrayList<CardInfo> cardInfoList = new ArrayList<>();
        if (!cardInfo.hasTransferInOrder() && !cardInfo.hasIssueOrder()) {
            // Requires arguments to be set; a null getArguments() would throw here.
            List<CardInfo> validCardInfoList = getArguments().getParcelableArrayList("card_info_list");
            if (validCardInfoList != null) {
                for (CardInfo validCardInfo : validCardInfoList) {
                    if (TextUtils.equals(validCardInfo.mAid, cardInfo.mAid)) {
                        cardInfoList.add(validCardInfo);
                    }
                }
            }
        }
        return cardInfoList;
    }

    /**
     * Acts only on request 1 returning with a non-OK result and data: the returned card is matched
     * in the view model, and the view model is asked to refresh that card's order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1
                && resultCode != Activity.RESULT_OK && data != null)  {
            CardInfo cardInfo = data.getParcelableExtra("card_info");
            if (cardInfo != null) {
                LogUtil.i("return from issue. resultCode:" + resultCode
                        + ", cardInfo:" + cardInfo.mAid);
                // Null when the returned card has no counterpart in the current list, in which
                // case nothing is updated.
                CardInfo tmpCardInfo = viewModel2.findCard(cardInfo);
                if (tmpCardInfo != null) {
                    viewModel2.updateCardOrder(tmpCardInfo);
                }

            }
        }
    }

    @Override
    public void onItemClick(int position) {
        List<CardInfo> cardInfoList = viewModel2.getCardList();
        if(position >= 0 && position < cardInfoList.size()) {
            CardInfo cardInfo = cardInfoList.get(position);

            // 判断当前卡是否可用并加以提示
            if (!cardInfo.isServiceAvailable()) {
                CardInfoExtra extra = CardInfoExtra.get(cardInfo.getExtra());
                String toast = extra.getCardToast();
                if (!TextUtils.isEmpty(toast)) {
                    showAlertDialog(toast);
                    return;
                }
            }
            // 尝试打开当前卡
            openCard(cardInfo);

        }
    }

    /**
     * Clears the list returned by getCardList in place and rebinds the adapter to it; nothing
     * happens when it is already empty.
     */
    @Override
    protected void reloadData() {
        List<CardInfo> cardInfoList = viewModel2.getCardList();
        if (!cardInfoList.isEmpty()) {
            cardInfoList.clear();
            if (cardList != null && cardAdapter != null) {
                cardAdapter.setData(cardInfoList);
                // Setting the adapter again makes the RecyclerView drop its current views and bind
                // from scratch.
                cardList.setAdapter(cardAdapter);
            }
        }
    }

    private void initViews(View root) {
        // find views error handler
        errorView = root.findViewById(R.id.error_layout);
        messageView = root.findViewById(R.id.error_description);
        retryView = root.findViewById(R.id.button_retry);
        // The reload result comes back through getCardUpdateResult into onCardListResult, which
        // hides the progress again.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide error and show loading
                errorView.setVisibility(View.GONE);
                showProgress();

                // then reload card list
                viewModel2.loadCardDetail(mCardInfo);
            }
        });

        // init list-view
        cardAdapter = new ChildCardListAdapter<>(mActivity);
        cardAdapter.setItemClickListener(this);
        cardList = root.findViewById(R.id.list);
        // The layout manager must be set before the adapter can lay out any rows.
        cardList.setLayoutManager(new LinearLayoutManager(getActivity()));

        cardList.setAdapter(cardAdapter);
        cardList.addItemDecoration(new DividerDecoration(mActivity));
    }


    private void setActionBarTitle() {
        ActionBar ab = mActivity.getSupportActionBar();
        // Skipped when the host activity has no support action bar.
        if (ab != null) {
            ab.setTitle(R.string.card_list_choose_card_to_issue);
        }
    }

    private void setupView(View root) {
        initViews(root);
        setActionBarTitle();
    }

    /**
     * Clears both the progress and error states before binding the new list.
     */
    private void showCards(List<CardInfo> cardInfoList) {
        hideProgress();
        errorView.setVisibility(View.GONE);

        cardAdapter.setData(cardInfoList);
    }

    /**
     * Replaces the entry that findCard matches with the new object, then rebinds the whole list.
     * Example: list [A, B, C] and an update B' matching B give index 1 and [A, B', C]. Cards not
     * found are logged and ignored.
     */
    private void updateCard(CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }

        LogUtil.d("onChildCardUpdated:" + cardInfo.mCardName
                + ", id:" + cardInfo.mAid
                + ", hasIssue:" + cardInfo.mHasIssue
                + ", isReadSECorrectly:" + cardInfo.mIsReadSECorrectly
                + ", dateSource:" + cardInfo.mDataSource);

        List<CardInfo> allCards = viewModel2.getCardList();
        CardInfo oldCardInfo = viewModel2.findCard(cardInfo);

        if (oldCardInfo == null) {
            LogUtil.d(String.format("can not find card info: %s on card list.", cardInfo.mCardName));
            return;
        }
        allCards.set(allCards.indexOf(oldCardInfo), cardInfo);
        cardAdapter.setData(allCards);
    }


    /**
     * A success without data leaves the screen as it is. A failure hides the list and shows the
     * error with the service code and message.
     */
    private void onCardListResult(ServiceResult serviceResult) {
        if (serviceResult.isSuccess()) {
            if (serviceResult.hasData()) {
                // The local variable shadows the cardList view field; the first data element is
                // cast without a check.
                List<CardInfo> cardList = (List<CardInfo>)(serviceResult.data[0]);
                showCards(cardList);
            }
        } else {
            cardList.setVisibility(View.GONE);
            showError(serviceResult.code, serviceResult.message);
        }
    }

    private void onChildCardUpdated(Pair resultPair) {
        // Only the pair's first element is used and it must be a CardInfo; the second is ignored.
        CardInfo cardInfo = (CardInfo) resultPair.first;
        updateCard(cardInfo);
    }


    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the parent is used only for layout params.
        return inflater.inflate(R.layout.child_card_list_fragment, container, false);
    }

    @Override
    protected void refreshCardList() {
        // Rebinds from the view model's current list without clearing it.
        cardAdapter.setData(viewModel2.getCardList());
    }

    @Override
    protected ViewGroup getInsetsTarget(View parent) {
        return cardList;
    }

    @Override
    protected void showNoNetworkError() {
        // The list is hidden before the base class shows its no-network view.
        cardList.setVisibility(View.GONE);
        super.showNoNetworkError();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the application context with a required sender permission and not
        // exported, so it must be unregistered explicitly, which onDestroy does.
        ContextCompat.registerReceiver(mAppContext, cardUpdateReceiver, new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO"), "com.miui.dalmedor.permission.TSM_GROUP", null, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (CollectionUtils.isListEmpty(cloudCardList)) {
            // restore the cloud card list cached in preferences
            String queryCachedCloudCardList = PreferenceUtils.getString(mAppContext, "key_cloud_cached", "");
            if (!TextUtils.isEmpty(queryCachedCloudCardList)) {
                Type type = new TypeToken<List<CloudTransitCardInfo>>() {
                }.getType();
                cloudCardList = new Gson().fromJson(queryCachedCloudCardList, type);
                PreferenceUtils.remove(mAppContext, "key_cloud_cached");
            }
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "cardList").
                putParam("tsm_channel", getArguments().getString("tsm_channel"));
        OneTrackHelper.track("tsm_dalmeDorFragment", params);

        // observe view model events
        viewModel2.getCardOrderResult().observe(this, this::updateCard);
        viewModel2.getCardUpdateResult().observe(this, this::onCardListResult);
        viewModel2.getUnfinishedOrderResult().observe(this, this::onChildCardUpdated);
    }


    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.menu_issue_transit_cards_other_phone, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        if (cardUpdateReceiver != null)  {
            mAppContext.unregisterReceiver(cardUpdateReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Refreshes the adapter so rows pick up the new margins.
        cardAdapter.refresh();
    }

    @Override
    protected void onCardListEmpty() {
        super.onCardListEmpty();

        // reload cards on card list query result empty
        if (viewModel2.getCardList().isEmpty()) {
            showProgress();
            viewModel2.loadCardDetail(mCardInfo);
        }
    }
}
