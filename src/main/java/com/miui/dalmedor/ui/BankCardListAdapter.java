/*
 * Adapter for a list of banks, each row showing a logo, a name and an optional activity tag. The
 * context is held weakly, so binding and the explanation dialog stop quietly once it has been
 * collected. Rows report taps to one listener with the whole list, the row view, the position and
 * the bank, and the tag opens a dialog explaining the activity label.
 */
package com.miui.dalmedor.ui;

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
import com.miui.tsmclient.entity.BankInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class BankCardListAdapter extends DataListAdapter<BankInfo> {

    /**
     * Weak so that the adapter does not keep an activity alive; each use checks or passes on what
     * get() returns.
     */
    private final WeakReference<Context> contextRef;

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(List<BankInfo> bankCardInfos, View view, int position, BankInfo bankCardInfo);
    }

    public BankCardListAdapter(Context context) {
        super(null);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Ids are positions, so they stay stable only while the list is unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list reference is replaced, not copied, before refresh is called.
     */
    public void setBankCards(List<BankInfo> bankCards) {
        items = bankCards;
        refresh();
    }

    /**
     * 给绑定银行卡列表添加点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The base class binds first; bindItem then fills in the row's own views.
        super.onBindViewHolder(holder, position);
        ((BankCardViewHolder) holder).bindItem(position);
    }

    @Override
    public BankCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(contextRef.get()).inflate(
                R.layout.new_bind_bank_card_item, parent, false);
        return new BankCardViewHolder(view);
    }

    private void showExplainDialog(String explain) {
        Context context = contextRef.get();
        // Without a context no dialog can be built, so the tap is ignored.
        if (context == null) {
            return;
        }
        miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.token2_bind_bank_card_activity_explain));
        builder.setMessage(explain);
        // The confirm button is given no listener, so it only closes the dialog.
        builder.setPositiveButton(context.getString(R.string.confirm), null);
        builder.create().show();
    }

    public class BankCardViewHolder extends RecyclerView.ViewHolder {
        private ImageView logoView;

        private TextView nameView;

        private TextView tagView;

        private View tagLayout;

        public BankCardViewHolder(View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.bank_logo_iv);
            nameView = itemView.findViewById(R.id.tv_bank_card_name);
            tagLayout = itemView.findViewById(R.id.bind_bank_card_tag_layout);
            tagView = itemView.findViewById(R.id.bind_bank_card_tag);
        }

        private void onItemClick(int position, BankInfo item, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(items, this.itemView, position, item);
            }
        }

        public void bindItem(int position) {
            // Null lists, negative positions and positions at or past the end are all skipped;
            // with 3 items, positions 0 to 2 bind.
            if (items == null || position < 0 || position > items.size() -1) return;
            BankInfo cardInfo = items.get(position);
            if (cardInfo == null) return;
            // Padding is set again on each bind because view holders are reused between rows.
            ViewUtil.setPaddingHorizontal(itemView, R.dimen.common_view_margin_horizontal);
            Context context = contextRef.get();
            if (context == null) return;
            // Passing a null spec to buildImageUrl asks for the logo URL without a size; the
            // placeholder shows until the image loads or if it fails.
            Glide.with(context)
                    .load(ImageUrls.buildImageUrl(cardInfo.getLogoURL(), null))
                    .placeholder(R.drawable.icon_bank_logo_default)
                    .into(logoView);
            itemView.setTag(cardInfo.getLogoURL());
            nameView.setText(cardInfo.getBankName());
            // The lambda keeps the position from bind time, which is the one the listener
            // receives.
            itemView.setOnClickListener(view -> onItemClick(position, cardInfo, view));
            // The tag appears only when the bank has an activity label and is hidden otherwise.
            if (!TextUtils.isEmpty(cardInfo.getActivityLabel())) {
                tagLayout.setVisibility(View.VISIBLE);
                tagView.setText(cardInfo.getActivityLabel());
            } else {
                tagLayout.setVisibility(View.GONE);
            }
            // Set on every bind, even while hidden; the debounced listener filters rapid repeat
            // taps before showing the explanation.
            tagLayout.setOnClickListener(new DebouncedClickListener() {
                @Override protected void onSafeClick(View v) {
                    showExplainDialog(cardInfo.getActivityLabelExplain());
                }
            });
        }
    }
}
