/*
 * Builds the transit cards screen: a promotional banner, three shortcut buttons (quick open, top
 * up, contact staff) and a list. loadTransitCards first resets the list to the common-problem
 * rows. It then loads cards asynchronously and posts the result to mainHandler, using what 2 for
 * data and what 1 for errors, and handleFragmentMessage turns these into list rows or a toast.
 * Loaded rows are inserted at the front, so the common-problem rows stay last, which the problem
 * click handler relies on to pick its URL. Swipe refresh repeats the banner request and the card
 * load, and onDestroy drops pending messages and cancels both.
 */
package transit.cards.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.BaseCardProductFragment;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.account.AccountCardsEntryActivity;
import com.miui.dalmedor.ui.account.AccountTransitCardListActivity;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.IndicatorBannerView;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import app.transit.CardInfoLoader;
import callback.BulletinCallback;
import network.RequestManager;
import network.ResultCallback;
import tsm.request.BannerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public class TransitCardsFragment extends BaseCardProductFragment<CardInfo> implements View.OnClickListener, BannerPagerAdapter.OnBannerClickListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private IndicatorBannerView bannerView;
    private BannerRequest bannerRequest;
    /**
     * Mixed rows: String category headers, AccountTransitCardInfo cards, and HashMap rows keyed by
     * view_type_common_problem or view_type_more_phone_cards.
     */
    private ArrayList<Object> items;
    private CardItemAdapter adapter;
    private CardInfoLoader cardQueryService;
    /**
     * The full loaded card list, kept so it can be passed on to the all-models list screen.
     */
    private ArrayList<AccountTransitCardInfo> transitCards;
    private List<BannerRequest.BannerItem> bannerItems;

    @Override
    public void onItemClick(int position) {
        // Ignores clicks until banner data has arrived, or when the entry at that position is
        // null.
        if (!CollectionUtils.isListEmpty(bannerItems) && bannerItems.get(position) != null) {
            bannerItems.get(position).openLink(this, getString(R.string.trans_card_title));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.trans_card_title);
        }

        // Used by loadTransitCards, and cancelled and cleared in onDestroy.
        cardQueryService = new CardInfoLoader(this.mAppContext);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_transit_cards_fragment, parent, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // recyclerView is assigned only in setupViews, which must have run before this point.
        items = new ArrayList();
        this.adapter = new CardItemAdapter<Object>(items) {
            @Override
            protected ViewType getViewType(Object item, int position) {
                if (item instanceof AccountTransitCardInfo) {
                    return ViewType.CARD_VALUE;
                } else if (item instanceof String) {
                    return ViewType.CATEGORY;
                } else if (item instanceof Map) {
                    return ViewType.CARD_VALUE;
                } else {
                    return ViewType.VIEW_TYPE_NORMAL;
                }
            }

            @Override
            protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
                bindCardItem((CardViewHolder) holder, position);
            }
        };
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recyclerView.setAdapter(this.adapter);

        loadTransitCards();
        requestBanner();
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);
        // Every message ends the swipe refresh animation, whether it reports data or an error.
        refreshLayout.setRefreshing(false);
        switch (msg.what) {
            case 1:
                switch (msg.arg1) {
                    // Error code 0 shows the generic message. Other codes go through ErrorMessages
                    // with msg.obj as text, which is null for the offline case posted by
                    // loadTransitCards.
                    case 0:
                        ViewUtils.showToast(activity, getString(R.string.error_common));
                        break;
                    case 2:
                        ViewUtils.showToast(activity, ErrorMessages.getMessage(activity, msg.arg1, (String) msg.obj));
                        break;
                    default:
                        ViewUtils.showToast(activity, ErrorMessages.getMessage(activity, msg.arg1, (String) msg.obj));
                        break;
                }
                break;
            case 2:
                handleLoadedTransitCards(msg.obj);
                break;
        }
    }

    private void handleLoadedTransitCards(Object obj) {
        // A non-list payload is ignored.
        if (obj instanceof List) {
            this.transitCards = new ArrayList<>((List) obj);
            ArrayList<Object> modelsList = new ArrayList<>();
            // A header is added only when there is at least one card.
            if (this.transitCards.size() > 0) {
                modelsList.add(getString(R.string.account_transit_cards_recycler_view_category));
            }

            // Adds this phone's cards until the first card from another phone, which is replaced
            // by one more-phones entry before the loop stops. For example, [this A, this B, other
            // C, this D] gives header, A, B, more-phones, and D is not listed here.
            for (int i = 0; i < transitCards.size(); i++) {
                AccountTransitCardInfo card = transitCards.get(i);
                if (!card.isThisPhoneCard()) {
                    Map map = new HashMap();
                    map.put("view_type_more_phone_cards", getString(R.string.account_transit_cards_more_phone_models));
                    modelsList.add(map);
                    break;
                } else {
                    modelsList.add(card);
                }
            }

            if (!modelsList.isEmpty()) {
                // Inserted at index 0 so the common-problem rows added earlier stay at the end. An
                // empty result adds nothing.
                this.items.addAll(0, modelsList);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Appends one map row per problem name. Their position from the end of the list later selects
     * the matching URL from the end of the URL array.
     */
    private void addCommonProblems() {
        String[] commonProblems = this.getResources().getStringArray(R.array.account_transit_card_common_problem_names);

        for(int i = 0; i < commonProblems.length; ++i) {
            Map<String, String> map = new HashMap();
            map.put("view_type_common_problem", commonProblems[i]);
            this.items.add(map);
        }

        this.adapter.notifyDataSetChanged();
    }

    private void setupViews(View view) {
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.recyclerView.setNestedScrollingEnabled(false);
        TextView textView = view.findViewById(R.id.tv_quick_open);
        textView.setOnClickListener(this);
        textView = view.findViewById(R.id.tv_top_up);
        textView.setOnClickListener(this);
        textView = view.findViewById(R.id.tv_contact_staff);
        textView.setOnClickListener(this);
        this.bannerView = view.findViewById(R.id.bannerView);
        this.bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        this.bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        // The inflated root must itself be the SwipeRefreshLayout, because it is cast here.
        this.refreshLayout = (SwipeRefreshLayout) view;
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestBanner();
                loadTransitCards();
            }
        });
    }

    private void showBanner() {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setDataWithClickListener(this, bannerItems);
    }

    /**
     * Clears and re-adds the common-problem rows before the network check, so these rows appear
     * even when offline.
     */
    private void loadTransitCards() {
        items.clear();
        addCommonProblems();
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            // Offline: posts an error with code 2 and no text, and the card query is not made.
            mainHandler.obtainMessage(1, 2, 0).sendToTarget();
            return;
        }
        cardQueryService.loadCards(getActivity(), new BulletinCallback() {
            @Override
            public void onSuccess(int code, Object... objects) {
                // Only the first object is used, and a success with no objects posts nothing.
                if (objects != null && objects.length > 0) {
                    mainHandler.obtainMessage(2, objects[0]).sendToTarget();
                }

            }

            @Override
            public void onFailed(int errorCode, String errorMsg, Object... objects) {
                Logger.warn("queryAccountTransitCards onFail! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                mainHandler.obtainMessage(1, errorCode, 0, errorMsg).sendToTarget();
            }
        });
    }

    private void requestBanner() {
        // Removes any pending earlier request first, so overlapping refreshes do not both deliver
        // banner data.
        if (bannerRequest != null) {
            RequestManager.getInstance(mAppContext).remove(bannerRequest);
        }
        bannerRequest = new BannerRequest(mAppContext, "ACCOUNT_TRANSIT_CARDS_BANNER_KEY", mCardInfo, new ResultCallback<BannerRequest.BannerResponse>() {
            @Override
            public void onSuccess(BannerRequest.BannerResponse baseResponse) {
                // Drops the response if the fragment is no longer active, so no views are touched.
                if (!isFragmentActive()) {
                    return;
                }

                bannerItems = baseResponse.getData();
                showBanner();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, BannerRequest.BannerResponse originResponse) {
                Logger.warn(errorMsg);
            }
        });
        RequestManager.getInstance(mAppContext).add(bannerRequest);
    }

    /**
     * INVISIBLE keeps the arrow's layout space. Unlike the other fragment's version, the
     * exclamation icon is not changed here.
     */
    private void setCardEnabled(CardViewHolder holder, boolean enabled) {
        holder.rootView.setEnabled(enabled);
        if (enabled) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.tv_quick_open) {
            intent = new Intent(mAppContext, CardListActivity.class);
        } else if (v.getId() == R.id.tv_top_up) {
            // Top up goes to the issued card list when at least one transit card is issued, and
            // otherwise to the card list to open one.
            if (NetworkUtils.isNetworkAvailable(mAppContext)) {
                int cardCount = CardInfoManager.getInstance(mAppContext).getIssuedTransCardsCount();
                if (cardCount > 0) {
                    intent = new Intent(mAppContext, IssuedTransCardListActivity.class);
                } else {
                    intent = new Intent(mAppContext, CardListActivity.class);
                }
            } else {
                // Offline: shows a dialog, and since intent stays null nothing is started.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.error_network)
                        .setPositiveButton(R.string.confirm, null)
                        .create();
                alertDialog.show();
            }
        } else if (v.getId() == R.id.tv_contact_staff) {
            // Opens the dialer with the customer service number from resources.
            intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + getString(R.string.mi_official_customer_service)));
        }
        if (intent != null) {
            // The same flag openIssuedCardListActivity sets.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void openTransitCardListActivity() {
        Intent intent = new Intent(mAppContext, AccountTransitCardListActivity.class);
        Bundle extras = new Bundle();
        // The extras key matches the one MorePhoneCardsFragment reads from its arguments.
        extras.putParcelableArrayList("transit_cards_of_all_models", this.transitCards);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void openIssuedCardListActivity(String cardType) {
        CardInfo cardInfo = CardInfoFactory.makeCardInfo(cardType, null);
        Bundle extras = new Bundle();
        extras.putParcelable("card_info", cardInfo);
        Intent intent = new Intent(mAppContext, IssuedTransCardListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void bindCardItem(CardViewHolder holder, int position) {
        Object item = this.items.get(position);
        int viewType = this.adapter.getItemViewType(position);
        if (viewType == CardItemAdapter.ViewType.CARD_VALUE.ordinal() && item instanceof AccountTransitCardInfo) {
            AccountTransitCardInfo transitCardInfo = (AccountTransitCardInfo) item;
            holder.titleView.setText(transitCardInfo.getCardName());
            holder.valueView.setText(transitCardInfo.getCardStatus());
            // A card on this phone that is not in after-sale opens its issued card list. Otherwise
            // an available after-sale progress opens the query, and anything else is shown
            // disabled without a new listener.
            if (transitCardInfo.isThisPhoneCard() && !transitCardInfo.isInAfterSale()) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransitCardsFragment.this.openIssuedCardListActivity(transitCardInfo.getCardType());
                    }
                });
                this.setCardEnabled(holder, true);
            } else if (transitCardInfo.isProgressAvailable()) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountCardsEntryActivity.openAfterSaleQuery(TransitCardsFragment.this, transitCardInfo.getOrderId());
                    }
                });
                this.setCardEnabled(holder, true);
            } else {
                this.setCardEnabled(holder, false);
            }
        } else if (viewType == CardItemAdapter.ViewType.CARD_VALUE.ordinal() && item instanceof Map) {
            // The cast holds because every map row in items is created as a HashMap in this class.
            HashMap<String, String> hashMap = (HashMap) item;
            if (hashMap.containsKey("view_type_common_problem")) {
                holder.titleView.setText(((Map<String, String>) item).get("view_type_common_problem"));
                // The value text is cleared because the holder may have been recycled from a card
                // row.
                holder.valueView.setText("");
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] urls = mAppContext.getResources().getStringArray(R.array.account_transit_card_common_problem_urls);
                        // The problem rows are the last items, so the index counts back from the
                        // end of both lists. With 3 problems among 5 items, position 3 gives
                        // urls[3 - (5 - 3)] = urls[1], the second URL.
                        String formatUrl = NetworkUtils.formatUrl(urls[urls.length - (items.size() - position)]);
                        NextPayNavigator.openHybrid(TransitCardsFragment.this, formatUrl, TransitCardsFragment.this.getString(R.string.trans_card_title));
                        Logger.info("WebViewActivity bind url is " + formatUrl);
                    }
                });
                this.setCardEnabled(holder, true);
            } else if (hashMap.containsKey("view_type_more_phone_cards")) {
                // The more-phones row opens the list of cards from all phone models.
                holder.titleView.setText(((Map<String, String>) item).get("view_type_more_phone_cards"));
                holder.valueView.setText("");
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransitCardsFragment.this.openTransitCardListActivity();
                    }
                });
                this.setCardEnabled(holder, true);
            }
        } else if (viewType == CardItemAdapter.ViewType.CATEGORY.ordinal() && item instanceof String) {
            holder.categoryView.setText((String) item);
        }
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed first so no handler touches views after destroy. The banner
        // request and the card load are then cancelled.
        mainHandler.removeCallbacksAndMessages(null);
        if (bannerRequest != null) {
            RequestManager.getInstance(mAppContext).remove(bannerRequest);
        }
        this.cardQueryService.cancel();
        this.cardQueryService = null;
        super.onDestroy();
    }
}
