/*
 * RecyclerView adapter that binds KeyItem entries to rows of mifare_car_key_added_item. Each row
 * loads its icon with Glide, showing a placeholder drawable, and shows the key title and a
 * formatted creation date. setKeyItems replaces the whole list and refreshes every row.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.KeyItem;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;

import java.util.List;

public class KeyItemAdapter extends RecyclerView.Adapter<KeyItemAdapter.KeyItemViewHolder> {

    private Context context;

    /**
     * Null until setKeyItems is first called, and getItemCount reports 0 meanwhile.
     */
    private List<KeyItem> keyItems;

    public KeyItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Inner class that caches the icon, name and date views of one row.
     */
    public class KeyItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView keyIcon;

        private TextView keyNameView;

        private TextView createDateView;

        public KeyItemViewHolder(@NonNull View view) {
            super(view);
            keyIcon = (ImageView) view.findViewById(R.id.added_car_key_img);
            keyNameView = (TextView) view.findViewById(R.id.added_car_key_name);
            createDateView = (TextView) view.findViewById(R.id.added_car_key_create_date);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull KeyItemViewHolder keyItemViewHolder, int position) {
        // Padding is applied before the data checks, so every bound row gets it even when it has
        // no item to show.
        ViewUtils.setPaddingHorizontal(
                keyItemViewHolder.itemView, miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right,
                com.miui.dalmedor.R.dimen.common_extra_horizontal_padding);
        // Guards against an empty or missing list, so a bind during a list swap does not index out
        // of range.
        if (keyItems == null || keyItems.size() <= 0) {
            return;
        }
        KeyItem keyItem = keyItems.get(position);
        // A null entry leaves the row with whatever the recycled view showed before.
        if (keyItem == null) {
            return;
        }
        Glide.with(context)
                .load(SanitizedUrl.create(keyItem.getKeyIconUrl()))
                .placeholder(R.drawable.mifare_car_key_added_img)
                .into(keyItemViewHolder.keyIcon);
        keyItemViewHolder.keyNameView.setText(keyItem.getKeyTitle());
        // An empty creation time gives empty text. Otherwise the time is put into the localized
        // date format string.
        keyItemViewHolder.createDateView
                .setText(
                        TextUtils.isEmpty(keyItem.getCreateTime()) ? "" :
                                String.format(context.getResources().getString(R.string.mipay_key_item_create_date),
                                keyItem.getCreateTime()));
    }

    @NonNull
    @Override
    public KeyItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mifare_car_key_added_item, viewGroup, false);
        return new KeyItemViewHolder(itemView);
    }

    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * show after the next refresh.
     */
    public void setKeyItems(List<KeyItem> keyItems) {
        this.keyItems = keyItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return keyItems == null ? 0 : keyItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it does not follow an item when the list changes.
        return position;
    }
}
