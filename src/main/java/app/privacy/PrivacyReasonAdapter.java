/*
 * Binds a list of PrivacyFailingReason items into rows of title, description and link, and
 * forwards the URL of a tapped link to an ItemClickListener. The list is replaced whole through
 * setReasons, which redraws every row.
 */
package app.privacy;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PrivacyFailingReason;
import com.miui.dalmedor.ui.widget.DataListAdapter;

import java.util.List;

public class PrivacyReasonAdapter extends DataListAdapter<PrivacyFailingReason> {

    private ItemClickListener itemClickListener;

    public PrivacyReasonAdapter(List<PrivacyFailingReason> reasons) {
        super(reasons);
    }

    /**
     * A row with a null or empty URL ignores taps, as do all taps made before a listener is set.
     */
    private void onReasonClick(PrivacyFailingReason reason, View source) {
        String url = reason.getReasonUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(url);
        }
    }

    /**
     * A null list is ignored and the current items stay; the given list is used directly, not
     * copied.
     */
    public void setReasons(List<PrivacyFailingReason> reasons) {
        if (reasons == null) {
            return;
        }
        this.items = reasons;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ReasonViewHolder.
        ReasonViewHolder itemHolder = (ReasonViewHolder) holder;
        PrivacyFailingReason item = items.get(position);
        itemHolder.titleView.setText(item.getReasonTitle());
        itemHolder.descView.setText(item.getReasonDesc());
        // Only the link view takes taps; the listener captures this position's item and is
        // replaced on each rebind.
        itemHolder.urlView.setOnClickListener(v -> onReasonClick(item, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.privacy_reason_detail_item, parent, false);
        return new ReasonViewHolder(itemView);
    }

    /**
     * Looks up the three row views once, when the row is created.
     */
    private static class ReasonViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descView;
        public View urlView;

        public ReasonViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.reason_detail_title);
            descView = itemView.findViewById(R.id.reason_detail_desc);
            urlView = itemView.findViewById(R.id.reason_detail_url);
        }
    }

    /**
     * Receives the non-empty URL of the tapped reason.
     */
    public interface ItemClickListener {
        void onItemClick(String url);
    }

}
