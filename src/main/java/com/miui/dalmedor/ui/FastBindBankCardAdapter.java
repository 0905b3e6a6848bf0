/*
 * Adapter for bank cards offered for fast binding, each row showing card art, the bank name with
 * the card type and a masked card number. Image size comes from dimension resources read once in
 * the constructor, and the context is held weakly and checked before each bind. Taps pass the row
 * view and its position to a single listener.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ImageUrls;

import java.lang.ref.WeakReference;
import java.util.List;

public class FastBindBankCardAdapter extends DataListAdapter<CardInfo> {

    private WeakReference<Context> contextRef ;

    private OnCardClickListener itemClickListener;

    /**
     * Stays null if the context was already gone during construction; the image URL is then built
     * with a null spec.
     */
    private ImageUrls.ImageSpec imageSize;

    public interface OnCardClickListener {
        void onCardClick(View view, int position);
    }

    public FastBindBankCardAdapter(Context context) {
        super(null);
        this.contextRef = new WeakReference<>(context);
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }
        // Width and height come from the card-face dimension resources.
        imageSize = ImageUrls.ImageSpec.create(ctx.getResources().getDimensionPixelSize(
                R.dimen.mi_pay_fast_bind_bank_card_face_width),
                ctx.getResources().getDimensionPixelSize(
                        R.dimen.mi_pay_fast_bind_bank_card_face_height),
                2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCards(List<CardInfo> cards) {
        items = cards;
        refresh();
    }

    public void setOnItemClickListener(OnCardClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Binding goes straight to bindItem; the base onBindViewHolder is not called here.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FastBindCardViewHolder)holder).bindItem(position);
    }

    @Override
    public FastBindCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(contextRef.get()).inflate(
                R.layout.fast_bind_bank_card_item, parent, false);
        return new FastBindCardViewHolder(view);
    }

    public class FastBindCardViewHolder extends RecyclerView.ViewHolder {
        public ImageView cardImageView;
        public ImageView cardArtView;
        public TextView bankNameView;
        public TextView cardNumberView;

        public FastBindCardViewHolder(View view) {
            super(view);
            cardImageView = view.findViewById(R.id.bank_card_iv);
            cardArtView = view.findViewById(R.id.fast_bind_bank_card_rv);
            bankNameView = view.findViewById(R.id.tv_bank_name_card_type);
            cardNumberView = view.findViewById(R.id.bank_card_number);
        }

        private boolean isDebitCard(BankCardInfo bankCardInfo) {
            // Type 1 is shown as debit; any other value falls through to credit.
            return bankCardInfo.mBankCardType == 1;
        }

        public void bindItem(int position) {
            // Items are cast to BankCardInfo, so the list passed to setCards must hold that
            // subclass or binding throws.
            BankCardInfo transportCardInfo = (BankCardInfo) items.get(position);
            if (transportCardInfo == null) return;
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            Glide.with(context)
                    .load(ImageUrls.buildImageUrl(transportCardInfo.mCardArt, imageSize))
                    .placeholder(R.drawable.ic_transport_default)
                    .into(cardImageView);
            itemView.setTag(transportCardInfo.mCardArt);
            // Builds text such as the bank name, then " | ", then the debit or credit label.
            StringBuilder sb = new StringBuilder(transportCardInfo.mBankName);
            sb.append(" | ");
            if (isDebitCard(transportCardInfo)) {
                sb.append(context.getResources().getString(R.string.bank_card_type_debit));
            } else {
                sb.append(context.getResources().getString(R.string.bank_card_type_credit));
            }
            bankNameView.setText(sb.toString());
            // Only the last digits are shown, behind four asterisks.
            cardNumberView.setText("**** " + transportCardInfo.mPanLastDigits);
            // The regex puts a space after every character except the last, so "1234" becomes "1 2
            // 3 4" and is read out digit by digit.
            cardNumberView.setContentDescription(transportCardInfo.mPanLastDigits
                    .replaceAll(".(?!$)","$0 "));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // Passes the row view and the position captured at bind time.
                        itemClickListener.onCardClick(itemView, position);
                    }
                }
            });
        }
    }
}
