/*
 * Binds a list of permission entries to rows showing a title and description, in one of two modes
 * chosen by setShowAuthStatus. With status off, only the first row shows a limited-function note,
 * and no row is clickable. With status on, each row shows granted or not-granted text in a
 * matching colour and a right arrow, and passes taps to the listener from setOnClickListener.
 * PermissionViewHolder finds each child view once, when the row is created.
 */
package app.permission;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DangerousPermissionInfo;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.ViewUtil;

import java.util.List;

public class PermissionAdapter extends DataListAdapter<DangerousPermissionInfo> {
    /**
     * Read on every bind; the setter does not refresh, so a change shows only on rows bound after
     * it.
     */
    private boolean showAuthStatus;
    /**
     * One listener shared by every row in status mode; rows bound in the other mode have theirs
     * cleared.
     */
    private View.OnClickListener clickListener;

    public PermissionAdapter(List<DangerousPermissionInfo> items) {
        super(items);
    }

    /**
     * Swaps in the new backing list and calls the base adapter's refresh so rows rebind.
     */
    public void updateItems(List<DangerousPermissionInfo> items) {
        this.items = items;
        refresh();
    }

    public void setShowAuthStatus(boolean showAuthStatus) {
        this.showAuthStatus = showAuthStatus;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        ViewUtil.setRightPadding(holder.itemView, miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right, R.dimen.common_extra_horizontal_padding);
        DangerousPermissionInfo info = items.get(i);
        PermissionViewHolder.getTitle((PermissionViewHolder) holder).setText(info.getPermName());
        PermissionViewHolder.getSummary((PermissionViewHolder) holder).setText(info.getPermDesc());
        // Only the first row shows the spacer. Each branch sets visibility explicitly because a
        // recycled holder keeps whatever state the row it last showed left behind.
        if (i == 0) {
            PermissionViewHolder.getSpace((PermissionViewHolder) holder).setVisibility(View.VISIBLE);
        } else {
            PermissionViewHolder.getSpace((PermissionViewHolder) holder).setVisibility(View.GONE);
        }
        // With status off, the note, status text and arrow are set so that only the first row
        // carries the note.
        if (!showAuthStatus) {
            if (i == 0) {
                PermissionViewHolder.getLimitedDesc((PermissionViewHolder) holder).setVisibility(View.VISIBLE);
                PermissionViewHolder.getLimitedDesc((PermissionViewHolder) holder).setText(R.string.permission_limited_function_desc);
            } else {
                PermissionViewHolder.getLimitedDesc((PermissionViewHolder) holder).setVisibility(View.GONE);
            }
            PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setVisibility(View.GONE);
            PermissionViewHolder.getRightArrow((PermissionViewHolder) holder).setVisibility(View.GONE);
            // Clearing the listener keeps a holder last bound in status mode from staying
            // clickable.
            holder.itemView.setOnClickListener(null);
            return;
        }
        Resources resources = holder.itemView.getResources();
        // isAuth selects both the status string and its colour, so the two always agree.
        if (info.isAuth()) {
            PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setText(resources.getText(R.string.permission_auth_status));
            PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setTextColor(resources.getColor(R.color.permission_auth_status_text_color, null));
        } else {
            PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setText(resources.getText(R.string.permission_unauth_status));
            PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setTextColor(resources.getColor(R.color.permission_unauth_status_text_color, null));
        }
        // Status mode hides the limited note on every row, including the first.
        PermissionViewHolder.getLimitedDesc((PermissionViewHolder) holder).setVisibility(View.GONE);
        PermissionViewHolder.getAuthStatus((PermissionViewHolder) holder).setVisibility(View.VISIBLE);
        PermissionViewHolder.getRightArrow((PermissionViewHolder) holder).setVisibility(View.VISIBLE);
        holder.itemView.setOnClickListener(clickListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView can add the row itself, while the parent still
        // supplies layout params.
        return new PermissionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item, parent, false));
    }

    /**
     * Caches the six child views of one permission_item row so binding does no view lookups.
     */
    private static class PermissionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView limitedDesc;
        private AppCompatTextView title;
        private AppCompatTextView summary;
        private AppCompatTextView authStatus;
        private AppCompatImageView rightArrow;
        private Space space;

        public PermissionViewHolder(@NonNull View itemView) {
            super(itemView);
            limitedDesc = itemView.findViewById(R.id.limited_desc);
            title = itemView.findViewById(R.id.title);
            summary = itemView.findViewById(R.id.summary);
            authStatus = itemView.findViewById(R.id.auth_status);
            rightArrow = itemView.findViewById(R.id.right_arrow);
            space = itemView.findViewById(R.id.space);
        }


        /**
         * These static accessors take the holder explicitly, so callers cast the RecyclerView
         * holder first; a holder of any other type would throw ClassCastException.
         */
        static AppCompatImageView getRightArrow(PermissionViewHolder holder) {
            return holder.rightArrow;
        }

        static AppCompatTextView getAuthStatus(PermissionViewHolder holder) {
            return holder.authStatus;
        }

        static AppCompatTextView getLimitedDesc(PermissionViewHolder holder) {
            return holder.limitedDesc;
        }

        static Space getSpace(PermissionViewHolder holder) {
            return holder.space;
        }

        static AppCompatTextView getSummary(PermissionViewHolder holder) {
            return holder.summary;
        }

        static AppCompatTextView getTitle(PermissionViewHolder holder) {
            return holder.title;
        }
    }
}
