/*
 * Supplies rows of Mifare cards to a RecyclerView, taking every row view from a preloader. It has
 * two view paths. onCreateViewHolder takes a fresh view for each holder and records it in
 * attachedViews. setCards pre-fetches one view per card into inflatedViews, and getView2 binds
 * these by position with the card name, a placeholder face and an image loaded by Glide.
 * refreshMargins reapplies the horizontal child margins to both sets.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.util.CardDetailViewPreloader;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ImageUrlUtil;
import com.miui.dalmedor.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Each row's view comes from the CardDetailViewPreloader set through setItemViewProvider, which must be
 * set before setCards or onCreateViewHolder runs.
 */
public class MifareCardAdapter extends RecyclerView.Adapter<MifareCardViewHolder> {
    private final Context context;
    private OnItemClickListener listener;
    private List<CardInfo> cards = new ArrayList<>();
    private CardDetailViewPreloader itemViewProvider;
    /**
     * Indexed by card position. It only grows, so after a shorter card list the extra views stay
     * here unused.
     */
    private List<View> inflatedViews;
    /**
     * Every view handed to a holder, kept so refreshMargins can reach views that are already on
     * screen.
     */
    private final HashSet<View> attachedViews = new HashSet<>();

    public MifareCardAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only the direct children of a ViewGroup get the margin, and a view that is not a ViewGroup
     * is left untouched.
     */
    private void setChildMargins(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                ViewUtil.setMarginHorizontal(childView, R.dimen.item_card_margin_horizontal);
            }
        }
    }

    /**
     * Requires setCards to have been called with more than position cards, all of them
     * MifareCardInfo, or the lookup or the cast fails.
     */
    public View getView2(int position) {
        View view = inflatedViews.get(position);
        setChildMargins(view);

        ImageView imageView = (ImageView) view.findViewById(R.id.background);
        TextView cardNameView = (TextView) view.findViewById(R.id.card_name);
        MifareCardInfo card = (MifareCardInfo) cards.get(position);
        cardNameView.setText(card.isCustomizable() ? card.mCardName : "");
        // An odd mCardFace picks face1 and an even one, 0 included, picks face2; for example 3
        // gives face1 and 4 gives face2, and a negative odd value such as -1 gives face2 because
        // Java's remainder is -1.
        int defaultImageRes = (card.mCardFace % 2) == 1 ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2;
        String cardUrl = card.getImageUrl();
        Object bindedUrl = imageView.getTag();
        // The tag records the URL last loaded into this ImageView, so binding the same card again
        // does not restart Glide. A tag that is not a String never triggers a reload.
        if (bindedUrl == null || (bindedUrl instanceof String && !TextUtils.equals((String) bindedUrl, cardUrl))) {
            imageView.setTag(cardUrl);
            Glide.with(this.context)
                    .load(ImageUrlUtil.create(cardUrl))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(defaultImageRes)
                    .into(imageView);
        }
        view.setContentDescription(card.mCardName); // for accessibility
        return view;
    }

    @Override
    public void onBindViewHolder(MifareCardViewHolder holder, int position) {
        MifareCardInfo card = (MifareCardInfo) cards.get(position);
        holder.bind(context, card);
    }

    @Override
    public MifareCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, and each new holder gets its own view from the preloader.
        View v = itemViewProvider.getFirstView();
        setChildMargins(v);
        attachedViews.add(v);
        MifareCardViewHolder holder = new MifareCardViewHolder(v);
        holder.setOnItemClickListener(listener);
        return holder;
    }

    public void setItemViewProvider(CardDetailViewPreloader provider) {
        this.itemViewProvider = provider;
    }
    public void setCards(List<CardInfo> cardInfoList) {
        if (inflatedViews == null) {
            inflatedViews = new ArrayList<>();
        }

        cards.clear();
        cards.addAll(cardInfoList);
        // Fetches views only for cards beyond those already held; with 2 views and 5 cards it
        // fetches 3 more, and with 5 views and 3 cards it fetches none.
        for (int i = inflatedViews.size(); i < getItemCount(); i++) {
            inflatedViews.add(itemViewProvider.getFirstView());
        }
        notifyDataSetChanged();
    }

    public void refreshMargins() {
        if (!CollectionUtils.isListEmpty(inflatedViews)) {
            for (View v : inflatedViews) {
                setChildMargins(v);
            }
        }
        // Views taken by onCreateViewHolder are not in inflatedViews, so they need their own pass.
        for (View v : attachedViews) {
            setChildMargins(v);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
