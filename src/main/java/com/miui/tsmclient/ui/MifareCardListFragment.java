/*
 * Shows the user's door cards in a list loaded through a presenter, with a retry page for load
 * errors, an add-card flow and an expanded options view for one card. A load starts in
 * loadCardList, which shows a progress dialog and sets isRefreshing. The presenter answers through
 * updateMifareCard or showError, and both dismiss the dialog and clear the flag. An empty result
 * sends the user straight to card selection. Tapping an item transitions into a scene of cloned
 * item views plus the options view, and tapping that scene goes back to the list.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.presenter.doorcardv3.MifareCardListContract;
import com.miui.tsmclient.presenter.doorcardv3.MifareCardListPresenter;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.ui.widget.RecyclerViewTransition;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.WebViewHelper;

import java.util.List;

import miui.app.ActionBar;

public class MifareCardListFragment extends BaseCardFragment implements MifareCardListContract.View {
    private static final String TAG = "MifareCardListFragment";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; only
     * REQUEST_CODE_NEW_CARD is started from this class.
     */
    public static final int REQUEST_CODE_NEW_CARD = 0;
    public static final int REQUEST_CODE_SETTINGS = 1;
    private static final int DEFAULT_TRANSITION_DURATION = 300;
    private MifareCardListPresenter mPresenter;
    private ViewGroup mContentView;
    private ImageView mErrorIcon;
    private TextView mErrorDescription;
    private View mErrorLayout;
    private View mRetryButton;
    private MifareCardListAdapter mListAdapter;
    private MifareCardOptionView mCardOptionView;
    /**
     * True from the start of a load until the presenter reports success or error; onStart reads it
     * so that it does not start a second load while one is still running.
     */
    private boolean isRefreshing;
    private RecyclerView mListView;
    private MifareCardListLayoutManager mLayoutManager;
    private static final String URL_USER_TIPS = "views/doorCard/commonQuestion/index.html";
    /**
     * Last list delivered by the presenter, null until the first result; most readers check for
     * null or empty first, but switchToListStatus calls size() directly, so it must only run once
     * a non-empty list has arrived.
     */
    private List<CardInfo> mCardList;
    /**
     * Makes onNFCEnable start the first load only once, however many times it is called.
     */
    private boolean isCardListInitialized;

    private MifareCardListAdapter.OnItemClickListener mOnItemClickListener
            = new MifareCardListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MifareCardListAdapter adapter, View view, int index) {
            LogUtils.v("MifareCardListFragment click position = " + index);
            displayMoreStatus(view, index);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When an action bar exists, a right-aligned custom view is placed in it whose button
        // opens the help page and records a click event; the screen-view event below is recorded
        // either way.
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.white)));
            LinearLayout actionBarView = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.action_bar_mipay_customer_service, null);
            Button customerService = (Button) actionBarView
                    .findViewById(R.id.actionbar_ic_customer_service);
            customerService.setOnClickListener(new OnValidClickListener() {
                @Override
                public void onValidClick(View v) {
                    WebViewHelper.startNextPayHybrid(MifareCardListFragment.this,
                            NetworkUtil.getHtml(URL_USER_TIPS),
                            mContext.getString(R.string.entrance_card_emulation));
                    SensorsAnalyticManager.SensorsParamsBuilder builder =
                            new SensorsAnalyticManager.SensorsParamsBuilder();
                    builder.put("tsm_clickId", "customerService")
                            .put("tsm_screenName", "mifareList");
                    SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
                }
            });
            ActionBarUtils.setActionBarCustomView(actionBar, actionBarView,
                    new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                            .LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        }

        // sensors analytics
        SensorsAnalyticManager.SensorsParamsBuilder builder =
                new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "mifareList");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.mifare_card_list_fragment, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContentView = (ViewGroup) view.findViewById(R.id.content_container);

        mListView = (RecyclerView) view.findViewById(R.id.list);
        mListView.setHasFixedSize(true);

        mListAdapter = new MifareCardListAdapter();
        mListAdapter.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(mListAdapter);
        mLayoutManager = new MifareCardListLayoutManager(getActivity());
        mListView.setLayoutManager(mLayoutManager);
        // The layout manager gets a direct reference to the RecyclerView it is set on.
        mLayoutManager.setAttachedRecyclerView(mListView);

        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
        mErrorDescription = (TextView) view.findViewById(R.id.error_description);
        mRetryButton = view.findViewById(R.id.button_retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content container stays hidden after the error page is dismissed here; it
                // becomes visible again only when updateMifareCard runs.
                mErrorLayout.setVisibility(View.GONE);
                loadCardList();
            }
        });

        view.findViewById(R.id.add_new_card).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCard();
            }
        });
        // Keeps the loading dialog up until a presenter callback calls dismissDialog.
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Acts only when a list has already been shown, for example on returning to this screen:
        // it restores the list scene and refreshes unless a load is in flight. The very first load
        // comes from onNFCEnable instead.
        if (mCardList != null && !mCardList.isEmpty()) {
            switchToListStatus();
            if (!isRefreshing) {
                // Refresh
                loadCardList();
            }
        }
    }

    @Override
    protected boolean isCheckCache() {
        return false;
    }

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new MifareCardListPresenter();
        return mPresenter;
    }

    /**
     * Each call shows the dialog and asks the presenter again; the result arrives asynchronously
     * in updateMifareCard or showError.
     */
    private void loadCardList() {
        showDialog(R.string.loading);
        isRefreshing = true;
        mPresenter.loadMifareCardList();
    }

    @Override
    public void updateMifareCard(List<CardInfo> cardList) {
        // The list is stored before the empty check, so after an empty result onActivityResult
        // sees no cards and calls finish if the user backs out of card selection.
        this.mCardList = cardList;
        dismissDialog();
        mContentView.setVisibility(View.VISIBLE);
        isRefreshing = false;
        if (cardList == null || cardList.isEmpty()) {
            addNewCard();
            // Passing 0 for both animations suppresses the activity transition, so the empty list
            // screen is not animated away.
            getActivity().overridePendingTransition(0, 0);
        } else {
            switchToListStatus();
            mListAdapter.updataDatas(cardList);
        }
    }

    @Override
    public void showError(int errorCode, int resId) {
        LogUtils.d("failed to load mifare card list, errorCode: " + errorCode);
        dismissDialog();
        isRefreshing = false;
        // error code 2: no network, show the retry page
        if (errorCode == 2) {
            mContentView.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorIcon.setImageResource(R.drawable.icon_network_error);
            mErrorDescription.setText(resId);
            mRetryButton.setVisibility(View.VISIBLE);
        } else {
            // Errors other than code 2 keep the current content on screen and only show a toast.
            Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful add or settings change reloads the list. A cancelled add calls finish only
        // when there are no cards to show, so a screen opened just to add the first card does not
        // stay empty.
        switch (requestCode) {
            case REQUEST_CODE_NEW_CARD:
                if (resultCode == Activity.RESULT_OK) {
                    loadCardList();
                } else if (mCardList == null || mCardList.isEmpty()) {
                    finish();
                }
                break;
            case REQUEST_CODE_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    loadCardList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNFCEnable() {
        super.onNFCEnable();
        if (!isCardListInitialized) {
            isCardListInitialized = true;
            loadCardList();
        }
    }

    /**
     * Reloads without checking isRefreshing; it is not an override, so it runs only when something
     * calls it directly.
     */
    public void onNewIntent(Intent intent) {
        loadCardList();
    }

    private void addNewCard() {
        Intent intent = new Intent(getActivity(), DoorCardSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_NEW_CARD);
    }

    private void displayMoreStatus(View clickItem, int index) {
        // Nothing to expand before a list has arrived; the index is also used below with
        // mCardList.get, so it must be a valid position in that list.
        if (mCardList == null || mCardList.isEmpty()) {
            return;
        }

        CardWithMoreItemsLayout moreLayout = createMoreLayout(clickItem, index);
        TransitionSet move = new TransitionSet();
        move.addTransition(new RecyclerViewTransition()).addTransition(new Fade().addTarget(R.id
                .options)).setDuration(DEFAULT_TRANSITION_DURATION).setInterpolator(new
                FastOutSlowInInterpolator());
        // The scene replaces the contents of mContentView with moreLayout. The transition names
        // set in cloneCardView pair each clone with its list child, while the fade applies only to
        // the view with id options.
        TransitionManager.go(new Scene(mContentView, moreLayout), move);
        // A single options view is created lazily, reused for every tap, and re-initialised with
        // the tapped card each time.
        if (mCardOptionView == null) {
            mCardOptionView = createOptionView();
        }
        // The cast requires every entry of mCardList to be a MifareCardInfo.
        mCardOptionView.init((MifareCardInfo) mCardList.get(index), this);
        moreLayout.setOptionsView(mCardOptionView);
    }

    private CardWithMoreItemsLayout createMoreLayout(View clickItem, int index) {
        CardWithMoreItemsLayout moreLayout = (CardWithMoreItemsLayout) LayoutInflater.from
                (getActivity()).inflate(R.layout.view_with_more_item_layout, null);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToListStatus();
            }
        });

        // The first value is the clicked view's index among the RecyclerView's current children,
        // not its adapter position, followed by the list height and the item height.
        moreLayout.initData(mListView.indexOfChild(clickItem), mListView.getHeight(), clickItem
                .getHeight());
        // Walks the visible children from the top. Children whose bottom is above the list's top
        // edge are skipped, the walk stops once isFilled reports true for a child's top, and every
        // other child is cloned and inserted at its own child index.
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            View child = mListView.getChildAt(i);
            if (child.getBottom() < 0) {
                continue;
            }
            if (moreLayout.isFilled(child.getTop())) {
                break;
            }
            View transView = cloneCardView(child, i);
            moreLayout.addView(transView, i);
        }
        return moreLayout;
    }

    private View cloneCardView(View view, int index) {
        // The original child and its copy share a transition name equal to the child index, for
        // example "2" for the third visible child.
        String transitionName = String.valueOf(index);
        ViewCompat.setTransitionName(view, transitionName);
        MifareCardItemViewHolder originHolder = (MifareCardItemViewHolder) mListView
                .getChildViewHolder(view);
        MifareCardItemViewHolder clonedHolder = originHolder.copy();
        View clonedView = clonedHolder.itemView;
        // The clone's holder is stored as a tag on the original item, so switchToListStatus can
        // later push fresh card data into the clone shown in the expanded scene.
        originHolder.itemView.setTag(R.id.item_status_tag, clonedHolder);
        ViewCompat.setTransitionName(clonedView, transitionName);
        return clonedView;
    }

    private MifareCardOptionView createOptionView() {
        MifareCardOptionView view = (MifareCardOptionView) LayoutInflater.from(getActivity())
                .inflate(R.layout.mifare_card_option_view, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void switchToListStatus() {
        // With exactly one card, the scene is left as it is: the clone and the options view are
        // refreshed with the new card data. It returns early if position 0 has not been laid out
        // yet, or has no clone tagged on it.
        if (mCardList.size() == 1) {
            RecyclerView.ViewHolder holder = mListView.findViewHolderForLayoutPosition(0);
            if (holder == null) {
                return;
            }
            MifareCardItemViewHolder transHolder = (MifareCardItemViewHolder) holder
                    .itemView.getTag(R.id.item_status_tag);
            if (transHolder != null) {
                transHolder.setCardInfo((MifareCardInfo) mCardList.get(0));
            }
            if (mCardOptionView != null) {
                mCardOptionView.init((MifareCardInfo) mCardList.get(0), this);
            }
        } else {
            // A view can have only one parent, so the reused options view is detached here so that
            // the next displayMoreStatus can add it to a new layout.
            if (mCardOptionView != null && mCardOptionView.getParent() != null) {
                ((ViewGroup) mCardOptionView.getParent()).removeView(mCardOptionView);
            }
            // Going back to a scene holding mListView animates the contents of mContentView back
            // to the plain list.
            Scene listScene = new Scene(mContentView, mListView);
            TransitionSet move = new TransitionSet();
            move.addTransition(new RecyclerViewTransition()).setDuration
                    (DEFAULT_TRANSITION_DURATION);
            TransitionManager.go(listScene, move);
        }
    }
}
