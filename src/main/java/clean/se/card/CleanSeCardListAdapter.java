/*
 * Binds each CleanSeData row to a card view: onBindViewHolder picks the title, subtitle, fallback
 * drawable and art URL by the card's group id, then loads the art with Glide into the icon. When
 * showStatus is on, a right-side status icon shows the item's clean status, and the processing
 * icon spins while the row is on screen. The spin is driven by an attach listener kept in the item
 * view's tag, which each bind replaces. A partial bind with a status payload only redraws that
 * icon, so callers that send the status through notifyItemChanged avoid reloading the art.
 */
package clean.se.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CleanSeData;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.entity.TransferExtra;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.SanitizedUrl;

import java.util.List;

public class CleanSeCardListAdapter extends DataListAdapter<CleanSeData> {
    /**
     * Used for resources, strings, animations and as the Glide request context for every row.
     */
    private final Context context;
    /**
     * Built once from the card width and height dimensions and passed only to the bank-card art
     * URL builder.
     */
    private final ImageUrls.ImageSpec imageOptions;
    /**
     * Read on every full bind; changing it does not notify, so it takes effect when rows are next
     * bound.
     */
    private boolean showStatus;

    private static class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView statusView;
        View divider;
        TextView exceptionReason;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.card_list_item_icon);
            title = itemView.findViewById(R.id.card_list_item_title);
            subtitle = itemView.findViewById(R.id.card_list_item_subtitle);
            statusView = itemView.findViewById(R.id.right_status_view);
            divider = itemView.findViewById(R.id.divider);
            exceptionReason = itemView.findViewById(R.id.card_list_item_exception_reason);
        }
    }

    /**
     * The card size is read in pixels from dimension resources here, so all rows share one image
     * spec.
     */
    public CleanSeCardListAdapter (Context context) {
        super(null);
        this.context = context;
        final int width = context.getResources().getDimensionPixelSize(R.dimen.card_list_card_width);
        final int height = context.getResources().getDimensionPixelSize(R.dimen.card_list_card_height);
        this.imageOptions = ImageUrls.ImageSpec.create(width, height, 2);
    }

    /**
     * Loads a fresh animation on each call and forces a linear interpolator so the processing icon
     * turns at a constant speed; a null icon skips only the start.
     */
    private void startIconAnimation(ImageView icon) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_processing);
        animation.setInterpolator(new LinearInterpolator());
        if (icon != null) {
            icon.startAnimation(animation);
        }
    }

    /**
     * Clearing the animation also stops one started by the attach listener, which is why success,
     * failure and detach all route here.
     */
    private void stopIconAnimation(ImageView icon) {
        if (icon != null) {
            icon.clearAnimation();
        }
    }
    /**
     * A null status throws NullPointerException in the switch; the payload bind path passes its
     * value straight in.
     */
    private void bindStatus(CardViewHolder holder, CleanSeData.CleanSeStatus status) {
        switch (status) {
            case PROCESSING:
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(R.drawable.clean_se_processing);
                this.startIconAnimation(holder.statusView);
                break;
            case SUCCESS:
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(R.drawable.clean_se_success);
                // Stopping here matters for recycled holders: a view last bound as PROCESSING
                // would keep spinning after its image changes to the success drawable.
                this.stopIconAnimation(holder.statusView);
                break;
            case FAIL:
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(R.drawable.clsean_se_fail);
                this.stopIconAnimation(holder.statusView);
                break;
            default:
                // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift
                // when a status later arrives.
                holder.statusView.setVisibility(View.INVISIBLE);
                holder.statusView.setImageResource(R.drawable.clean_se_processing);
                break;
        }
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List<CleanSeData> data) {
        if (data != null) {
            this.items = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every view reset below is needed because holders are reused; a field left unset would
        // show the previous item's value.
        super.onBindViewHolder(holder, position);
        final CleanSeData cleanSeData = items.get(position);
        final CardViewHolder clipHolder = (CardViewHolder) holder;
        CardInfo cardInfo = cleanSeData.getCardInfo();
        String name = "";
        String art = "";
        int iconFallback = 0;
        String balance = "";
        // Divider and exception reason start hidden and are shown again only for cards with an
        // undeletable description.
        clipHolder.divider.setVisibility(View.GONE);
        clipHolder.exceptionReason.setVisibility(View.GONE);
        if (cardInfo.mCardGroupId == CardGroupType.TRANSCARD.getId()) {
            PayableCardInfo payableCardInfo = (PayableCardInfo) cardInfo;
            art = payableCardInfo.mCardUIInfo.getBackground();
            clipHolder.title.setText(payableCardInfo.mCardName);
            iconFallback = R.drawable.ic_transport_default;
            String notTransportExc = "";
            TransferExtra transferExtra = TransferExtra.get(payableCardInfo.getTransferExtra());
            String ticketBalance = context.getResources().getString(R.string.hci_event_card_balance, DateUtils.formatBalance(payableCardInfo.mCardBalance));
            // A missing transfer extra, or one that is transferable, leaves notTransportExc empty,
            // so only the balance line is shown.
            if (transferExtra != null && !transferExtra.isTransferable()) {
                notTransportExc = transferExtra.getUntransportableDesc();
            }
            if (!TextUtils.isEmpty(notTransportExc)) {
                // For example, a formatted balance line B and a description D become the two-line
                // subtitle "B\nD".
                balance = ticketBalance + "\n" + notTransportExc;
            } else {
                balance = ticketBalance;
            }
        } else if (cardInfo.mCardGroupId == CardGroupType.BANKCARD.getId()) {
            BankCardInfo bankCardInfo = (BankCardInfo) cardInfo;
            art = ImageUrls.buildImageUrl(bankCardInfo.mCardArt, imageOptions);
            String cardName = bankCardInfo.mCardName;
            String panLastDigits = bankCardInfo.mPanLastDigits;
            // With last digits 1234 the title becomes the card name followed by "(1234)".
            String lastDigits = "(" + panLastDigits + ")";
            clipHolder.title.setText(cardName + lastDigits);
            // Only type 1 is labelled debit; every other value, including 0, falls to the credit
            // label.
            if (bankCardInfo.mBankCardType == 1) {
                name = context.getString(R.string.bank_card_type_debit);
            } else {
                name = context.getString(R.string.bank_card_type_credit);
            }
            iconFallback = R.drawable.ic_mipay_default;
        } else if (cardInfo.mCardGroupId == CardGroupType.MIFARECARD.getId()) {
            MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
            // An odd face number such as 3 picks face1 and 4 picks face2; a negative odd such as
            // -3 gives -1 here and so also picks face2.
            if (mifareCardInfo.mCardFace % 2 == 1) {
                iconFallback = R.drawable.mifare_card_face1;
            } else {
                iconFallback = R.drawable.mifare_card_face2;
            }
            art = mifareCardInfo.getImageUrl();
            clipHolder.title.setText(mifareCardInfo.mProductName);
            name = cardInfo.mCardName;
        } else if (cardInfo.mCardGroupId == CardGroupType.EIDCARD.getId()) {
            EidCardInfo eidCardInfo = (EidCardInfo) cardInfo;
            iconFallback = R.drawable.mifare_card_face1;
            art = eidCardInfo.getCardArt();
            clipHolder.title.setText(eidCardInfo.mCardName);
            name = context.getString(R.string.eid_name);
        } else if (cardInfo.mCardGroupId == CardGroupType.CCC.getId()) {
            iconFallback = R.drawable.mifare_card_face1;
            CarKeyCardInfo cccCard = (CarKeyCardInfo) cardInfo;
            art = cccCard.getProduct().getCardArt();
            clipHolder.title.setText(cccCard.getProduct().getProductName());
            name = cccCard.getFriendlyName();
        } else if (cardInfo.mCardGroupId == CardGroupType.PROPRIETARYCARKEY.getId()) {
            iconFallback = R.drawable.mifare_card_face1;
            ProprietaryCarKeyCardInfo proprietaryCarKeyCardInfo = (ProprietaryCarKeyCardInfo) cardInfo;
            art = proprietaryCarKeyCardInfo.getImageUrl();
            clipHolder.title.setText(proprietaryCarKeyCardInfo.mProductName);
            name = cardInfo.mCardName;
        } else if (cardInfo.mCardGroupId == CardGroupType.BLECARKEY.getId()) {
            iconFallback = R.drawable.mifare_card_face1;
            BLECarKeyInfo bleCarKeyInfo = (BLECarKeyInfo) cardInfo;
            art = bleCarKeyInfo.getCarKeyFace();
            clipHolder.title.setText(bleCarKeyInfo.getProductName());
            name = cardInfo.mCardName;
        } else if (cleanSeData.getCardInfo().mCardGroupId == CardGroupType.ICCOACARKEY.getId()) {
            iconFallback = R.drawable.mifare_card_face1;
            CarKeyCardInfo cardKeyInfo = (ICCOACarKeyCardInfo) cleanSeData.getCardInfo();
            art = cardKeyInfo.getProduct().getCardArt();
            clipHolder.title.setText(cardKeyInfo.getProduct().getProductName());
            name = cardInfo.getCardName();
        } else {
            art = cardInfo.getCardArt();
            iconFallback = R.drawable.mifare_card_face1;
            clipHolder.title.setText(cardInfo.mCardName);
            if (cardInfo.showBalance()) {
                balance = context.getResources().getString(R.string.hci_event_card_balance, DateUtils.formatBalance(cardInfo.mCardBalance));
            }
        }
        // balance is filled only in the TRANSCARD and fallback branches, and name is never set in
        // those two, so showBalance decides which of the two strings reaches the subtitle.
        if (cardInfo.showBalance()) {
            clipHolder.subtitle.setText(balance);
        } else {
            clipHolder.subtitle.setText(name);
        }

        if (!TextUtils.isEmpty(cardInfo.getUndeletableDesc())) {
            clipHolder.divider.setVisibility(View.VISIBLE);
            clipHolder.exceptionReason.setVisibility(View.VISIBLE);
            clipHolder.exceptionReason.setText(cardInfo.getUndeletableDesc());
        }

        // Each branch sets a non-zero fallback drawable, which serves as the placeholder while the
        // art loads; DiskCacheStrategy.ALL keeps both the fetched data and the resized result on
        // disk.
        Glide.with(context)
                    .load(SanitizedUrl.create(art))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(iconFallback)
                    .into(clipHolder.icon);

        // the item view's tag holds the attach listener registered at the previous bind
        if (clipHolder.itemView.getTag() != null) {
            // Without this removal a reused view would collect listeners, and an older item's
            // listener could restart the spin for an item that is no longer processing.
            clipHolder.itemView.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) clipHolder.itemView.getTag());
        }

        // With status hidden the method returns before any listener is added, so a hidden icon is
        // never animated by attach events.
        if (!showStatus) {
            clipHolder.statusView.setVisibility(View.INVISIBLE);
            return;
        }

        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Reads the item's status when the view reattaches, not when it was bound, so a
                // status changed in between is respected.
                if (cleanSeData.getCleanSeStatus() == CleanSeData.CleanSeStatus.PROCESSING) {
                    startIconAnimation(clipHolder.statusView);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Stops the spin whenever the row leaves the window, such as when it scrolls off,
                // so the attach callback can restart it cleanly.
                stopIconAnimation(clipHolder.statusView);
            }
        };
        clipHolder.itemView.addOnAttachStateChangeListener(attachListener);
        // Storing the listener in the tag is what lets the next bind of this holder find and
        // remove it.
        clipHolder.itemView.setTag(attachListener);
        // Runs after the listener is registered; for PROCESSING it starts the spin right away,
        // since the view may already be attached.
        bindStatus(clipHolder, cleanSeData.getCleanSeStatus());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only the first payload is read and cast to a status; any other payload type throws
        // ClassCastException.
        if (CollectionUtils.isListEmpty(payloads)) {
            onBindViewHolder(holder, position);
        } else {
            bindStatus((CardViewHolder) holder, (CleanSeData.CleanSeStatus) payloads.get(0));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent gives correct layout params, while attachToRoot false
        // leaves attaching the view to RecyclerView.
        return new CardViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_se_card_list_item,
                        parent, false));
    }
}
