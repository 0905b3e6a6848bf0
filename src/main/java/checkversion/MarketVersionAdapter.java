/*
 * Binds MarketVersions entries to rows showing icon, name, current version, and either a status
 * label or an update button. The list lives in the inherited items field and setVersions replaces
 * it wholesale. The click listener is stored on the adapter and handed to each holder during
 * binding, so rows bound after setOnItemClickListener use the new listener.
 */
package checkversion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MarketVersions;
import com.miui.dalmedor.ui.widget.DataListAdapter;

import java.util.List;

public class MarketVersionAdapter extends DataListAdapter<MarketVersions> {
    private final Context context;
    private OnItemClickListener listener;

    public MarketVersionAdapter(Context context) {
        // Starts with no list; items are supplied later through setVersions.
        super(null);
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(MarketVersions versions);
    }

    /**
     * Looks up the row's child views once so binding only sets their values.
     */
    public static class VersionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView versionText;
        TextView statusText;
        Button updateButton;

        public VersionViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.component_icon);
            nameText = itemView.findViewById(R.id.component_name);
            versionText = itemView.findViewById(R.id.component_version_code);
            statusText = itemView.findViewById(R.id.version_status);
            updateButton = itemView.findViewById(R.id.immediately_update);
        }

        public void bind(Context context, MarketVersions item, OnItemClickListener listener) {
            icon.setImageDrawable(item.getAppIcon());
            nameText.setText(item.getAppName());
            versionText.setText(context.getString(R.string.check_version_current_version, item.getVersionName()));
            // Exactly one of the status label and the update button is visible, chosen by
            // isLatest.
            if (item.isLatest()) {
                statusText.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
            }

            // Set on every bind, so a recycled holder reports the item it currently shows, not an
            // earlier one.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VersionViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.check_version_item_layout, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setVersions(List<MarketVersions> versions) {
        // A null list is ignored and the previous rows stay.
        if (versions != null) {
            this.items = versions;
            // The whole list may change, so every row is rebound.
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only VersionViewHolder.
        super.onBindViewHolder(holder, position);
        ((VersionViewHolder) holder).bind(context, items.get(position), listener);
    }
}
