/*
 * Shows car keys as RecyclerView rows, each with a card-face image, a name, a model name, and
 * either a status line or a row of connection-type tags. setItems sorts the incoming list by
 * descending order value and replaces the content. onBindViewHolder then reads each item's card
 * info from its extras bundle and derives a status through CarKeyStatusHelper for the two key
 * families. It passes the status view's visibility to bindCardTypeTags, which shows tags only when
 * no status is shown. Bound rows keep their art URL and tag array as view tags, which copyHolder
 * reads to build a detached duplicate of a row.
 */
package com.miui.dalmedor.ui.evreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardUIInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.carkey.CCCCarKeyStatus;
import com.miui.dalmedor.entity.carkey.ICCOACarKeyStatus;
import com.miui.dalmedor.entity.carkey.IUICarKeyInfo;
import com.miui.dalmedor.ui.widget.AutoAdjustDensityTextView;
import com.miui.dalmedor.util.ViewUtils;

import carkey.CarKeyStatusHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarKeyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept in sorted order by setItems; RecyclerView positions index straight into it.
     */
    private List<IUICarKeyInfo> items = new ArrayList<>();
    private Context context;
    /**
     * Set through setItemClickListener; onItemClick calls it directly on every row tap.
     */
    private OnCarKeyItemClickListener itemClickListener;

    public interface OnCarKeyItemClickListener {
        void onItemClick(IUICarKeyInfo carKey, int index);
    }

    /**
     * Holds the views of one car_key_list_item row; each id lookup happens once here, so binding
     * never searches the view tree.
     */
    public static class CarKeyListHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView statusView;
        public TextView modelNameView;
        public Group nameGroup;
        public Group modelNameGroup;
        public TextView cardTypeView;
        public LinearLayout typeContainer;

        public CarKeyListHolder(@NonNull View view) {
            super(view);
            icon = view.findViewById(R.id.iv_list_item_icon);
            nameView = view.findViewById(R.id.card_name);
            statusView = view.findViewById(R.id.card_status);
            modelNameView = view.findViewById(R.id.card_model_name);
            nameGroup = view.findViewById(R.id.card_name_group);
            modelNameGroup = view.findViewById(R.id.card_model_name_group);
            cardTypeView = view.findViewById(R.id.card_type);
            typeContainer = view.findViewById(R.id.card_type_container);
            // Runs on every layout pass of the row; updateChildMargins ignores passes where the
            // bounds did not move.
            view.addOnLayoutChangeListener(CarKeyListHolder::updateChildMargins);
        }

        /**
         * Re-applies the card horizontal margin to each direct child of the row whenever its
         * bounds change, such as after a width change, so the children follow the current
         * dimension resource. A row that is not a ViewGroup is left alone.
         */
        private static void updateChildMargins(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (oldLeft != left || oldRight != right || oldTop != top || oldBottom != bottom) {
                if (v instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) v;
                    int childCount = container.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        ViewUtils.setMarginHorizontal(container.getChildAt(j), R.dimen.item_card_margin_horizontal);
                    }
                }
            }
        }

        /**
         * Builds a new, unattached row from a fresh inflation and copies this row's displayed
         * state into it. The image is reloaded from the URL stored as the item view tag. Visible
         * name and model texts are copied with their colors, along with the status start drawable
         * and text. The type tags are rebuilt from the String[] that bindCardTypeTags left on
         * typeContainer.
         */
        public CarKeyListHolder copyHolder() {
            View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.car_key_list_item, null, false);
            CarKeyListHolder holder = new CarKeyListHolder(view);

            // The tag is the art URL set in onBindViewHolder; a row that was never bound has no
            // tag and keeps the layout's default image.
            if (itemView.getTag() != null) {
                RequestBuilder request = (RequestBuilder) Glide.with(itemView.getContext()).load((String) itemView.getTag()).placeholder(R.drawable.mifare_card_face1);
                request.into(holder.icon);
            }

            if (this.nameGroup.getVisibility() == View.VISIBLE) {
                holder.nameView.setText(nameView.getText());
                holder.nameView.setTextColor(nameView.getCurrentTextColor());
            } else {
                holder.nameGroup.setVisibility(View.GONE);
            }

            if (this.modelNameGroup.getVisibility() == View.VISIBLE) {
                holder.modelNameView.setText(modelNameView.getText());
                holder.modelNameView.setTextColor(modelNameView.getCurrentTextColor());
                holder.modelNameGroup.setVisibility(View.VISIBLE);
            } else {
                holder.modelNameGroup.setVisibility(View.GONE);
            }

            if (this.statusView.getVisibility() == View.VISIBLE) {
                // getCompoundDrawables returns left, top, right and bottom; only the left one is
                // copied, matching where bindStatus puts its drawable.
                Drawable[] icons = statusView.getCompoundDrawables();
                holder.statusView.setCompoundDrawablesWithIntrinsicBounds(icons[0], null, null, null);
                holder.statusView.setText(statusView.getText());
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

            // Must follow the status copy above, because tags are shown only when the new holder's
            // status view ends up GONE.
            bindCardTypeTags(holder.typeContainer, holder.statusView, this.typeContainer.getTag());

            return holder;
        }

        /**
         * Rebuilds the tag row inside container from a String[] tag. The row is shown only when
         * statusView is GONE and tag is a String[]; otherwise it is hidden and its tag cleared.
         * Each entry equal to "NFC" becomes an NFC tag and every other entry a Bluetooth tag. So
         * {"NFC", anything else} yields an NFC tag, then a Bluetooth tag with a start margin.
         */
        public void bindCardTypeTags(ViewGroup container, View statusView, Object tag) {
            // Cleared first so rebinding a recycled row does not append to its earlier tags.
            container.removeAllViews();
            if (statusView.getVisibility() == View.GONE) {
                if (tag instanceof String[]) {
                    String[] cardTags = (String[]) tag;
                    for (int i = 0; i < cardTags.length; i++) {
                        AutoAdjustDensityTextView cardTag = (AutoAdjustDensityTextView) LayoutInflater.from(itemView.getContext())
                                .inflate(R.layout.digital_key_card_type_tag, container, false);
                        if (TextUtils.equals(cardTags[i], "NFC")) {
                            Drawable drawable = ResourcesCompat.getDrawable(cardTag.getResources(), R.drawable.car_key_detail_nfc_icon, null);
                            cardTag.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            cardTag.setText(R.string.car_key_list_tag_nfc);
                        } else {
                            Drawable drawable = ResourcesCompat.getDrawable(cardTag.getResources(), R.drawable.car_key_detail_bluetooth_icon, null);
                            // Only the Bluetooth drawable is tinted white; the NFC drawable is
                            // used as loaded.
                            drawable.setTint(cardTag.getResources().getColor(R.color.white, null));
                            cardTag.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            cardTag.setText(R.string.car_key_list_tag_ble);
                        }
                        // Every tag after the first gets a start margin as spacing; the first sits
                        // flush at the container start.
                        if (i != 0) {
                            ViewGroup.LayoutParams lp = cardTag.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                                int dividerSpace = cardTag.getContext().getResources().getDimensionPixelSize(R.dimen.common_dialog_btn_margin_start);
                                marginLp.setMarginStart(dividerSpace);
                                cardTag.setLayoutParams(marginLp);
                            }
                        }
                        container.addView(cardTag);
                    }
                    // Stored so copyHolder can rebuild the same tags later.
                    container.setTag(tag);
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                    container.setTag(null);
                }
            } else {
                container.setVisibility(View.GONE);
                container.setTag(null);
            }
        }
    }

    public CarKeyListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Maps a key status code to a text and a left drawable. Codes 4 and 5 use the disable icon,
     * with the expired and disabled texts. Codes 6, 7 and 9 share the inactive text and untrack
     * icon, and 10 uses the in-termination text. A null status or any other code leaves the text
     * empty and removes the drawable, and callers then hide the view because the text is empty.
     */
    private void bindStatus(TextView view, CarKeyStatusHelper.KeyStatus status) {
        Drawable drawable = null;
        String text = "";
        if (status != null) {
            switch (status.getCode()) {
                case 4:
                    text = context.getString(R.string.car_key_detail_expired);
                    drawable = context.getDrawable(R.drawable.ic_car_key_disable);
                    break;
                case 5:
                    text = context.getString(R.string.car_key_detail_disable);
                    drawable = context.getDrawable(R.drawable.ic_car_key_disable);
                    break;
                case 6:
                case 7:
                case 9:
                    text = context.getString(R.string.car_key_detail_inactive_short);
                    drawable = context.getDrawable(R.drawable.ic_car_key_untrack);
                    break;
                case 10:
                    text = context.getString(R.string.car_key_detail_in_termination);
                    drawable = context.getDrawable(R.drawable.ic_car_key_untrack);
                    break;
            }
        }
        view.setText(text);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private boolean isValidPosition(int position) {
        return (position >= 0) && (position < items.size());
    }

    /**
     * Forwards the tap with the position captured when the row was bound; the clicked view is not
     * passed on.
     */
    private void onItemClick(IUICarKeyInfo item, int position, View view) {
        itemClickListener.onItemClick(item, position);
    }

    /**
     * Subtracts left from right, which gives descending order. Orders 1 and 3 compare as 3 - 1 = 2
     * > 0, so the item with order 3 comes first.
     */
    private static int compareByOrder(IUICarKeyInfo left, IUICarKeyInfo right) {
        return right.getOrder() - left.getOrder();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<IUICarKeyInfo> items) {
        // A null list is ignored and the current content stays.
        if (items == null) return;
        this.items.clear();
        // Collections.sort reorders the caller's list in place before copying, so the caller sees
        // the new order too.
        Collections.sort(items, CarKeyListAdapter::compareByOrder);
        this.items.addAll(items);
        // Refreshes the whole list, since sorting may have moved any item.
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnCarKeyItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's own type becomes the view type. onCreateViewHolder inflates the same layout
        // for every type, so the value only separates the pools of recycled holders.
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();
        // The index comes from holder.getAdapterPosition() and is checked against the list. Out-of-range values
        // leave the row as it was.
        if (!isValidPosition(pos)) {
            return;
        }
        IUICarKeyInfo item = items.get(pos);
        CarKeyListHolder carKeyHolder = (CarKeyListHolder) holder;

        String artUrl = item.getArt();
        RequestBuilder request = (RequestBuilder) Glide.with(context).load(artUrl).placeholder(R.drawable.mifare_card_face1);
        request.into(carKeyHolder.icon);

        // Stored for copyHolder, which reloads the image from this URL.
        holder.itemView.setTag(artUrl);
        carKeyHolder.nameView.setText(item.getName());
        Bundle extra = item.getExtra();
        // Card info travels in the extras under "card_info". Its concrete class must match the key
        // family, because it is cast below to CarKeyCardInfo or ICCOACarKeyCardInfo.
        CardInfo cardInfo = extra.getParcelable("card_info");

        // The name color comes from the card-face font color only when UI info is present.
        if (cardInfo.isShowCardName()) {
            carKeyHolder.nameGroup.setVisibility(View.VISIBLE);
            CardUIInfo uiInfo = cardInfo.mCardUIInfo;
            if (uiInfo != null) {
                carKeyHolder.nameView.setTextColor(uiInfo.getCardFaceFontColor());
            }
        } else {
            carKeyHolder.nameGroup.setVisibility(View.GONE);
        }

        // Only the two key families have a status. Visibility follows whether bindStatus produced
        // text, so an unmapped code hides the line.
        if (item.isCCC()) {
            CarKeyStatusHelper.KeyStatus keyStatus = new CarKeyStatusHelper(new CCCCarKeyStatus((CarKeyCardInfo) cardInfo)).getKeyStatus();
            bindStatus(carKeyHolder.statusView, keyStatus);
            carKeyHolder.statusView.setVisibility(TextUtils.isEmpty(carKeyHolder.statusView.getText()) ? View.GONE : View.VISIBLE);
        } else if (item.isICCOA()) {
            CarKeyStatusHelper.KeyStatus keyStatus = new CarKeyStatusHelper(new ICCOACarKeyStatus((ICCOACarKeyCardInfo) cardInfo)).getKeyStatus();
            bindStatus(carKeyHolder.statusView, keyStatus);
            carKeyHolder.statusView.setVisibility(TextUtils.isEmpty(carKeyHolder.statusView.getText()) ? View.GONE : View.VISIBLE);
        } else {
            carKeyHolder.statusView.setVisibility(View.GONE);
        }

        // Must run after the status visibility is set above, since tags appear only when the
        // status view is GONE.
        carKeyHolder.bindCardTypeTags(carKeyHolder.typeContainer, carKeyHolder.statusView, cardInfo.getCardTag());

        String modelName = item.getModelName();

        if (TextUtils.isEmpty(modelName)) {
            // The text is cleared as well as hidden, so a recycled row carries no earlier model
            // name.
            carKeyHolder.modelNameView.setText("");
            carKeyHolder.modelNameGroup.setVisibility(View.GONE);
        } else {
            carKeyHolder.modelNameView.setText(modelName);
            carKeyHolder.modelNameGroup.setVisibility(View.VISIBLE);
            CardUIInfo uiInfo = cardInfo.mCardUIInfo;
            if (uiInfo != null) {
                carKeyHolder.modelNameView.setTextColor(uiInfo.getCardFaceFontColor());
            }
        }

        // Replaces any listener from an earlier bind of this recycled view.
        holder.itemView.setOnClickListener(v -> onItemClick(item, position, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent to get layout params but not attached; RecyclerView attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.car_key_list_item, parent, false);
        return new CarKeyListHolder(view);
    }
}
