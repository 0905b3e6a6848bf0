/*
 * Binds one MifareCardInfo to a card list row: the card name, a card face image loaded with Glide,
 * and a status strip for community door cards chosen by the card's flow status. Each bind hides
 * every status view first and then shows only the views for the current status, so a reused holder
 * never keeps an earlier card's strip. Statuses 3 and 4 offer a button that opens
 * CardIntroActivity. Status 3 opens it to install the card, and status 4 opens it with the card
 * marked to overwrite.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.CardIntroActivity;

public class MifareCardItemViewHolder extends RecyclerView.ViewHolder {
    private TextView mCardName;
    private ImageView mCardFace;
    private Context mContext;
    /**
     * The last card bound by setCardInfo; copy() rebinds it into a fresh holder.
     */
    private MifareCardInfo mCardInfo;
    /**
     * Container for both status strips: the short strip holds an icon and text, and the long strip
     * holds an icon, text and an action button.
     */
    private View mCardApply;
    private View mCardApplyShort;
    private ImageView mCardApplyShortIcon;
    private TextView mCardApplyShortText;
    private View mCardApplyLong;
    private ImageView mCardApplyLongIcon;
    private TextView mCardApplyLongText;
    private TextView mCardApplyLongBtn;

    /**
     * Inflates the row with parent used only for layout parameters, since attachToRoot is false;
     * copy() passes a null parent.
     */
    public MifareCardItemViewHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.mifare_card_list_item, parent, false));
        mContext = context;
        itemView.setDrawingCacheEnabled(true);
        mCardName = (TextView) itemView.findViewById(R.id.card_name);
        mCardFace = (ImageView) itemView.findViewById(R.id.card_face);
        mCardApply = itemView.findViewById(R.id.card_apply);
        mCardApplyShort = itemView.findViewById(R.id.card_apply_short);
        mCardApplyShortIcon = (ImageView) itemView.findViewById(R.id.card_apply_short_icon);
        mCardApplyShortText = (TextView) itemView.findViewById(R.id.card_apply_short_text);
        mCardApplyLong = itemView.findViewById(R.id.card_apply_long);
        mCardApplyLongIcon = (ImageView) itemView.findViewById(R.id.card_apply_long_icon);
        mCardApplyLongText = (TextView) itemView.findViewById(R.id.card_apply_long_text);
        mCardApplyLongBtn = (TextView) itemView.findViewById(R.id.card_apply_long_btn);
    }

    /**
     * Call this on every rebind, since name, face and status strip each overwrite the previous
     * card's values.
     */
    public void setCardInfo(MifareCardInfo cardInfo) {
        mCardInfo = cardInfo;
        mCardName.setText(mCardInfo.mCardName);
        setHolderCardFace(mCardFace, mCardInfo);
        showTipsByCardStatus(cardInfo);
    }

    public void showTipsByCardStatus(final MifareCardInfo mifareCardInfo) {
        // Starts from a fully hidden strip; cards for which isCommunityDoorCardV3() is false stop
        // here with nothing shown.
        goneAllViews();
        if (!mifareCardInfo.isCommunityDoorCardV3()) {
            return;
        }

        // community card flow status
        switch (mifareCardInfo.getCommunityCardFlowStatus()) {
            // Statuses 1, 2 and 5 use the short strip with an icon and a message; statuses 3 and 4
            // use the long strip with a button.
            case 1:
                mCardApply.setVisibility(View.VISIBLE);
                mCardApplyShort.setVisibility(View.VISIBLE);
                mCardApplyShortIcon.setVisibility(View.VISIBLE);
                mCardApplyShortText.setText(R.string.nextpay_door_card_community_apply);
                mCardApplyShortIcon.setImageResource(R.drawable.ic_card_applying);
                break;
            case 2:
                mCardApply.setVisibility(View.VISIBLE);
                mCardApplyShort.setVisibility(View.VISIBLE);
                mCardApplyShortIcon.setVisibility(View.VISIBLE);
                mCardApplyShortText.setText(R.string.nextpay_door_card_community_apply_failed_tips);
                mCardApplyShortIcon.setImageResource(R.drawable.ic_card_applying_failed);
                break;
            case 3:
                mCardApply.setVisibility(View.VISIBLE);
                mCardApplyLong.setVisibility(View.VISIBLE);
                mCardApplyLongIcon.setVisibility(View.VISIBLE);
                mCardApplyLongBtn.setVisibility(View.VISIBLE);
                mCardApplyLongText.setText(R.string.nextpay_door_card_community_apply_success_tips);
                mCardApplyLongBtn.setText(R.string.nextpay_door_card_community_apply_success_btn);
                // The listener is set on every bind, replacing the one left by the card previously
                // shown in this holder.
                mCardApplyLongBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        installCard(mifareCardInfo);
                    }
                });
                break;
            // Unlike status 3, this status leaves the long strip's icon hidden.
            case 4:
                mCardApply.setVisibility(View.VISIBLE);
                mCardApplyLong.setVisibility(View.VISIBLE);
                mCardApplyLongBtn.setVisibility(View.VISIBLE);
                mCardApplyLongText.setText(R.string.nextpay_door_card_community_permission_change_tips);
                mCardApplyLongBtn.setText(R.string.nextpay_door_card_community_permission_change_btn);
                mCardApplyLongBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reIssueCard(mifareCardInfo);
                    }
                });
                break;
            case 5:
                mCardApply.setVisibility(View.VISIBLE);
                mCardApplyShort.setVisibility(View.VISIBLE);
                mCardApplyShortIcon.setVisibility(View.VISIBLE);
                mCardApplyShortText.setText(R.string.nextpay_door_card_community_permission_change_delete_tips);
                mCardApplyShortIcon.setImageResource(R.drawable.ic_card_applying_failed);
                break;
            // Unknown statuses keep the container hidden.
            default:
                mCardApply.setVisibility(View.GONE);
        }
    }

    /**
     * The text views are not hidden individually; they disappear with their strips.
     */
    private void goneAllViews() {
        mCardApply.setVisibility(View.GONE);
        mCardApplyShort.setVisibility(View.GONE);
        mCardApplyShortIcon.setVisibility(View.GONE);
        mCardApplyLong.setVisibility(View.GONE);
        mCardApplyLongIcon.setVisibility(View.GONE);
        mCardApplyLongBtn.setVisibility(View.GONE);
    }

    /**
     * Opens the intro screen with the card and a flag marking the community apply entry point.
     */
    private void installCard(MifareCardInfo mifareCardInfo) {
        Intent intent = new Intent(mContext, CardIntroActivity.class);
        intent.putExtra("card_info", mifareCardInfo);
        intent.putExtra("from_community_apply", true);
        mContext.startActivity(intent);
    }

    private void reIssueCard(MifareCardInfo mifareCardInfo) {
        Intent intent = new Intent(mContext, CardIntroActivity.class);
        // The overwrite flag is set on the same card object this row holds before it is sent, so
        // the list's item is changed as well.
        mifareCardInfo.setOVerWrite(true);
        intent.putExtra("card_info", mifareCardInfo);
        intent.putExtra("from_community_apply", true);
        mContext.startActivity(intent);


    }

    /**
     * Builds a separate holder, inflated without a parent, showing the same card.
     */
    public MifareCardItemViewHolder copy() {
        MifareCardItemViewHolder holder = new MifareCardItemViewHolder(mContext, null);
        holder.setCardInfo(mCardInfo);
        return holder;
    }

    private void setHolderCardFace(ImageView imageView, MifareCardInfo cardInfo) {
        int defaultDrawableSource = R.drawable.mifare_card_face1;
        // Odd mCardFace values pick face1 and all others pick face2; for example, 3 gives face1, 4
        // gives face2, and -3 gives face2 because Java's remainder is -1 there.
        if (cardInfo.mCardFace % 2 != 1) {
            defaultDrawableSource = R.drawable.mifare_card_face2;
        }

        // The chosen drawable is only a placeholder shown until the image at getImageUrl() loads;
        // the decoded resource is cached on disk, and no transition animation runs.
        Glide.with(mContext)
                .load(cardInfo.getImageUrl())
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .placeholder(defaultDrawableSource)
                .into(imageView);

    }

    /**
     * Clicks anywhere on the row go to this listener; the adapter sets it on each bind.
     */
    public void setOnClickListener(View.OnClickListener l) {
        itemView.setOnClickListener(l);
    }
}
