/*
 * Binds a list of bank cards to RecyclerView rows and rebuilds a detached copy of any row.
 * onBindViewHolder takes one of two paths: QR cards show a logo strip and load their background
 * URL as given, while other cards hide the strip and load card art through a thumbnail spec. Each
 * image view's tag holds the URL it was asked to load, and the logo strip's tag holds the card
 * type. ItemViewHolder.copy() reads these tags and the current view state to make a new holder, so
 * it reflects whatever the last bind left there. Clicks go to one optional listener, and the last
 * row is made taller to fit a shadow.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class MiPayBindCardListAdapter extends RecyclerView.Adapter<MiPayBindCardListAdapter.ItemViewHolder> {

    private OnItemClickListener mOnItemClickListener;
    private List<BankCardInfo> mDatas;
    private Context mContext;
    /**
     * Pixel size of a card image, read from dimension resources; height is also the base height of
     * every row's image area.
     */
    private int width;
    private int height;
    /**
     * Extra pixels added to the image area of the last row only, to make room for the bottom
     * shadow drawable.
     */
    private int mShadowExtraHeight;
    /**
     * Built once from width, height and 2; used only to build card art URLs for non-QR cards.
     */
    private ImageUrls.ImageSpec thumbnailFormat;

    public MiPayBindCardListAdapter(Context context) {
        mContext = context;
        width = mContext.getResources().getDimensionPixelSize(R.dimen.trade_alert_card_image_width);
        height = mContext.getResources().getDimensionPixelSize(R.dimen.trade_alert_card_image_height);
        mShadowExtraHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mi_pay_card_list_item_card_extra_height);
        thumbnailFormat = ImageUrls.ImageSpec.create(width, height,2);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the view layout params sized for the parent and
        // leaves attaching to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mipay_card_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // The placeholder is set only when the view has no drawable yet, so a recycled view keeps
        // its old image until the branches below replace or reset it.
        if (holder.mCardBackground.getDrawable() == null) {
            holder.mCardBackground.setImageResource(R.drawable.ic_mipay_default);
        }

        // The flag decides the cast to QrBankCardInfo. The card type goes into the logo strip's
        // tag, where copy() compares it with "QRBANKCARD".
        if (mDatas.get(position).isQrBankCard()) {
            QrBankCardInfo card = (QrBankCardInfo) mDatas.get(position);
            holder.mCardLogoContainer.setVisibility(View.VISIBLE);
            holder.mCardLogoContainer.setTag(card.mCardType);
            if (card != null) {
                if (!TextUtils.isEmpty(card.mBgImage)) {
                    // The raw background URL is stored as the tag so copy() can load the same
                    // image; unlike card art it is not passed through buildImageUrl.
                    holder.mCardBackground.setTag(card.mBgImage);
                    ImageLoader.getInstance().displayImage(card.mBgImage, holder.mCardBackground);
                } else {
                    // Cancelling the pending load stops an earlier card's image from landing on
                    // this recycled view after the default is shown.
                    ImageLoader.getInstance().cancelDisplayTask(holder.mCardBackground);
                    holder.mCardBackground.setTag(null);
                    holder.mCardBackground.setImageResource(R.drawable.ic_mipay_default);
                }
                if (!TextUtils.isEmpty(card.mBankLogoWithNameUrl)) {
                    // The logo URL is built with a null spec and kept in the logo's tag, which
                    // copy() reads back.
                    holder.mCardLogo.setTag(ImageUrls.buildImageUrl(card.mBankLogoWithNameUrl, null));
                    ImageLoader.getInstance().displayImage(ImageUrls.buildImageUrl(card.mBankLogoWithNameUrl, null), holder.mCardLogo);
                }
                if (!TextUtils.isEmpty(card.mPanLastDigits)) {
                    // The digits and 4 go through StringUtils.tail and are formatted into
                    // bank_card_tail_num; when the digits are empty the text is left as the holder
                    // had it.
                    holder.mCardNum.setText(mContext.getString(R.string.bank_card_tail_num, StringUtils.tail(card.mPanLastDigits, 4)));
                }
                // Both branches set the lock icon every time, so a recycled row shows the lock
                // state of its current card.
                if (card.isBankCardLocked()) {
                    holder.mLockedCardLogo.setVisibility(View.VISIBLE);
                } else {
                    holder.mLockedCardLogo.setVisibility(View.GONE);
                }
            }
        } else {
            BankCardInfo card = mDatas.get(position);
            // Hiding the strip and clearing its tag makes copy() skip the logo load for this row.
            holder.mCardLogoContainer.setVisibility(View.GONE);
            holder.mCardLogoContainer.setTag(null);
            if (card != null) {
                if (!TextUtils.isEmpty(card.mCardArt)) {
                    // The tag holds the same thumbnail URL that is loaded, so a copy gets the same
                    // sized image.
                    holder.mCardBackground.setTag(ImageUrls.buildImageUrl(card.mCardArt, thumbnailFormat));
                    ImageLoader.getInstance().displayImage(ImageUrls.buildImageUrl(card.mCardArt, thumbnailFormat), holder.mCardBackground);
                } else {
                    ImageLoader.getInstance().cancelDisplayTask(holder.mCardBackground);
                    holder.mCardBackground.setTag(null);
                    holder.mCardBackground.setImageResource(R.drawable.ic_mipay_default);
                }
                if (!TextUtils.isEmpty(card.mCardFrontColor)) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse; an empty value leaves the text color as it was.
                    holder.mCardNum.setTextColor(Color.parseColor(card.mCardFrontColor));
                }
                if (!TextUtils.isEmpty(card.mPanLastDigits)) {
                    holder.mCardNum.setText(mContext.getString(R.string.bank_card_tail_num, StringUtils.tail(card.mPanLastDigits, 4)));
                }
                if (card.isBankCardLocked()) {
                    holder.mLockedCardLogo.setVisibility(View.VISIBLE);
                } else {
                    holder.mLockedCardLogo.setVisibility(View.GONE);
                }
            }
        }

        // A new listener is set on each bind and reports the position passed to this bind, not one
        // looked up at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(MiPayBindCardListAdapter.this, holder.itemView, position);
                }
            }
        });

        // The last card gets a bottom shadow, so its area is made taller
        if ((getItemCount() - 1) == position) {
            holder.mCardBackground.setBackgroundResource(R.drawable.mi_pay_card_bottom_shadow);

            ViewGroup.LayoutParams layoutParams = holder.mCardBackgroundArea.getLayoutParams();
            layoutParams.height = height + mShadowExtraHeight;
            holder.mCardBackgroundArea.setLayoutParams(layoutParams);
        } else {
            // Resource 0 removes the shadow a recycled view may carry from being last. For
            // example, with height 200 px and extra height 20 px, the last row's area is 220 px
            // and every other row's is 200 px.
            holder.mCardBackground.setBackgroundResource(0);

            ViewGroup.LayoutParams layoutParams = holder.mCardBackgroundArea.getLayoutParams();
            layoutParams.height = height;
            holder.mCardBackgroundArea.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so no bind runs before setData.
        return mDatas == null ? 0 : mDatas.size();
    }

    public void setData(List<BankCardInfo> cards) {
        // Only the reference is stored and no notify call is made, so the caller must tell the
        // adapter to redraw.
        mDatas = cards;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a card moved to another slot takes that slot's id.
        return position;
    }

    /**
     * Caches the row's child views, found once per inflated view.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup mCardBackgroundArea;
        public ImageView mCardBackground;
        public ViewGroup mCardLogoContainer;
        public ImageView mCardLogo;
        public ViewGroup mCardNameContainer;
        public TextView mCardNum;
        public ImageView mLockedCardLogo;

        public ItemViewHolder(View v) {
            super(v);
            mCardBackgroundArea = (ViewGroup) v.findViewById(R.id.mi_pay_card_list_iv_area);
            mCardBackground = (ImageView) v.findViewById(R.id.mi_pay_card_list_iv_bg);
            mCardLogoContainer = (ViewGroup) v.findViewById(R.id.mi_pay_card_list_ll_card_logo_container);
            mCardLogo = (ImageView) v.findViewById(R.id.mi_pay_card_list_card_logo_bg);
            mCardNameContainer = (ViewGroup) v
                    .findViewById(R.id.mi_pay_card_list_ll_card_name_container);
            mCardNum = (TextView) v.findViewById(R.id.mi_pay_card_list_tv_bank_num);
            mLockedCardLogo = (ImageView) v.findViewById(R.id.bank_card_lock_logo);
            v.setTag(285212672, mCardNameContainer);
        }

        // Inflates a new item view showing the same card images, lock state and number
        public ItemViewHolder copy() {
            // Inflated with no parent, so the new view is detached and its root layout params are
            // not resolved against any parent.
            View rootView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.mipay_card_list_item, null, false);
            ItemViewHolder viewHolder = new ItemViewHolder(rootView);
            // Reloads the background from the URL saved in the tag; a failed load or a null bitmap
            // falls back to the default card image.
            ImageLoader.getInstance().displayImage((String) mCardBackground.getTag(), viewHolder.mCardBackground, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    viewHolder.mCardBackground.setImageResource(R.drawable.ic_mipay_default);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage == null) {
                        viewHolder.mCardBackground.setImageResource(R.drawable.ic_mipay_default);
                    } else {
                        viewHolder.mCardBackground.setImageBitmap(loadedImage);
                    }
                }
            });
            // The logo is reloaded only for the QR card type, and the copy's logo strip becomes
            // visible only once that load completes.
            if (mCardLogoContainer.getTag() != null && "QRBANKCARD".equals(mCardLogoContainer.getTag())) {
                ImageLoader.getInstance().displayImage((String) mCardLogo.getTag(), viewHolder.mCardLogo, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the copy shows the logo loading drawable rather than leaving
                        // the logo empty.
                        viewHolder.mCardLogo.setImageResource(R.drawable.bind_bank_card_bank_logo_loading);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        viewHolder.mCardLogoContainer.setVisibility(View.VISIBLE);
                        if (loadedImage == null) {
                            viewHolder.mCardLogo.setImageResource(R.drawable.bind_bank_card_bank_logo_loading);
                        } else {
                            viewHolder.mCardLogo.setImageBitmap(loadedImage);
                        }
                    }
                });
            }
            // Lock icon visibility, the full text color state list and the number text are copied
            // straight from the source views, so they match the last bind.
            viewHolder.mLockedCardLogo.setVisibility(this.mLockedCardLogo.getVisibility());
            viewHolder.mCardNum.setTextColor(this.mCardNum.getTextColors());
            viewHolder.mCardNum.setText(this.mCardNum.getText());
            return viewHolder;
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives this adapter, the clicked row's root view and the position bound to that row.
         */
        void onItemClick(MiPayBindCardListAdapter adapter, View view, int position);
    }

}
