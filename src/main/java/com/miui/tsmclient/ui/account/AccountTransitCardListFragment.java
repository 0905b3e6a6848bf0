/*
 * Shows the account's transit cards that belong to other phones, grouped under one header per
 * phone name. doCreate reads the card list from the fragment arguments and flattens it into
 * mListData as a mix of header strings and card objects. doInflateView then builds the
 * RecyclerView, whose adapter reads that same list. Binding picks the row type from each item's
 * class and gives each card one click action: launching an intent URI carried by the card, opening
 * the order progress page, or showing a tips dialog parsed from JSON.
 */
package com.miui.tsmclient.ui.account;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.ui.widget.WrappingLayoutManager;
import com.miui.dalmedor.ui.account.BaseRecyclerViewAdapter;
import com.miui.dalmedor.ui.account.AccountCardsEntryActivity;
import com.miui.dalmedor.ui.account.AccountTransitCardsViewHolder;
import com.miui.dalmedor.util.LogUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTransitCardListFragment extends BaseFragment {

    private BaseRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Holds String headers and AccountTransitCardInfo rows in display order; it is filled once in
     * doCreate and read by both the adapter and toBindViewHolder.
     */
    private ArrayList<Object> mListData;
    /**
     * Points to the most recently built tips dialog; the positive-button callback dismisses
     * whatever dialog this field refers to at click time.
     */
    private SimpleDialogFragment mTipsAlertDialog;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.account_transit_cards_more_phone_models);
        }

        // Created before the arguments check so the adapter built in initView always gets a
        // non-null list, which stays empty when no arguments were passed.
        mListData = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            // Same key AccountTransitCardsFragment uses when it starts the more-phone-models
            // screen.
            ArrayList<AccountTransitCardInfo> cardInfoList = args.getParcelableArrayList("transit_cards_of_all_models");
            createAdapterList(cardInfoList);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle issuedAppState) {
        View rootView = inflater.inflate(R.layout.account_transit_card_list_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Skips cards of this phone and adds a header string whenever the associated phone name
     * differs from the previous kept card, so grouping follows input order: names A, A, B give
     * "A", card, card, "B", card, while A, B, A give a second "A" header.
     */
    private void createAdapterList(ArrayList<AccountTransitCardInfo> transitCards) {
        String lastAssociatedPhoneName = "";

        for (int i = 0; i < transitCards.size(); i++) {
            AccountTransitCardInfo accountTransitCardInfo = transitCards.get(i);

            if (accountTransitCardInfo.isThisPhoneCard()) {
                continue;
            }

            if (!lastAssociatedPhoneName.equals(accountTransitCardInfo.getAssociatedPhoneName())) {
                lastAssociatedPhoneName = accountTransitCardInfo.getAssociatedPhoneName();
                mListData.add(lastAssociatedPhoneName);
            }

            mListData.add(accountTransitCardInfo);
        }
    }

    private void initView(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new WrappingLayoutManager(getActivity(), true));

        mRecyclerViewAdapter = new BaseRecyclerViewAdapter<Object>(mListData) {
            @Override
            protected void setViewHolder(RecyclerView.ViewHolder holder, int position) {
                toBindViewHolder((AccountTransitCardsViewHolder) holder, position);
            }

            @Override
            protected ITEM_VIEW_TYPE getItemViewType(Object data, int position) {
                // Strings become header rows and cards become card rows; in this fragment
                // mListData only receives those two kinds from createAdapterList.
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
        recyclerView.setAdapter(mRecyclerViewAdapter);
    }

    private void toBindViewHolder(AccountTransitCardsViewHolder viewHolder, int position) {
        Object item = mListData.get(position);
        // The adapter reports the type as the enum ordinal, so it is compared with ordinal(), and
        // the item's class is also checked before casting.
        int viewType = mRecyclerViewAdapter.getItemViewType(position);

        if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CARD_VALUE.ordinal() && item instanceof AccountTransitCardInfo) {
            final AccountTransitCardInfo cardInfo = (AccountTransitCardInfo) item;

            viewHolder.mCardName.setText(cardInfo.getCardName());
            viewHolder.mCardStatus.setText(cardInfo.getCardStatus());

            // Cards carrying an intent URI get a launch action; the rest fall back to the progress
            // page, or to a disabled row when no progress is available.
            if (!TextUtils.isEmpty(cardInfo.getIntent())) {
                viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Clearing the selector makes resolution use this intent's own target,
                            // and removing the grant flags keeps the launched activity from
                            // receiving URI permissions through this call.
                            Intent intent = Intent.parseUri(cardInfo.getIntent(), Intent.URI_INTENT_SCHEME);
                            intent.setSelector(null);
                            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            // The activity starts only when the intent resolves to an exported
                            // activity; otherwise the click just logs and does nothing.
                            if (isExportedActivity(view, intent)) {
                                startActivity(intent);
                            } else {
                                LogUtils.e("intent target is not an exported activity");
                            }
                        } catch (URISyntaxException e) {
                            LogUtils.e("URISyntaxException exception", e);
                        }
                    }
                });
            } else {
                if (cardInfo.isProgressAvailable()) {
                    viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AccountCardsEntryActivity.startTransitCardStatusH5(AccountTransitCardListFragment.this, cardInfo.getOrderId());
                        }
                    });
                    setItemValueEnabled(viewHolder, true);
                } else {
                    setItemValueEnabled(viewHolder, false);
                }
            }

            // Runs after the branches above, and because a view keeps a single click listener, the
            // tips dialog replaces any listener set there. setTipsEnable runs before parsing, so a
            // malformed tips string still shows the exclamation icon while the row keeps the
            // earlier listener.
            if (!TextUtils.isEmpty(cardInfo.getTips())) {
                setTipsEnable(viewHolder);
                try {
                    String tipsString = cardInfo.getTips();
                    JSONObject tipsObject = new JSONObject(tipsString);
                    // optString returns an empty string for a missing key, so a tips object
                    // without "title" or "body" still builds a dialog instead of throwing.
                    final String title = tipsObject.optString("title");
                    final String body = tipsObject.optString("body");

                    viewHolder.mItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Built per click so each card shows its own tips
                            mTipsAlertDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1).
                                    setTitle(title).
                                    setMessage(body).create();
                            mTipsAlertDialog.setPositiveButton(getString(R.string.tips_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismisses only while the dialog fragment is still valid, so
                                    // a click after teardown does nothing.
                                    if (mTipsAlertDialog.isFragmentValid()) {
                                        mTipsAlertDialog.dismiss();
                                    }
                                }
                            });
                            mTipsAlertDialog.show(getFragmentManager(), null);
                        }
                    });
                } catch (JSONException e) {
                    LogUtils.e("JSONException", e);
                }
            }
        } else if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CATEGORY.ordinal() && item instanceof String) {
            viewHolder.mCategory.setText((String) item);
            // The first header sits at the top with no background; each later header gets the
            // divider that separates one phone's group from the previous one.
            if (position == 0) {
                viewHolder.mItemView.setBackground(null);
            } else {
                viewHolder.mItemView.setBackgroundResource(R.drawable.general_divider_solid);
            }
        }
    }

    /**
     * Returns false when nothing resolves or the resolved entry has no activity info, so
     * unresolvable URIs are never started.
     */
    private boolean isExportedActivity(View view, Intent intent) {
        ResolveInfo resolveInfo = view.getContext().getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported;
    }

    /**
     * INVISIBLE keeps the arrow's space so row text stays aligned. The exclamation icon is hidden
     * so that a holder previously bound as a tips row does not keep it.
     */
    private void setItemValueEnabled(AccountTransitCardsViewHolder viewHolder, boolean isEnabled) {
        viewHolder.mItemView.setEnabled(isEnabled);
        if (isEnabled) {
            viewHolder.mArrowRight.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mArrowRight.setVisibility(View.INVISIBLE);
        }
        viewHolder.mExclamationBtn.setVisibility(View.GONE);
    }

    /**
     * Tips rows show the exclamation icon in place of the arrow and stay clickable, whatever the
     * earlier branch decided.
     */
    private void setTipsEnable(AccountTransitCardsViewHolder viewHolder) {
        viewHolder.itemView.setEnabled(true);
        viewHolder.mArrowRight.setVisibility(View.GONE);
        viewHolder.mExclamationBtn.setVisibility(View.VISIBLE);
    }
}
