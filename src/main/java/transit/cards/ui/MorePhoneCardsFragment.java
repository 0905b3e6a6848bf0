/*
 * Lists the transit cards that belong to other phones, grouped under a header row for each phone
 * name. The list is built from the parcelable card list passed in the arguments. Each card row
 * then gets its click behaviour: open the card's intent URI, open the after-sale progress query,
 * or stay disabled. A card with tips JSON instead shows an exclamation icon and opens a dialog
 * built from that JSON. Headers and cards live in one mixed list that the adapter and the binder
 * both index by position.
 */
package transit.cards.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AccountTransitCardInfo;
import com.miui.dalmedor.ui.account.AccountCardsEntryActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.WrappingLayoutManager;
import com.miui.dalmedor.util.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MorePhoneCardsFragment extends ProgressFragment {
    /**
     * Mixed list of String phone-name headers and AccountTransitCardInfo cards. The adapter wraps
     * this same list instance.
     */
    private ArrayList<Object> items;
    private CardItemAdapter adapter;
    /**
     * Built on the first tips click and reused for later clicks, so it keeps the title and body it
     * was first built with.
     */
    private AlertDialogFragment tipsDialog;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.account_transit_cards_more_phone_models);
        }

        items = new ArrayList<>();
        Bundle arguments = getArguments();
        // Without arguments the list stays empty.
        if (arguments != null) {
            ArrayList<AccountTransitCardInfo> accountTransitCardInfos = arguments.getParcelableArrayList("transit_cards_of_all_models");
            groupCardsByPhone(accountTransitCardInfos);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_transit_card_list_fragment, parent, false);
        setupRecyclerView(view);
        return view;
    }

    /**
     * Cards for this phone are skipped, and a header is added only when the phone name changes
     * from the previous card's. For other-phone cards named A, A, B, A the list becomes A, card,
     * card, B, card, A, card.
     */
    private void groupCardsByPhone(ArrayList<AccountTransitCardInfo> transitCardInfos) {
        String phone = "";
        for (int i = 0; i < transitCardInfos.size(); i++) {
            AccountTransitCardInfo cardInfo = transitCardInfos.get(i);
            if (!cardInfo.isThisPhoneCard()) {
                if (!phone.equals(cardInfo.getAssociatedPhoneName())) {
                    phone = cardInfo.getAssociatedPhoneName();
                    items.add(phone);
                }
                items.add(cardInfo);
            }
        }
    }

    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new WrappingLayoutManager(getActivity(), true));

        adapter = new CardItemAdapter<Object>(items) {
            @Override
            protected ViewType getViewType(Object item, int position) {
                // Strings become category headers and cards become value rows. Anything else falls
                // to VIEW_TYPE_NORMAL, for which the adapter creates no holder.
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
                bindCardViewHolder((CardViewHolder)holder, position);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * INVISIBLE keeps the arrow's space so row text does not shift. The exclamation is hidden
     * because a recycled holder may still show a tips state from an earlier item.
     */
    private void setItemEnabled(CardViewHolder holder, boolean enabled) {
        holder.rootView.setEnabled(enabled);
        if (enabled) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }
        holder.exclamationView.setVisibility(View.GONE);
    }

    /**
     * itemView is the same view the holder stored as rootView, so this keeps the row clickable
     * while swapping the arrow for the exclamation icon.
     */
    private void showTipsState(CardViewHolder holder) {
        holder.itemView.setEnabled(true);
        holder.arrowView.setVisibility(View.GONE);
        holder.exclamationView.setVisibility(View.VISIBLE);
    }

    private void bindCardViewHolder(CardViewHolder holder, int position) {
        Object item = this.items.get(position);
        // Both the view type and the instanceof check must match before each cast, so a mismatched
        // holder is left unbound.
        int viewType = this.adapter.getItemViewType(position);
        if (viewType == CardItemAdapter.ViewType.CARD_VALUE.ordinal() && item instanceof AccountTransitCardInfo) {
            AccountTransitCardInfo model = (AccountTransitCardInfo) item;
            holder.titleView.setText(model.getCardName());
            holder.valueView.setText(model.getCardStatus());

            if (!TextUtils.isEmpty(model.getIntent())) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Parses the stored string as an intent: URI.
                            Intent intent1 = Intent.parseUri(model.getIntent(), Intent.URI_INTENT_SCHEME);
                            // Adds the browsable category, clears component and selector, and
                            // strips all four URI grant flags, so the stored string cannot name a
                            // specific component or pass URI read or write grants.
                            intent1.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent1.setComponent(null);
                            intent1.setSelector(null);
                            intent1.setFlags(intent1.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            startActivity(intent1);
                        } catch (URISyntaxException e) {
                            // A malformed URI is only logged, and the click does nothing.
                            Logger.error("URISyntaxException exception", e);
                        }
                    }
                });
            } else if (model.isProgressAvailable()) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountCardsEntryActivity.openAfterSaleQuery(MorePhoneCardsFragment.this, model.getOrderId());
                    }
                });
                // After-sale rows are clickable with an arrow.
                setItemEnabled(holder, true);
            } else {
                // No click listener is set here.
                setItemEnabled(holder, false);
            }

            // Runs after the branches above and replaces any listener they set. A card with both
            // an intent and tips therefore opens the tips dialog on click.
            if (!TextUtils.isEmpty(model.getTips())) {
                showTipsState(holder);

                try {
                    String intent = model.getTips();
                    // Tips must be a JSON object, and optString does not throw when title or body
                    // is missing.
                    JSONObject jsonObject = new JSONObject(intent);
                    String title = jsonObject.optString("title");
                    String body = jsonObject.optString("body");

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tipsDialog == null) {
                                tipsDialog = new AlertDialogFragment.Builder(1)
                                        .setTitle(title).setMessage(body).build();
                                tipsDialog.setPositiveButtonText(getString(R.string.tips_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismisses only if the dialog is still active.
                                        if (tipsDialog.isActive()) {
                                            tipsDialog.dismiss();
                                        }
                                    }
                                });
                            }
                            tipsDialog.show(getFragmentManager(), null);
                        }
                    });
                } catch (JSONException e) {
                    // On invalid JSON the row still shows the tips state but keeps whatever
                    // listener was set before.
                    Logger.error("JSONException", e);
                }
            }
        } else if (viewType == CardItemAdapter.ViewType.CATEGORY.ordinal() && item instanceof String) {
            holder.categoryView.setText((String) item);
            // The first header sits at the top with no background, and later headers get the
            // divider drawable. The background is set on every bind because holders are recycled.
            if (position == 0) {
                holder.rootView.setBackground(null);
            } else {
                holder.rootView.setBackgroundResource(R.drawable.general_divider_solid);
            }
        }
    }


}
