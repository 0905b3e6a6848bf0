/*
 * Binds one card tile in a RecyclerView. The card name appears only for customizable cards. The
 * background image is loaded through Glide with a placeholder chosen by card face, and a click
 * reports the holder's adapter position to the listener. The url is stored as the image view's tag
 * so that rebinding the same card skips the reload.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MifareCardViewHolder extends RecyclerView.ViewHolder {
    private final TextView cardNameView;
    private final ImageView backgroundView;
    private MifareCardAdapter.OnItemClickListener listener;

    public MifareCardViewHolder(View itemView) {
        super(itemView);
        itemView.setDrawingCacheEnabled(true);
        cardNameView = itemView.findViewById(R.id.card_name);
        backgroundView = itemView.findViewById(R.id.background);
        ViewUtils.setForceDarkAllowed(backgroundView, false);
    }

    private void onCardClicked(View v) {
        if (listener != null) {
            // getAbsoluteAdapterPosition can be RecyclerView.NO_POSITION (-1) if the item was
            // removed before the click was handled; it is passed on unchanged.
            listener.onItemClick(getAbsoluteAdapterPosition());
        }
    }

    public void bind(Context context, MifareCardInfo info) {
        cardNameView.setText(info.isCustomizable() ? info.mCardName : "");
        // Odd face values pick the first drawable and even ones the second: 3 gives face1, while 4
        // and 0 give face2; a negative odd value such as -1 has remainder -1 in Java and also
        // gives face2.
        int placeholderResId = (info.mCardFace % 2 == 1) ? R.drawable.mifare_card_face1 : R.drawable.mifare_card_face2;
        String url = info.getImageUrl();
        Object tag = backgroundView.getTag();
        // reload the image only when the view has no image yet or shows a different url
        if (tag == null || (tag instanceof String && !TextUtils.equals((String) tag, url))) {
            // The tag is set before the load starts, so a second bind with the same url does not
            // start another request; a non-null tag that is not a String blocks every load.
            backgroundView.setTag(url);
            Glide.with(context).load(SanitizedUrl.create(url))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(placeholderResId)
                    .into(backgroundView);
        }
        itemView.setOnClickListener(this::onCardClicked);
        itemView.setContentDescription(info.mCardName);
    }

    public void setOnItemClickListener(MifareCardAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
}
