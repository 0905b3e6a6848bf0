/*
 * Binds CleanSeData rows whose titles and subtitles are built from four card groups: TRANSCARD,
 * BANKCARD, MIFARECARD and EIDCARD. The item's own message, when present, is shown as a reason
 * line under a divider. When the card's transfer extra supports after-sale, the row shows an arrow
 * and its clicks are passed to the listener set through setOnItemClickListener. Rows without that
 * support get no arrow and no click handler.
 */
package clean.se.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CleanSeData;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.TransferExtra;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ImageUrls;

import java.util.List;

public class FailCardListAdapter extends DataListAdapter<CleanSeData> {
    private final Context context;
    /**
     * Built once from the card size dimensions; only the bank-card art URL uses it.
     */
    private final ImageUrls.ImageSpec imageOptions;
    /**
     * The row's click handler reads this field when the click happens, so a listener set after
     * binding still receives clicks.
     */
    private OnItemClickListener clickListener;

    private static class FailCardViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout itemLayout;
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView exceptionReason;
        AppCompatImageView rightArrow;
        View bannerDivider;

        public FailCardViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            icon = itemView.findViewById(R.id.card_list_item_icon);
            title = itemView.findViewById(R.id.card_list_item_title);
            subtitle = itemView.findViewById(R.id.card_list_item_subtitle);
            exceptionReason = itemView.findViewById(R.id.card_list_item_exception_reason);
            rightArrow = itemView.findViewById(R.id.right_arrow);
            bannerDivider = itemView.findViewById(R.id.banner_divider);
        }
    }

    /**
     * As in the sibling adapter, the card width and height are read in pixels once and shared by
     * every row.
     */
    public FailCardListAdapter(Context context) {
        super(null);
        this.context = context;
        final int width = context.getResources().getDimensionPixelSize(R.dimen.card_list_card_width);
        final int height = context.getResources().getDimensionPixelSize(R.dimen.card_list_card_height);
        this.imageOptions = ImageUrls.ImageSpec.create(width, height, 2);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List<CleanSeData> data) {
        if (data != null) {
            this.items = data;
            notifyDataSetChanged();
        }
    }

    // 设置点击事件
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are reused, so each visible field below is set or reset on every bind.
        super.onBindViewHolder(holder, position);
        String art = "";
        int iconFallback = 0;
        final CleanSeData cleanSeData = items.get(position);
        final FailCardViewHolder failHolder = (FailCardViewHolder) holder;

        // Only these four group ids are handled; for any other group art stays empty and the
        // placeholder id stays 0.
        if (cleanSeData.getCardInfo().mCardGroupId == CardGroupType.TRANSCARD.getId()) {
            PayableCardInfo payableCardInfo = (PayableCardInfo) cleanSeData.getCardInfo();
            art = payableCardInfo.mCardUIInfo.getBackground();
            failHolder.title.setText(payableCardInfo.mCardName);
            // Unlike the other list, no untransportable note is appended here; the subtitle is
            // only the formatted balance.
            failHolder.subtitle.setText(context.getResources().getString(R.string.hci_event_card_balance, DateUtils.formatBalance(payableCardInfo.mCardBalance)));
            iconFallback = R.drawable.ic_transport_default;
        } else if (cleanSeData.getCardInfo().mCardGroupId == CardGroupType.BANKCARD.getId()) {
            BankCardInfo bankCardInfo = (BankCardInfo) cleanSeData.getCardInfo();
            art = ImageUrls.buildImageUrl(bankCardInfo.mCardArt, imageOptions);
            String name = bankCardInfo.mCardName;
            String panLastDigits = bankCardInfo.mPanLastDigits;
            String lastDigits = "(" + panLastDigits + ")";
            failHolder.title.setText(name + lastDigits);
            int subTitleId;
            // Type 1 is labelled debit and every other value credit; the subtitle is set from the
            // string resource id directly.
            if (bankCardInfo.mBankCardType == 1) {
                subTitleId = R.string.bank_card_type_debit;
            } else {
                subTitleId = R.string.bank_card_type_credit;
            }
            failHolder.subtitle.setText(subTitleId);
            iconFallback = R.drawable.ic_mipay_default;
        } else if (cleanSeData.getCardInfo().mCardGroupId == CardGroupType.MIFARECARD.getId()) {
            MifareCardInfo mifareCardInfo = (MifareCardInfo) cleanSeData.getCardInfo();
            // Odd face numbers pick face1 and even ones face2; with Java's remainder a negative
            // odd face gives -1 and picks face2.
            if (mifareCardInfo.mCardFace % 2 == 1) {
                iconFallback = R.drawable.mifare_card_face1;
            } else {
                iconFallback = R.drawable.mifare_card_face2;
            }
            art = mifareCardInfo.getImageUrl();
            failHolder.title.setText(mifareCardInfo.mProductName);
            failHolder.subtitle.setText(cleanSeData.getCardInfo().mCardName);
        } else if (cleanSeData.getCardInfo().mCardGroupId == CardGroupType.EIDCARD.getId()) {
            EidCardInfo eidCardInfo = (EidCardInfo) cleanSeData.getCardInfo();
            iconFallback = R.drawable.mifare_card_face1;
            art = eidCardInfo.getCardArt();
            failHolder.title.setText(eidCardInfo.mCardName);
            failHolder.subtitle.setText(context.getString(R.string.eid_name));
        }

        // Both branches set both views, so a reused row never keeps a reason from its previous
        // item; INVISIBLE keeps the divider's space while GONE removes the reason line.
        if (!TextUtils.isEmpty(cleanSeData.getMsg())) {
            failHolder.exceptionReason.setText(cleanSeData.getMsg());
            failHolder.exceptionReason.setVisibility(View.VISIBLE);
            failHolder.bannerDivider.setVisibility(View.VISIBLE);
        } else {
            failHolder.exceptionReason.setVisibility(View.GONE);
            failHolder.bannerDivider.setVisibility(View.INVISIBLE);
        }

        // The art string is loaded as is, without the URL wrapper used in the other list, and only
        // the decoded result is cached on disk.
        Glide.with(context)
                    .load(art)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(false)
                    .placeholder(iconFallback)
                    .into(failHolder.icon);

        // A card with no transfer extra is treated like one without after-sale support.
        TransferExtra transferExtra = TransferExtra.get(cleanSeData.getCardInfo().getTransferExtra());
        if (transferExtra != null && transferExtra.isSupportAfterSale()) {
            failHolder.rightArrow.setVisibility(View.VISIBLE);
            failHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(cleanSeData);
                }
            });
        } else {
            failHolder.rightArrow.setVisibility(View.INVISIBLE);
            // Clearing the handler stops a reused row from firing the click of the item it showed
            // before.
            failHolder.itemLayout.setOnClickListener(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FailCardViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_se_fail_card_list_item,
                        parent, false));
    }

    /**
     * Receives the bound CleanSeData of a clicked row; only rows whose card supports after-sale
     * forward clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(CleanSeData cleanSeData);
    }
}
