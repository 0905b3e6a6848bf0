/*
 * Shows the user's bound bank cards as a stacked list. Tapping a card animates into a detail
 * scene: that card sits above the other cards that still fit, with an options panel below. The
 * presenter fetches the card list, bulletin, discount and bind options and calls back into the
 * MiPayView methods here, which switch between list, error and bind-screen states. Each side
 * request keeps a loaded flag, so a retry only refetches what did not finish. Scene views come
 * from a preloader built in initViews, so initViews must run before any load; card removal arrives
 * as an EventBus event aimed at the selected position.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.MiPayBindOptionInfo;
import com.miui.dalmedor.entity.eventbus.MiPayRemoveEvent;
import com.miui.tsmclient.presenter.MiPayBindListPresenterImpl;
import com.miui.tsmclient.presenter.MiPayView;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.LocationYTransition;
import com.miui.tsmclient.ui.MiPayCardListAdapter;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.CardSettingsAdapter;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import de.greenrobot.event.EventBus;

import mvp.BasePresenter;

import gartaza.GartazaHelper;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.miuixbasewidget.widget.FloatingActionButton;

import animation.EaseInterpolator;

public class MiPayCardListFragment extends BankCardBaseFragment implements MiPayView {
    private RecyclerView cardRecyclerView;
    private LinearLayout errorLayout;
    private TextView errorDescription;
    private Button retryButton;
    private TextView emptyView;
    private View floatButtonGroup;
    private FloatingActionButton addCardButton;
    private FloatingActionButton discountButton;
    private ConfigInfo.MiPayBankDiscountInfo bankDiscountInfo;
    private CardDetailViewPreloader viewFactory;
    private CardWithMoreItemsLayout moreItemsLayout;
    private MiPayCardListAdapter cardAdapter;
    private MiPayBindCardDetailOptionView detailView;
    private MiPayBindCardDetailOptionView optionView;
    /**
     * Cards in display order after filterCards; replaced wholesale on each load and trimmed in
     * place by removeCard.
     */
    private List<BankCardInfo> cards = new ArrayList<>();
    /**
     * Index into cards of the card shown in detail; displayMoreStatus returns early when it points
     * past the end.
     */
    private int selectedPosition = 0;
    private MiPayBindListPresenterImpl presenter;
    private ViewGroup contentContainer;
    private MifareCardListLayoutManager layoutManager;
    private CardSettingsAdapter statusHelper;
    private FocusedTextView bulletinView;
    private List<MiPayBindOptionInfo> bindOptions = new ArrayList<>();
    /**
     * The three loaded flags become true on a success or "nothing available" callback and false on
     * an error callback, so loadPendingData only re-asks for requests that did not complete.
     */
    private boolean bulletinLoaded = false;
    private boolean discountLoaded = false;
    private boolean optionsLoaded = false;
    private GartazaHelper resultHandler;
    /**
     * Main-thread handler used to defer auto-selection until after the adapter has taken the new
     * cards.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Puts personalized cards ahead of the rest. Each personalized card is inserted at index 0, so
     * their relative order reverses: input [A(personalized), B, C(personalized)] becomes [C, A,
     * B], while non-personalized cards keep their order. A null input gives an empty list.
     */
    private List<BankCardInfo> filterCards(List<BankCardInfo> list){
        List<BankCardInfo> infoList = new ArrayList<>();
        if (list == null){
            return infoList;
        }
        for(BankCardInfo card: list){
            if(card.isCardPersonalized()){
                infoList.add(0,card);
            } else {
                infoList.add(card);
            }
        }
        return infoList;
    }

    /**
     * Gives the on-screen card view and the adapter's copy the same transition name, the position
     * as text, so the scene change can pair them and animate between them.
     */
    private View getItemView(View cardView, int position){
        String tag = String.valueOf(position);
        ViewCompat.setTransitionName(cardView, tag);
        View returnView = cardAdapter.getItemView(position);
        ViewCompat.setTransitionName(returnView, tag);
        return returnView;
    }


    /**
     * Builds the detail scene from one layout reused from the preloader. It is sized from the
     * list's child count, the chosen position and the heights, then filled with adapter views for
     * visible rows. Rows scrolled fully above the top are skipped, and filling stops once isFull
     * reports no room at a row's top.
     */
    private CardWithMoreItemsLayout buildMoreItemsLayout(View cardView, int cardPosition) {
        if (moreItemsLayout == null){
            moreItemsLayout = (CardWithMoreItemsLayout)viewFactory.getSecondView();
        }
        moreItemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a single card there is nothing to return to, so taps are ignored.
                if (cards.size() > 1) {
                    switchToListStatus();
                }
            }
        });
        moreItemsLayout.updateLayoutClearing(cardRecyclerView.getChildCount(), cardPosition, cardRecyclerView.getHeight(),
                cardView.getHeight(), R.dimen.issued_card_list_promotion_height, true);
        for (int i = 0; i < cardRecyclerView.getChildCount(); i++) {
            View itemView = cardRecyclerView.getChildAt(i);
            if (itemView.getBottom() < 0) {
                continue;
            }
            if (moreItemsLayout.isFull(itemView.getTop())) {
                break;
            }
            View tmpView = getItemView(itemView, i);
            moreItemsLayout.addView(tmpView, i);
        }
        return moreItemsLayout;
    }

    private void displayMoreStatus() {
        OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
        tParams.putParam("tsm_clickId", "chooseCard").putParam("tsm_screenName", "mipayList");
        OneTrackHelper.track("tsm_pageClick", tParams);
        Logger.d("displayMoreStatus, position:" + selectedPosition + ", size:" + cards.size());
        // Guards against a selection left stale by a removal and against running after the view is
        // destroyed.
        if (selectedPosition > cards.size() - 1 || getView() == null) {
            return;
        }
        mCardInfo = cards.get(selectedPosition);
        // Ending running transitions first keeps an unfinished list animation from overlapping the
        // new scene.
        TransitionManager.endTransitions(contentContainer);
        // getChildAt takes an index among the children currently attached to the recycler.
        View child = cardRecyclerView.getChildAt(selectedPosition);
        CardWithMoreItemsLayout moreItemsLayout = buildMoreItemsLayout(child, selectedPosition);
        // Cards move vertically through LocationYTransition while only the options view fades in,
        // over 300 ms.
        TransitionSet transition = new TransitionSet().addTransition(new LocationYTransition()).addTransition(
                new Fade().addTarget(R.id.options)).setDuration(300L).setInterpolator(new EaseInterpolator());
        TransitionManager.go(new Scene(contentContainer, moreItemsLayout), transition);

        if (optionView == null) {
            detailView = createOptionView();
        }
        detailView.bind((BankCardInfo) mCardInfo, this);
        // The second argument is true only when the selected card is the last one in the list.
        moreItemsLayout.setOptionsView(detailView, selectedPosition == cards.size() - 1);
    }

    /**
     * Takes the options panel from the preloader once, stretches it to fill its parent, and hands
     * it any bind options that arrived earlier. Options arriving later reach it through
     * updateOptionView.
     */
    private MiPayBindCardDetailOptionView createOptionView(){
        if (optionView != null){
            return optionView;
        }
        optionView = (MiPayBindCardDetailOptionView) viewFactory.getThirdView();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        optionView.setLayoutParams(layoutParams);
        if(bindOptions != null && !bindOptions.isEmpty()){
            optionView.setExtraOptions(bindOptions);
        }
        return optionView;
    }

    private void selectPosition(int position) {
        this.selectedPosition = position;
        displayMoreStatus();
    }

    /**
     * Results come back asynchronously through showMiPayBankCards, onMiPayListEmpty or showError,
     * each of which hides the progress shown here.
     */
    private void refreshCards(boolean switchToLoading) {
        if (switchToLoading) {
            showProgress();
        }
        presenter.loadMiPayList(viewFactory);
    }

    private void backToList() {
        switchToListStatus();
    }

    private void loadBulletin() {
        presenter.loadBulletin("mipay", null, null);
    }

    private void loadDiscount() {
        presenter.loadBankDiscount(null);
    }

    /**
     * Runs on first load and on retry; each request is skipped once its flag shows it completed.
     */
    private void loadPendingData(){
        if (!optionsLoaded){
            loadBindOptions();
        }
        if (!discountLoaded){
            loadDiscount();
        }
        if (!bulletinLoaded){
            loadBulletin();
        }
    }

    private void loadBindOptions() {
        presenter.loadOptionList(null, statusHelper);
    }

    /**
     * Scrolls back to the previously shown card if the new list still contains it (indexOf
     * compares with equals), then gives the list to the adapter. When the first card is
     * personalized, the detail scene opens on it automatically, posted so it runs after the
     * current pass.
     */
    private void onCardsLoaded() {
        CardInfo cardInfo = mCardInfo;
        if (cardInfo != null && cardInfo instanceof BankCardInfo) {
            int cardIndex = cards.indexOf(cardInfo);
            if (cardIndex > -1) {
                layoutManager.scrollToPosition(cardIndex);
            }
        }
        cardAdapter.setBankCards(cards);
        if (cards.get(0).isCardPersonalized()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    selectedPosition = 0;
                    displayMoreStatus();
                }
            });
        }
    }

    /**
     * Removes the card from the backing list and from the adapter together so positions stay
     * aligned, then animates back to the list scene.
     */
    public void removeCard(int position) {
        cards.remove(position);
        cardAdapter.notifyItemRemoved(position);
        backToList();
    }

    /**
     * Detaches the options panel before the scene change because Android rejects adding a view
     * that already has a parent, and the panel is reattached on the next selection. Then restores
     * the recycler as the scene and rebinds every row.
     */
    private void switchToListStatus() {
        Logger.d("switchToListStatus");
        if (detailView != null && detailView.getParent() != null) {
            ((ViewGroup) detailView.getParent()).removeView(detailView);
        }
        TransitionManager.go(new Scene(contentContainer, cardRecyclerView),
                new TransitionSet().addTransition(new LocationYTransition()).setDuration(300L));
        if (cardAdapter != null){
            cardAdapter.notifyDataSetChanged();
        }

        OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
        tParams.putParam("tsm_clickId", "backList")
                .putParam("tsm_screenName", "mipayDetail");
        OneTrackHelper.track("tsm_pageClick", tParams);
    }

    @Override
    protected void initViews(View rootView) {
        contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        cardRecyclerView = (RecyclerView) rootView.findViewById(R.id.mipay_card_list_rv_content);
        // Lifts the recycled-view cap for view type 0 so card views scrolled off screen are kept
        // for reuse instead of discarded.
        cardRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, Integer.MAX_VALUE);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        errorDescription = (TextView)rootView.findViewById(R.id.error_description);
        retryButton = (Button)rootView.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error and the add button, refetches any unfinished side data and
                // reloads the cards with progress shown.
                errorLayout.setVisibility(View.GONE);
                addCardButton.setVisibility(View.GONE);
                loadPendingData();
                refreshCards(true);
            }
        });

        cardRecyclerView.setHasFixedSize(true);
        layoutManager = new MifareCardListLayoutManager(getContext());
        cardRecyclerView.setLayoutManager(layoutManager);
        cardAdapter = new MiPayCardListAdapter(getContext());
        cardRecyclerView.setAdapter(cardAdapter);
        // Item taps open the detail scene for that adapter position.
        cardAdapter.setOnItemClickListener(position -> selectPosition(position));

        floatButtonGroup = rootView.findViewById(R.id.float_button_group);
        addCardButton = (FloatingActionButton) rootView.findViewById(R.id.mipay_card_list_iv_actionbar_add);
        discountButton = (FloatingActionButton) rootView.findViewById(R.id.mipay_card_list_iv_actionbar_discount);
        bulletinView = (FocusedTextView) rootView.findViewById(R.id.mipay_bulletin);
        emptyView = (TextView) rootView.findViewById(R.id.mipay_card_list_empty_tv);

        addCardButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The helper's pre-check runs first; only on its success is the network tested and
                // the card introduction screen opened with the fragment's arguments.
                // handleActivityResult matches request code 2 for that screen.
                resultHandler.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(resultHandler){
                    @Override
                    public void onSuccess() {
                        if (!NetworkUtils.isNetworkAvailable(MiPayCardListFragment.this.mAppContext)) {
                            ViewUtils.showToast(MiPayCardListFragment.this.getContext(),
                                    MiPayCardListFragment.this.getString(R.string.error_network));
                            return;
                        }
                        Intent intent = new Intent(MiPayCardListFragment.this.getContext(), BankCardIntroActivity.class);
                        Bundle argBundle = MiPayCardListFragment.this.getArguments();
                        if (argBundle != null) {
                            intent.putExtras(argBundle);
                        }
                        MiPayCardListFragment.this.startActivityForResult(intent, 2);
                        OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
                        tParams.putParam("tsm_clickId", "bindCard")
                                .putParam("tsm_screenName", "mipayList");
                        OneTrackHelper.track("tsm_pageClick", tParams);
                    }
                });
            }
        });

        discountButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(MiPayCardListFragment.this.mAppContext)) {
                    ViewUtils.showToast(MiPayCardListFragment.this.getContext(),
                            MiPayCardListFragment.this.getString(R.string.error_network));
                    return;
                }
                // Without loaded discount info a tap only records the click event.
                if (bankDiscountInfo != null){
                    NextPayNavigator.openHybrid(MiPayCardListFragment.this, bankDiscountInfo.mDiscountUrl, bankDiscountInfo.mDiscountName);
                }
                OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
                tParams.putParam("tsm_clickId", "discount")
                        .putParam("tsm_screenName", "mipayList");
                OneTrackHelper.track("tsm_pageClick", tParams);
            }
        });

        // The preloader holds three layouts with their parents: the card item under the recycler,
        // and the detail layout and options panel under the content container.
        // buildMoreItemsLayout and createOptionView take their views from it.
        viewFactory = new CardDetailViewPreloader(mActivity, R.layout.mipay_card_list_item,cardRecyclerView, R.layout.view_with_more_item_layout, contentContainer, R.layout.mi_pay_card_list_option_layout, contentContainer);
        cardAdapter.setItemViewFactory(viewFactory);
        statusHelper = new CardSettingsAdapter(mActivity);
        initActionBar();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mipay_card_list_fragment, container, false);
    }

    private void initActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bank_card_title);
            View customServiceIcon = ViewUtils.createCustomerServiceIcon(mActivity);
            customServiceIcon.setVisibility(View.VISIBLE);
            customServiceIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    NextPayNavigator.openHybrid(MiPayCardListFragment.this, "https://help.example/faq", "");
                    OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
                    tParams.putParam("tsm_clickId", "customerService")
                            .putParam("tsm_screenName", "mipayList");
                    OneTrackHelper.track("tsm_pageClick", tParams);
                }
            });
            // Places the customer-service icon at the right end of the action bar, centred
            // vertically.
            ActionBarUtils.setCustomView(actionBar, customServiceIcon, new androidx.appcompat.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
    }

    @Override
    protected int getExtraBottomMargin() {
        return this.getResources().getDimensionPixelSize(R.dimen.common_fab_margin_bottom);
    }

    @Override
    protected View getBottomAdjustView() {
        return floatButtonGroup;
    }

    @Override
    protected ViewGroup getInsetsTarget(View rootView) {
        return cardRecyclerView;
    }

    public CardSettingsAdapter getStatusHelper() {
        return statusHelper;
    }

    @Override
    protected BasePresenter createPresenter() {
        // A typed reference is kept so this fragment can call the presenter's own loaders.
        presenter = new MiPayBindListPresenterImpl();
        return presenter;
    }

    @Override
    public void showMiPayBankCards(List<BankCardInfo> cards) {
        hideProgress();
        showListState();
        this.cards = filterCards(cards);
        onCardsLoaded();
    }

    @Override
    public void showError(String str) {
        hideProgress();
        errorDescription.setText(str);
        showErrorState();
    }

    public void showErrorState() {
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);

        cardRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        floatButtonGroup.setVisibility(View.GONE);
    }

    /**
     * Hides the error UI and the empty text, and shows the recycler and the floating buttons.
     */
    public void showListState() {
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        cardRecyclerView.setVisibility(View.VISIBLE);
        floatButtonGroup.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showBulletin(String msg) {
        // Marks the bulletin as done, shows it, and sets it selected 500 ms later.
        bulletinLoaded = true;
        bulletinView.setText(msg);
        bulletinView.setVisibility(View.VISIBLE);
        bulletinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bulletinView.setSelected(true);
            }
        }, 500);
        // The container's top margin becomes the bulletin's current height plus the container's
        // current top. For example, a 60 px bulletin over a container at top 40 gives a 100 px
        // margin.
        FrameLayout.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.setMargins(0, bulletinView.getHeight() + contentContainer.getTop(), 0, 0);
        contentContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void showBulletinError(int errorCode, String msg) {
        // Clearing the flag lets the next retry ask for the bulletin again.
        bulletinLoaded = false;
        bulletinView.setVisibility(View.GONE);
    }

    @Override
    public void showDiscountError(int errorCode, String msg) {
        discountLoaded = false;
        discountButton.setVisibility(View.GONE);
    }

    @Override
    public void showBankDiscount(ConfigInfo.MiPayBankDiscountInfo info) {
        discountLoaded = true;
        discountButton.setVisibility(View.VISIBLE);
        bankDiscountInfo = info;
    }

    @Override
    public void onNoBankDiscount() {
        // Having no discount counts as loaded, so a retry does not ask again.
        discountLoaded = true;
        discountButton.setVisibility(View.GONE);
    }

    @Override
    public void onMiPayListEmpty() {
        hideProgress();
        // An empty list hands over to the entrance activity's bind screen; the cast requires the
        // host to be a MiPayEntranceActivity.
        MiPayEntranceActivity entranceActivity = (MiPayEntranceActivity) mActivity;
        entranceActivity.showBindFragment();
    }

    @Override
    public void onNoBulletin() {
        bulletinLoaded = true;
        bulletinView.setVisibility(View.GONE);
    }

    @Override
    public void showBankOptionsError() {
        optionsLoaded = false;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Returning from the card introduction screen (code 2) always goes back to the list; code
        // 3 does so only on RESULT_OK. In every case the cards reload without progress and the
        // helper sees the result.
        if (requestCode == 2) {
            switchToListStatus();
        }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            switchToListStatus();
        }
        refreshCards(false);
        resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showBankOptions(List<ConfigInfo.MiPayBankOptionInfo> optionInfos) {
        // Replaces the whole option list, wrapping each entry with type 0. A null or empty input
        // leaves the list empty and returns before updating the options panel.
        optionsLoaded = true;
        bindOptions.clear();
        if(optionInfos == null || optionInfos.isEmpty()){
            return;
        }
        MiPayBindOptionInfo bindCardOption;
        for(ConfigInfo.MiPayBankOptionInfo optionInfo: optionInfos){
            bindCardOption = new MiPayBindOptionInfo(1);
            bindCardOption.setType(0);
            bindCardOption.setOptionInfo(optionInfo);
            bindOptions.add(bindCardOption);
        }
        updateOptionView();
    }

    /**
     * Only affects the options panel once it exists; earlier options reach it through
     * createOptionView.
     */
    public void updateOptionView(){
        if (optionView != null){
            optionView.setExtraOptions(bindOptions);
        }
    }

    /**
     * After a horizontal margin change, refreshes the attached options panel and drops all cached
     * card views so they are rebuilt with the new margins.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        if (detailView != null && detailView.getParent() != null){
            detailView.refreshAdapter();
        }
        cardAdapter.recycleAllViews();
        cardAdapter.notifyDataSetChanged();
        View rootView = getView();
        if (rootView != null) {
            ViewUtils.setMarginHorizontal(rootView.findViewById(R.id.float_button_group), R.dimen.common_fab_margin_end);
        }
    }

    @Override
    protected void onPostCreate(Bundle inState) {
        super.onPostCreate(inState);
        // The helper and the EventBus registration are set up here. The screen view is logged with
        // the source channel from the arguments, or "wallet" when none is given.
        resultHandler = new GartazaHelper(this);
        EventBus.getDefault().register(this);
        Bundle arguments = getArguments();
        String sourceChannel = null;
        if (arguments != null && !TextUtils.isEmpty(arguments.getString("extra_source_channel"))){
            sourceChannel = arguments.getString("extra_source_channel");
        } else {
            sourceChannel = "wallet";
        }
        OneTrackHelper.EventParams tParams = new OneTrackHelper.EventParams();
        tParams.putParam("tsm_screenName", "mipayList")
                .putParam("tsm_sourceChannel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", tParams);
    }

    @Override
    protected void initData() {
        // Loads only when no cards are held, so a re-created view that kept its cards skips the
        // refetch.
        if (CollectionUtils.isListEmpty(cards)){
            refreshCards(true);
            loadPendingData();
        }
    }

    @Override
    public void onDestroy() {
        // The helper is released before super. The EventBus unregistration mirrors the
        // registration in onPostCreate.
        resultHandler.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Cancels transitions still running on the container before its views are torn down.
        ViewUtils.removeRunningTransitions(contentContainer);
        super.onDestroyView();
    }

    /**
     * EventBus delivers this on the main thread. It removes the card at selectedPosition, the one
     * shown in detail; when no cards remain, the bind screen takes over.
     */
    public void onEventMainThread(MiPayRemoveEvent event) {
        if (event == null) {
            return;
        }
        removeCard(selectedPosition);
        if (cards.isEmpty()) {
            onMiPayListEmpty();
        }
    }
}
