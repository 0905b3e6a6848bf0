/*
 * Backs a list of selectable places made of two kinds of entries, section headers and plain text
 * rows, kept in display order in one list. A caller first resets the list with chooseCityMode or
 * chooseProvinceModeWithCurrentCity, which add the leading header(s), then appends rows with
 * addItem. getView builds or reuses a view and its holder, and setRowStyle styles it by type and
 * position. indexFromPosition turns a tapped list position back into the index of an appended row.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ActivityUtils;

import java.util.ArrayList;

public class ChooseCityAdapter extends BaseAdapter {
    static final int ITEM_TYPE_ROW = 0;
    static final int ITEM_TYPE_SECTION = 1;

    /**
     * Adapter position equals index here; headers and rows share one sequence.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private Context mContext;
    /**
     * True only after chooseProvinceModeWithCurrentCity got a non-null city, meaning position 1
     * holds that city row.
     */
    private boolean mHasSelectedCity;
    private LayoutInflater mLayoutInflater;
    public boolean mIsShowArrowRight;

    public ChooseCityAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    private View buildViewHolder(ViewHolder holder, int type) {
        View retView;
        if (type == ITEM_TYPE_ROW) {
            retView = mLayoutInflater.inflate(R.layout.row_choose_arrow, null);
            holder.textView = retView.findViewById(R.id.row_text);
            holder.arrowView = retView.findViewById(R.id.ic_arrow_right);
        } else {
            retView = mLayoutInflater.inflate(R.layout.row_section_group_title, null);
            holder.textView = retView.findViewById(R.id.section_title);
            holder.dividerView = retView.findViewById(R.id.section_divider);
        }
        holder.rootView = retView;
        retView.setTag(holder);
        return retView;
    }

    private void setRowStyle(int position, ViewHolder holder) {
        int type = getItemViewType(position);
        if (type == ITEM_TYPE_ROW) {
            Boolean isShowArrow = mIsShowArrowRight;
            // The current-city row never shows an arrow, even when mIsShowArrowRight is true.
            if (mHasSelectedCity && position == 1) {
                isShowArrow = false;
            }
            // INVISIBLE rather than GONE, so the row keeps the arrow's space and text lines up
            // across rows.
            holder.arrowView.setVisibility(isShowArrow ? View.VISIBLE : View.INVISIBLE);

            // Color is set in both branches because a recycled view may still carry the blue of
            // the current-city row.
            if (position == 1 && mHasSelectedCity) {
                int textColor = mContext.getResources().getColor(R.color.color_holo_blue, null);
                holder.textView.setTextColor(textColor);
            } else {
                int textColor = mContext.getResources().getColor(R.color.base_text_color_primary, null);
                holder.textView.setTextColor(textColor);
            }
        } else if (type == ITEM_TYPE_SECTION) {
            // The header at the top of the list hides its divider; later headers show one.
            if (position == 0) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }

        ActivityUtils.applyItemPadding(holder.rootView, R.dimen.vertical_layout_padding, R.dimen.row_item_spacing);

        String text = items.get(position).text;
        holder.textView.setText(text);
    }

    public void addItem(String text) {
        items.add(new ListItem(text, ITEM_TYPE_ROW));
    }

    public void chooseCityMode() {
        items.clear();
        items.add(new ListItem(mContext.getString(R.string.no_more_city), ITEM_TYPE_SECTION));
    }

    public void chooseProvinceModeWithCurrentCity(@Nullable String city) {
        items.clear();
        if (city != null) {
            items.add(new ListItem(mContext.getString(R.string.your_current_city), ITEM_TYPE_SECTION));
            items.add(new ListItem(city, ITEM_TYPE_ROW));
        }
        // Set after the items are added; setRowStyle and indexFromPosition both rely on it.
        mHasSelectedCity = city != null;
        items.add(new ListItem(mContext.getString(R.string.all_province), ITEM_TYPE_SECTION));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end report as rows instead of throwing.
        return position >= items.size() ? ITEM_TYPE_ROW : items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        ViewHolder holder;
        // With getViewTypeCount and getItemViewType in place, the list only hands back a view of
        // the same type, so the tag's holder has the fields this type needs.
        if (retView != null) {
            holder = (ViewHolder) retView.getTag();
        } else {
            holder = new ViewHolder();
            retView = buildViewHolder(holder, getItemViewType(position));
        }
        setRowStyle(position, holder);
        return retView;
    }

    public int indexFromPosition(int pos) {
        // Skips the leading section headers and the current city row
        int offsetBase = mHasSelectedCity ? 3 : 1;
        return pos - offsetBase;
    }

    @Override
    public String getItem(int position) {
        // Out-of-range positions give an empty string.
        return position >= items.size() ? "" : items.get(position).text;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class ListItem {
        public String text;
        public int type;

        public ListItem(String text, int type) {
            this.text = text;
            this.type = type;
        }
    }

    private static class ViewHolder {
        public View rootView;
        public TextView textView;
        public View dividerView;
        public View arrowView;
    }
}
