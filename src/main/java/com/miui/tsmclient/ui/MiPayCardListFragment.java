/*
 * Shows the user's bound bank cards in a RecyclerView and lets a tapped card expand into a detail
 * scene with its option view, animated through TransitionManager scenes. On creation the card list
 * from the arguments is ordered with personalized cards first and a page-view analytics event is
 * recorded. initView wires the click handlers, then starts the config queries (options, discount,
 * bulletin, suffix-excluded banks) and the card list load through the presenter. The presenter
 * answers through the contract callbacks, which switch between the list, empty and error states
 * and fill in config data. Success flags make a retry re-request only the config items not yet
 * loaded, and a MiPayRemoveEvent removes the card at mClickedPosition.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.legacy.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.MiPayBindOptionInfo;
import com.miui.dalmedor.entity.eventbus.MiPayRemoveEvent;
import com.miui.tsmclient.presenter.MiPayCardListContract;
import com.miui.tsmclient.presenter.MiPayCardListPresenter;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.MiPayCardListLayoutManager;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.ui.widget.RecyclerViewTransition;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;

/**
 * Mipay Service Page.
 * */
public class MiPayCardListFragment extends BaseMiPayFragment implements MiPayCardListContract.View {

    /**
     * Tag passed to loadBulletin to choose which bulletin the presenter fetches.
     */
    private static final String BULLETIN_TAG = "mipay";

    /**
     * Help page opened in the hybrid web view by the action bar's customer-service button, with an
     * empty title.
     */
    public static final String MIPAY_FAQ = "https://help.wallet.example/?app=com.mipay.wallet#/e/EWALLET_FAQ_MIPAY";
    /**
     * Duration in milliseconds for both the list-to-detail and the detail-to-list transitions.
     */
    private static final int DEFAULT_TRANSITION_DURATION = 300;
    /**
     * Screen name attached to the page-view event and to every click event here except the
     * return-to-list event, which reports a different screen.
     */
    private static final String PAGE_SCREEN_NAME = "mipayList";
    /**
     * onActivityResult returns to the list for this code whatever the result code is.
     */
    private static final int REQUEST_CODE_BIND_BANK_CARD = 2;
    /**
     * Public and not checked in onActivityResult, so this result only triggers the list reload
     * that follows every result.
     */
    public static final int REQUEST_CODE_MORE_SETTINGS = 1;
    /**
     * Unlike the bind request, this one returns to the list only when the result is RESULT_OK.
     */
    public static final int REQUEST_CODE_SEND_SMS = 3;
    private ImageView mAddImageView;

    private RecyclerView mRecyclerView;
    private LinearLayout mErrorLayout;
    private TextView mErrorDescTextView;
    private Button mRetryButton;
    private MiPayCardListLayoutManager mLayoutManager;
    private MiPayBindCardListAdapter miPayBindCardListAdapter;
    private MiPayCardListPresenter mPresenter;
    private MiPayBindCardDetailOptionView mCardOptionView;
    private ImageView mDiscountImageView;
    private TextView mEmptyTextView;
    private ViewGroup mContentView;
    private ConfigInfo.MiPayBankDiscountInfo mDisCountInfo;
    private FocusedTextView mBulletinTextView;
    /**
     * Index into mBankCardInfoList of the card last tapped or auto-opened; the removal event also
     * removes the card at this index.
     */
    private int mClickedPosition = 0;
    /**
     * Extra pixels for the bottom shadow, added to the card area of each cloned header card and to
     * the item height given to the expanded layout.
     */
    private int mShadowExtraHeight;
    private int mCardImageHeight;

    /**
     * Option views cached by list position, so reopening a card reuses its view; setOptionViewData
     * refreshes every cached view when options arrive.
     */
    private SparseArray<MiPayBindCardDetailOptionView> mOptionViewMap = new SparseArray<>();

    /**
     * Cards in display order as built by buildCardList; each successful list load replaces the
     * whole list.
     */
    private List<BankCardInfo> mBankCardInfoList = new ArrayList<>();

    /**
     * Option entries built from the config response; one list shared by all cached option views.
     */
    private List<MiPayBindOptionInfo> mOptionList = new ArrayList<>();

    /**
     * queryGroupConfig reissues only the requests whose flag is still false. Bulletin and discount
     * set their flag on an empty result as well, while options set theirs only on success.
     */
    private boolean mBulletinSuccess = false;

    private boolean mDiscountSuccess = false;

    private boolean mOptionSuccess = false;

    private boolean mExcludeSuffixBankListSuccess = false;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        // Registration is paired with the unregister in onDestroy; it routes MiPayRemoveEvent to
        // onEventMainThread.
        EventBus.getDefault().register(this);
        Bundle args = getArguments();

        if (args != null) {
            // The cards passed by the caller are shown first; onRequestListSuccess later replaces
            // them with the loaded list.
            mBankCardInfoList = buildCardList(args.getParcelableArrayList("extra_card_list"));
        }

        // The source channel is "wallet" when there are no arguments or the extra is missing or
        // empty.
        String str = "wallet";
        if (args != null && !TextUtils.isEmpty(args.getString("extra_source_channel"))) {
            str = args.getString("extra_source_channel");
        }
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", PAGE_SCREEN_NAME)
                .put("tsm_sourceChannel", str);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    protected IPresenter onCreatePresenter() {
        // Kept as the concrete type because the fragment calls loader methods that this presenter
        // class defines.
        mPresenter = new MiPayCardListPresenter();
        return mPresenter;
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mipay_card_list_fragment, container, false);
    }

    @Override
    protected void initView(View view) {
        mContentView = (ViewGroup) view.findViewById(R.id.content_container);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mipay_card_list_rv_content);
        mErrorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        mErrorDescTextView = (TextView) view.findViewById(R.id.error_description);
        mRetryButton = (Button) view.findViewById(R.id.button_retry);
        // Retry hides the error layout and the add button, then re-queries only unfinished config
        // and reloads the list; the list callbacks restore the visible state.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
                mAddImageView.setVisibility(View.GONE);
                queryGroupConfig();
                loadMiPayCardList();
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new MiPayCardListLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        miPayBindCardListAdapter = new MiPayBindCardListAdapter(getActivity());
        mRecyclerView.setAdapter(miPayBindCardListAdapter);
        // The tapped adapter position is stored first because displayMoreStatus and the removal
        // event both read it.
        miPayBindCardListAdapter.setOnItemClickListener(new MiPayBindCardListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MiPayBindCardListAdapter adapter, View view, int position) {
                mClickedPosition = position;
                displayMoreStatus();
            }
        });

        mAddImageView = (ImageView) view.findViewById(R.id.mipay_card_list_iv_actionbar_add);
        mDiscountImageView = (ImageView) view.findViewById(R.id.mipay_card_list_iv_actionbar_discount);
        mBulletinTextView = (FocusedTextView) view.findViewById(R.id.mipay_bulletin);
        mEmptyTextView = (TextView) view.findViewById(R.id.mipay_card_list_empty_tv);

        mAddImageView.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                // With no connection only a toast is shown and no analytics event is recorded.
                if (!NetworkUtil.isConnected(mContext)) {
                    UiUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                Intent intent = new Intent(getActivity(), BankCardIntroActivity.class);
                // The fragment's own arguments are forwarded to the intro screen, and the result
                // comes back under REQUEST_CODE_BIND_BANK_CARD.
                intent.putExtras(getArguments());
                startActivityForResult(intent, REQUEST_CODE_BIND_BANK_CARD);

                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_clickId", "bindCard")
                        .put("tsm_screenName", PAGE_SCREEN_NAME);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });

        // click the discount icon
        mDiscountImageView.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View view) {
                if (!NetworkUtil.isConnected(mContext)) {
                    UiUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                // If the discount response has not arrived, the click only records the analytics
                // event.
                if (mDisCountInfo != null) {
                    WebViewHelper.startNextPayHybrid(MiPayCardListFragment.this,
                            mDisCountInfo.mDiscountUrl, mDisCountInfo.mDiscountName);
                }
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_clickId", "discount")
                        .put("tsm_screenName", PAGE_SCREEN_NAME);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });
        // Both heights are read before loading starts, because refreshCardList can open the detail
        // scene, which needs them for the shadow and item sizes.
        mShadowExtraHeight = getResources().getDimensionPixelOffset(R.dimen.mi_pay_card_list_item_card_extra_height);
        mCardImageHeight = getResources().getDimensionPixelOffset(R.dimen.trade_alert_card_image_height);

        // Initial load: config requests and the card list run together, and each reports back
        // through its own callback.
        queryGroupConfig();
        loadMiPayCardList();
    }

    @Override
    protected void initActionBar() {
        // The activity's action bar is cast to the platform ActionBar type used by this app; if it
        // is null, nothing is customised.
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bank_card_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.bind_bank_card_header_bg, mContext.getTheme()))
            );

            LinearLayout actionBarView = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.action_bar_mipay_customer_service, null);
            Button customService = (Button) actionBarView.findViewById(R.id.actionbar_ic_customer_service);
            customService.setOnClickListener(new OnValidClickListener() {
                @Override
                public void onValidClick(View v) {
                    WebViewHelper.startNextPayHybrid(MiPayCardListFragment.this, MIPAY_FAQ, "");

                    SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                    builder.put("tsm_clickId", "customerService")
                            .put("tsm_screenName", PAGE_SCREEN_NAME);
                    SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
                }
            });

            // The custom view is right-aligned and vertically centred; setActionBarCustomView
            // places it in the action bar.
            android.app.ActionBar.LayoutParams activityParams = new android.app.ActionBar.LayoutParams(
                    android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ActionBarUtils.setActionBarCustomView(actionBar, actionBarView, activityParams);
        }
    }

    /**
     * Expands the card at mClickedPosition: it builds a layout holding clones of the visible
     * cards, moves the container to that scene with a transition, then attaches the card's option
     * view. The click event is recorded even when the position turns out to be out of range.
     */
    private void displayMoreStatus() {
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_clickId", "chooseCard")
                .put("tsm_screenName", PAGE_SCREEN_NAME);
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);

        LogUtils.d("displayMoreStatus, position:" + mClickedPosition + ", size:" + mBankCardInfoList.size());
        // Out-of-range positions do nothing: with 2 cards, position 2 passes 2 > 1 and returns
        // before any scene change.
        if (mClickedPosition > mBankCardInfoList.size() - 1) {
            return;
        }

        // The selected card is stored in the inherited mCardInfo and later passed to the option
        // view.
        mCardInfo = mBankCardInfoList.get(mClickedPosition);

        // Transition based on Scene and TransitionManager.go.
        TransitionManager.endTransitions(mContentView);
        // Transitions on the container were ended just above, so the views measured here are in
        // their final place; the tapped child is looked up by child index with the stored
        // position.
        final CardWithMoreItemsLayout moreLayout = createMoreLayout(
                mRecyclerView.getChildAt(mClickedPosition), mClickedPosition);

        // RecyclerViewTransition moves the cards between scenes, and Fade touches only the view
        // with id options.
        TransitionSet detailTransitions = new TransitionSet()
                .addTransition(new RecyclerViewTransition())
                .addTransition(new Fade().addTarget(R.id.options))
                .setDuration(DEFAULT_TRANSITION_DURATION)
                .setInterpolator(new FastOutSlowInInterpolator());

        // The scene puts moreLayout in place of the container's current content.
        Scene targetScene = new Scene(mContentView, moreLayout);
        TransitionManager.go(targetScene, detailTransitions);

        // The option view is attached after go(), so it joins the new scene's layout; it comes
        // from the cache when this position was opened before.
        mCardOptionView = getOptionView(mClickedPosition);
        mCardOptionView.init((BankCardInfo) mCardInfo, this);
        moreLayout.setOptionsView(mCardOptionView);
    }

    /**
     * Inflates one option view per position when first needed. If options are already loaded they
     * are applied now; otherwise setOptionViewData applies them when they arrive.
     */
    private MiPayBindCardDetailOptionView getOptionView(int position) {
        MiPayBindCardDetailOptionView optionsView = mOptionViewMap.get(position);
        if (optionsView != null) {
            return optionsView;
        }
        optionsView = (MiPayBindCardDetailOptionView) LayoutInflater.from(getActivity()).inflate(
                R.layout.mi_pay_card_list_option_layout, null);
        optionsView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        if (mOptionList != null && !mOptionList.isEmpty()) {
            optionsView.updateMoreSettingsList(mOptionList);
        }
        mOptionViewMap.put(position, optionsView);
        return optionsView;
    }

    /**
     * Builds the expanded layout, filled with clones of the RecyclerView children from the top
     * until it reports it is full.
     */
    private CardWithMoreItemsLayout createMoreLayout(View itemView, int position) {
        CardWithMoreItemsLayout moreLayout = (CardWithMoreItemsLayout) LayoutInflater
                .from(mContext).inflate(R.layout.view_with_more_item_layout, null);
        // Tapping the expanded layout goes back to the list only when there are at least two
        // cards; with a single card the detail scene stays.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBankCardInfoList.size() > 1) {
                    switchToListStatus();
                }
            }
        });

        // Gets the tapped position, the list height, the tapped item's height plus the shadow
        // extra, and the promotion-height dimension as a resource id rather than a pixel value.
        moreLayout.initData(position, mRecyclerView.getHeight(),
                itemView.getHeight() + mShadowExtraHeight,
                R.dimen.issued_card_list_promotion_height);

        int childViewCount = mRecyclerView.getChildCount();
        // Children are walked in order; a child whose bottom is above zero is skipped, and the
        // walk stops at the first child whose top isFilled reports as covered. The child index i
        // is also used as the insert index.
        for (int i = 0; i < childViewCount; ++i) {
            View targetView = mRecyclerView.getChildAt(i);
            if (targetView.getBottom() < 0) {
                // The targetView is out of the top edge.
                continue;
            }
            if (moreLayout.isFilled(targetView.getTop())) {
                // We have filled the whole screen.
                break;
            } else {
                moreLayout.addView(cloneCardView(targetView, i), i);
            }
        }
        return moreLayout;
    }

    /**
     * The original and the clone get the same transitionName, its position as a string, so the
     * transition can pair them; child 1 gets "1" on both.
     */
    private View cloneCardView(View itemView, int position) {
        // Set this view's transitionName attribute with its position in the RecyclerView.
        String positionString = String.valueOf(position);
        ViewCompat.setTransitionName(itemView, positionString);

        // Clone this list item view to new created header item view.
        MiPayBindCardListAdapter.ItemViewHolder holder = (MiPayBindCardListAdapter.ItemViewHolder)
                mRecyclerView.findViewHolderForLayoutPosition(position);
        // The holder is looked up by layout position equal to the child index, and its copy
        // becomes the header view; the original stays in the RecyclerView.
        MiPayBindCardListAdapter.ItemViewHolder targetItemViewHolder = holder.copy();
        View targetView = targetItemViewHolder.itemView;

        // The clone gets the shadow background and the taller card area, matching the item height
        // passed to initData.
        addExtraShadow(targetItemViewHolder);

        ViewCompat.setTransitionName(targetView, positionString);
        return targetView;
    }

    /**
     * Swaps the card background for the bottom-shadow drawable and sets the background area's
     * height to card image height plus shadow extra, for example 200 px plus 20 px gives 220 px.
     */
    private void addExtraShadow(MiPayBindCardListAdapter.ItemViewHolder holder) {
        holder.mCardBackground.setBackgroundResource(R.drawable.mi_pay_card_bottom_shadow);

        ViewGroup.LayoutParams params = holder.mCardBackgroundArea.getLayoutParams();
        params.height = mCardImageHeight + mShadowExtraHeight;
        holder.mCardBackgroundArea.setLayoutParams(params);
    }

    /**
     * Pushes the current list to the adapter. buildCardList puts personalized cards first, so the
     * first card is personalized exactly when any card is, and in that case its detail opens
     * automatically.
     */
    private void refreshCardList() {
        miPayBindCardListAdapter.setData(mBankCardInfoList);
        miPayBindCardListAdapter.notifyDataSetChanged();
        if (mBankCardInfoList.get(0).isCardPersonalized()) {
            // Posting delays the expansion until after this call returns, giving the adapter time
            // to lay out the new children that createMoreLayout reads.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClickedPosition = 0;
                    displayMoreStatus();
                }
            });
        }
    }

    /**
     * Delivered on the main thread through the onEventMainThread naming convention of this
     * EventBus library. It removes the card at mClickedPosition, and if none remain, shows the
     * empty state.
     */
    public void onEventMainThread(MiPayRemoveEvent removeEvent) {
        if (removeEvent == null) {
            return;
        }
        removeBankCard(mClickedPosition);
        if (mBankCardInfoList.isEmpty()) {
            onRequestListEmpty();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so no further removal events reach this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is checked separately, and the list is reloaded after every result,
        // including codes not handled here.
        if (requestCode == REQUEST_CODE_BIND_BANK_CARD) {
            switchToListStatus();
        }
        if (requestCode == REQUEST_CODE_SEND_SMS && resultCode == Activity.RESULT_OK) {
            switchToListStatus();
        }
        loadMiPayCardList();
    }

    private void loadMiPayCardList() {
        // The loading dialog is dismissed by whichever list callback answers: success, empty,
        // error or network error.
        showDialog(R.string.loading);
        mPresenter.loadMiPayList();
    }

    /**
     * Returns a new list with personalized cards in front. Each personalized card is inserted at
     * index 0, so their order reverses: A, Bp, C, Dp becomes Dp, Bp, A, C. A null input gives an
     * empty list.
     */
    private List<BankCardInfo> buildCardList(List<BankCardInfo> bankCardInfoList) {
        List<BankCardInfo> resultCardList = new ArrayList<>();
        if (bankCardInfoList == null) {
            return resultCardList;
        }
        for (BankCardInfo bankCardInfo : bankCardInfoList) {
            if (bankCardInfo.isCardPersonalized()) {
                resultCardList.add(0, bankCardInfo);
            } else {
                resultCardList.add(bankCardInfo);
            }
        }
        return resultCardList;
    }

    /**
     * Only the requests not yet marked done are sent, so calling this again after a partial
     * failure repeats just the failed ones.
     */
    private void queryGroupConfig() {
        if (!mOptionSuccess) {
            queryOption();
        }
        if (!mDiscountSuccess) {
            queryDiscount();
        }
        if (!mBulletinSuccess) {
            queryBulletin();
        }
        if (!mExcludeSuffixBankListSuccess) {
            queryExcludingSuffixBankList();
        }
    }

    private void queryOption() {
        // Each loader is called with null for its remaining arguments.
        mPresenter.loadOptionList(null);
    }

    private void queryDiscount() {
        mPresenter.loadBankDiscount(null);
    }

    private void queryBulletin() {
        mPresenter.loadBulletin(BULLETIN_TAG, null, null);
    }

    private void queryExcludingSuffixBankList() {
        mPresenter.loadExcludingSuffixBankList(null);
    }

    // --------methods from Bank Card List View-----------
    @Override
    public void onRequestOptionSuccess(List<ConfigInfo.MiPayBankOptionInfo> optionInfoList) {
        // The list is cleared first, so a repeated success replaces the entries instead of
        // appending. An empty response leaves the list empty and does not refresh cached views.
        mOptionSuccess = true;
        mOptionList.clear();
        if (optionInfoList != null && !optionInfoList.isEmpty()) {
            for (ConfigInfo.MiPayBankOptionInfo option : optionInfoList) {
                // Each config option is wrapped the same way, with constructor argument 1 and type
                // 0, and keeps the raw option info.
                MiPayBindOptionInfo info = new MiPayBindOptionInfo(1);
                info.setType(0);
                info.setOptionInfo(option);
                mOptionList.add(info);
            }
            setOptionViewData();
        }
    }

    @Override
    public void onRequestOptionEmpty() {
        // Empty and error both leave the flag false, so the next queryGroupConfig asks for options
        // again.
        mOptionSuccess = false;
    }

    @Override
    public void onRequestOptionError(int errorCode, String error) {
        mOptionSuccess = false;
    }

    @Override
    public void onRequestListSuccess(List<BankCardInfo> resultBankCardInfoList) {
        // The dialog is dismissed and the list shown before rebuilding, and refreshCardList may
        // then auto-open the first card.
        dismissDialog();
        setListVisible();
        mBankCardInfoList = buildCardList(resultBankCardInfoList);
        refreshCardList();
    }

    @Override
    public void onRequestListEmpty() {
        // The stored card list is left as it was; only the visible state changes.
        dismissDialog();
        setEmptyTextViewVisible();
    }

    @Override
    public void onRequestListError(String error) {
        dismissDialog();
        // The error text from the presenter is shown as is, above the retry button.
        mErrorDescTextView.setText(error);
        setErrorLayoutVisible();
    }

    /**
     * Each of these three methods shows one of list, error or empty and hides the other two; the
     * retry button follows the error layout.
     */
    public void setListVisible() {
        mErrorLayout.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
    }

    public void setErrorLayoutVisible() {
        mErrorLayout.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.GONE);
    }

    public void setEmptyTextViewVisible() {
        mErrorLayout.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetWorkError() {
        dismissDialog();
        mErrorDescTextView.setText(R.string.no_network_error);
        mErrorLayout.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestBulletinSuccess(final String bulletin) {
        mBulletinSuccess = true;
        mBulletinTextView.setText(bulletin);
        mBulletinTextView.setVisibility(View.VISIBLE);
        // The text view is set selected 500 ms after being shown.
        mBulletinTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBulletinTextView.setSelected(true);
            }
        }, 500);

        // The content is pushed down by 100 raw pixels to make room for the bulletin, and the
        // empty and error callbacks reset it to 0. The cast needs the container's layout params to
        // be FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        params.setMargins(0, 100, 0, 0);
        mContentView.setLayoutParams(params);
    }

    @Override
    public void onRequestBulletinEmpty() {
        // An empty bulletin counts as done, so a retry does not ask for it again.
        mBulletinSuccess = true;
        mBulletinTextView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        mContentView.setLayoutParams(params);
    }

    @Override
    public void onRequestBulletinError(int errorCode, String error) {
        // On error the flag stays false, so the bulletin is requested again on the next retry.
        mBulletinSuccess = false;
        mBulletinTextView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        mContentView.setLayoutParams(params);
    }

    @Override
    public void onRequestDiscountSuccess(ConfigInfo.MiPayBankDiscountInfo miPayBankDiscountInfo) {
        // The info is stored for the discount icon's click handler, which opens its URL and name.
        mDiscountSuccess = true;
        mDiscountImageView.setVisibility(View.VISIBLE);
        mDisCountInfo = miPayBankDiscountInfo;
    }

    @Override
    public void onRequestDiscountError(int errorCode, String error) {
        mDiscountSuccess = false;
        // The flag stays false, so a retry asks again, and the icon stays hidden until a success.
        mDiscountImageView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestDiscountEmpty() {
        mDiscountSuccess = true;
        mDiscountImageView.setVisibility(View.GONE);
    }

    /**
     * Each loaded card whose mIssuerId is in the given list gets mShowBankNameSuffix set to false.
     * The flag is set only when cards are already loaded, so a call before that leaves the request
     * to be sent again by the next queryGroupConfig.
     */
    @Override
    public void onCardUpdated(List<String> excludingSuffixBankCardList) {
        if (!ObjectUtils.isCollectionEmpty(mBankCardInfoList)) {
            mExcludeSuffixBankListSuccess = true;
            for (BankCardInfo bankCardInfo : mBankCardInfoList) {
                if (excludingSuffixBankCardList.contains(bankCardInfo.mIssuerId)) {
                    bankCardInfo.mShowBankNameSuffix = false;
                }
            }
        }
    }

    /**
     * Pushes the shared option list into every cached option view; views created later get it from
     * getOptionView.
     */
    public void setOptionViewData() {
        if (mOptionViewMap != null) {
            for (int i = 0; i < mOptionViewMap.size(); i++) {
                mOptionViewMap.valueAt(i).updateMoreSettingsList(mOptionList);
            }
        }
    }

    /**
     * Drops the card from the list and the adapter, adjusts the option-view cache, then returns to
     * the list scene.
     */
    public void removeBankCard(int position) {
        mBankCardInfoList.remove(position);
        miPayBindCardListAdapter.notifyDataSetChanged();
        if (mClickedPosition == mOptionViewMap.size() - 1) {
            mOptionViewMap.remove(mClickedPosition);
        } else {
            for (int i = 0; i < mOptionViewMap.size(); i++) {
                if (i > mClickedPosition) {
                    mOptionViewMap.put(mClickedPosition, mOptionViewMap.get(mClickedPosition + 1));
                }
            }
            mOptionViewMap.remove(mOptionViewMap.size() - 1);
        }
        onCardListUpdate();
    }

    private void onCardListUpdate() {
        switchToListStatus();
    }

    /**
     * Leaves the detail scene and goes back to the plain RecyclerView, then refreshes the adapter
     * and records a return click.
     */
    private void switchToListStatus() {
        LogUtils.d("switchToListStatus");
        // The option view is detached from its parent first because a View can have only one
        // parent, and the cached view is added again the next time the card opens.
        if (mCardOptionView != null && mCardOptionView.getParent() != null) {
            ((ViewGroup) mCardOptionView.getParent()).removeView(mCardOptionView);
        }

        // Only RecyclerViewTransition runs on the way back, so the option view gets no fade here.
        TransitionManager.go(new Scene(mContentView, mRecyclerView),
                new TransitionSet()
                        .addTransition(new RecyclerViewTransition())
                        .setDuration(DEFAULT_TRANSITION_DURATION)
        );
        if (miPayBindCardListAdapter != null) {
            miPayBindCardListAdapter.notifyDataSetChanged();
        }

        // This event reports the detail screen's name rather than PAGE_SCREEN_NAME.
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_clickId", "backList")
                .put("tsm_screenName", "mipayDetail");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
    }
}
