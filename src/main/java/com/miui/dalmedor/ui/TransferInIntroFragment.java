/*
 * Shows the intro screen for moving a transit card in. It has a list of cards from the
 * "card_info_list" argument, an add button for the card in mCardInfo, and a title and description
 * that a server config can replace. onViewCreated builds the views and then queues a
 * QueryConfigRequest. Its callback holds the fragment weakly; on success it stores the
 * TRANSFER_IN_CONFIRM_TIPS entry and refreshes the texts. Choosing a card or the add button opens
 * CardIntroActivity with request code 100, and handleActivityResult either shows its error message
 * or finishes the activity.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CardOperationConfigInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtils;

import network.RequestManager;
import network.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import decoration.DividerDecoration;

import tracking.AnalyticsTracker;

import tsm.request.QueryConfigRequest;

public class TransferInIntroFragment extends BaseCardProductFragment<CardInfo> {
    protected TextView descText;
    private Button addButton;
    protected TextView titleText;
    private RecyclerView recyclerView;
    private TransitCardAdapter cardAdapter;
    private QueryConfigRequest configSubscription;
    private CardOperationConfigInfo operationConfig;
    /**
     * Built once per fragment instance and reused for every request that registerConfigListener
     * queues.
     */
    private ResultCallback configCallback = new ConfigQueryCallback(this);

    private void dispatchConfig(ConfigInfo configInfo) {
        // The result may arrive after the fragment has left the screen, so views are touched only
        // while it is active.
        if (isFragmentActive()) {
            // A missing entry leaves operationConfig null, and updateTexts then falls back to the
            // built-in strings.
            this.operationConfig = configInfo.getInfo("TRANSFER_IN_CONFIRM_TIPS", CardOperationConfigInfo.class);
            StringBuilder builder = new StringBuilder();
            builder.append("TransferInIntroFragment queryConfig onSuccess called! info:");
            CardOperationConfigInfo cardOperationConfigInfo = this.operationConfig;
            builder.append(cardOperationConfigInfo != null ? cardOperationConfigInfo.toString() : "null");
            LogUtil.log(builder.toString());
            updateTexts();
        }
    }

    /**
     * Static and holding only a WeakReference, so a pending request does not keep the fragment
     * alive. Once the fragment is collected, a success is dropped.
     */
    private static class ConfigQueryCallback implements ResultCallback<ConfigInfo> {
        private WeakReference<TransferInIntroFragment> fragmentRef;

        public ConfigQueryCallback(TransferInIntroFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onFailed(int i, String str, ConfigInfo configInfo) {
            // A failure is only logged. updateTexts is not called, so the title and description
            // keep the layout's text.
            LogUtil.log("TransferInIntroFragment queryConfig onFail called! errorMsg:" + str);
        }

        @Override
        public void onSuccess(ConfigInfo configInfo) {
            TransferInIntroFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.dispatchConfig(configInfo);
        }
    }

    private void initTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nextpay_transfer_in_intro_title);
        }
    }

    private void initViews(View view) {
        this.addButton = (Button) view.findViewById(R.id.nextpay_add_new_card);
        // The add button is hidden only when the card has extra data whose flag says not to show
        // it while unissued. A card with no extra data shows the button.
        if (this.mCardInfo.getExtra() == null || !CardInfoExtra.get(this.mCardInfo.getExtra()).isNotShowWhenUnissued()) {
            this.addButton.setVisibility(View.VISIBLE);
        } else {
            this.addButton.setVisibility(View.GONE);
        }
        this.addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view2) {
                // mCardInfo must be a CloudTransitCardInfo here. The card opened is the one
                // removeUnfinishedOrder returns, with no extra bundle.
                TransferInIntroFragment.this.openCardIntro(((CloudTransitCardInfo) TransferInIntroFragment.this.mCardInfo).removeUnfinishedOrder(), null);
            }
        });
        this.descText = (TextView) view.findViewById(R.id.nextpay_transfer_in_desc_tv);
        this.titleText = (TextView) view.findViewById(R.id.nextpay_transfer_in_title_tv);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.recyclerView = recyclerView;
        TransitCardAdapter transitCardAdapter = new TransitCardAdapter(this.mActivity);
        this.cardAdapter = transitCardAdapter;
        // Needs fragment arguments; the list is read once, when the views are built.
        transitCardAdapter.setCards(getArguments().getParcelableArrayList("card_info_list"));
        this.cardAdapter.setOnClick(cardInfo -> onCardClicked(cardInfo));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.mAppContext));
        this.recyclerView.setAdapter(this.cardAdapter);
        this.recyclerView.addItemDecoration(new DividerDecoration(this.mActivity));
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.addButton, R.dimen.button_common_horizontal_margin);
    }

    private void onCardClicked(CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        // A card that is neither available for service nor marked shift-in is refused. Its own
        // toast text is shown when its extra data carries one; otherwise a default message is
        // shown.
        if (!cardInfo.isServiceAvailable() && !cardInfo.isShiftIn()) {
            if (cardInfo.getExtra() != null) {
                String cardToast = CardInfoExtra.get(cardInfo.getExtra()).getCardToast();
                if (!TextUtils.isEmpty(cardToast)) {
                    ViewUtils.showToast(this.mAppContext, cardToast);
                    return;
                }
            }
            ViewUtils.showToastFromResource(this.mAppContext, R.string.paynext_result_click_shift_in_button_fail_content);
            LogUtil.log("TransferInIntroFragment cardToast is null");
            return;
        }
        Bundle bundle = new Bundle();
        // The original cloud card travels under "cloud_card_info" alongside the payable card
        // converted from it.
        bundle.putParcelable("cloud_card_info", cardInfo);
        openCardIntro(((CloudTransitCardInfo) cardInfo).parseToPayableCardInfo(), bundle);
    }

    private void openCardIntro(CardInfo cardInfo, Bundle bundle) {
        Intent intent = new Intent(this.mAppContext, CardIntroActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing CardIntroActivity in the task and clears
        // the activities above it, instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle2 = new Bundle();
        bundle2.putParcelable("card_info", cardInfo);
        if (bundle != null) {
            // Extras are merged after "card_info", so an extra using that key would replace the
            // card.
            bundle2.putAll(bundle);
        }
        intent.putExtras(bundle2);
        startActivityForResult(intent, 100);
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("card_type", cardInfo.mCardType);
        AnalyticsTracker.getInstance().trackEvent("transit", "install_now_card_type", hashMap);
    }

    private void registerConfigListener() {
        // A request still in flight is cancelled before it is replaced, so only the latest request
        // can deliver a result.
        if (this.configSubscription != null) {
            RequestManager.getInstance(this.mAppContext).cancel(this.configSubscription);
        }
        this.configSubscription = new QueryConfigRequest(this.mCardInfo.mCardType, this.configCallback);
        RequestManager.getInstance(this.mAppContext).enqueue(this.configSubscription);
    }

    private void updateTexts() {
        if (this.operationConfig != null) {
            this.titleText.setText(this.operationConfig.getTitle());
            this.descText.setText(this.operationConfig.getDesc());
            return;
        }
        this.titleText.setText(R.string.nextpay_transfer_in_title);
        this.descText.setText(R.string.nextpay_transfer_in_desc);
    }

    @Override
    public void handleActivityResult(int i, int i2, Intent intent) {
        super.handleActivityResult(i, i2, intent);
        // Example: request 100 cancelled with errorMsg "Failed" shows that toast and keeps the
        // screen. A cancel with an empty message also stays. Any other result, including a cancel
        // with no intent, finishes the activity.
        if (i == 100 && i2 == Activity.RESULT_CANCELED && intent != null) {
            String stringExtra = intent.getStringExtra("errorMsg");
            if (!TextUtils.isEmpty(stringExtra)) {
                ViewUtils.showToast(this.mAppContext, stringExtra);
                return;
            }
            return;
        }
        finishActivity();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        initTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initViews(view);
        registerConfigListener();
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes away, so a late result is not delivered for this
        // fragment.
        if (this.configSubscription != null) {
            RequestManager.getInstance(this.mAppContext).cancel(this.configSubscription);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.paynext_transfer_in_intro_fragment, null);
    }
}
