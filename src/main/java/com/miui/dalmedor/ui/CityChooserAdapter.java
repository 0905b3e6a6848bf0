/*
 * Builds the rows of a city picker list, where each CityItem holds display text and a type: 0 for
 * a clickable city row and 1 for a section header. setCurrentCity or showTitleOnly resets the
 * list, and addCity then appends city rows after the headers. getItemViewType and
 * onCreateViewHolder turn the item type into a row or section layout. bindRow then styles each row
 * using the hasCurrentCity and arrowVisible flags. Clicks report the adapter position, which
 * toDataIndex maps back to an index into the caller's own city data.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.DataListAdapter;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;

public class CityChooserAdapter extends DataListAdapter<CityChooserAdapter.CityItem> {
    private final Context context;
    private ItemClickListener itemClickListener;
    /**
     * Set by setCurrentCity and read by bindRow and toDataIndex: true when the list starts with a
     * header, the current city and a second header.
     */
    private boolean hasCurrentCity;
    private boolean arrowVisible;

    public CityChooserAdapter(Context context) {
        super(new ArrayList<>());
        this.context = context;
    }

    private void onItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    /**
     * Only type 0 rows get arrow, colour and click handling, since a section holder has no arrow
     * view. Margins, padding and text are applied to every row.
     */
    private void bindRow(final int position, CityViewHolder viewHolder) {
        int itemType = getItemType(position);
        if (itemType == 0) {
            // The current city row never shows the arrow.
            boolean visible = arrowVisible && !(hasCurrentCity && position == 1);
            viewHolder.getArrowView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            int textColor;
            // Position 1 holds the current city only when setCurrentCity was given a non-null
            // city, so it is drawn in the selected colour.
            if (position == 1 && hasCurrentCity) {
                textColor = context.getResources().getColor(R.color.nextpay_choose_city_row_select_text_color, null);
            } else {
                textColor = context.getResources().getColor(R.color.nextpay_choose_city_section_text_color, null);
            }
            viewHolder.getTextView().setTextColor(textColor);
            // The listener receives the raw adapter position, headers included, and callers pass
            // it through toDataIndex.
            viewHolder.getRowView().setOnClickListener((View view) -> onItemClick(position, view));
        }
        ViewUtils.setMarginAndPaddingHorizontal(viewHolder.getRowView(),
                R.dimen.divider_normal_margin_horizontal, R.dimen.common_extra_horizontal_padding);
        viewHolder.getTextView().setText(items.get(position).getCity());
    }

    /**
     * Header items (type 1) map to Integer.MIN_VALUE, and onCreateViewHolder inflates the section
     * layout for any view type other than 0.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType = getItemType(position);
        if (itemType == 1) {
            return Integer.MIN_VALUE;
        } else {
            return itemType;
        }
    }

    /**
     * Appends a city row (type 0) after whatever headers the last reset added. Call setCurrentCity
     * or showTitleOnly first.
     */
    public void addCity(String cityName) {
        items.add(new CityItem(cityName, 0));
    }


    public void showTitleOnly() {
        items.clear();
        items.add(new CityItem(context.getString(R.string.nextpay_choose_city_title), 1));
    }

    /**
     * With a city the list becomes [current header, city, shift header], and with null it becomes
     * only [shift header]. Either way, cities added later start at index 3 or 1.
     */
    public void setCurrentCity(@Nullable String city) {
        items.clear();

        if (city != null) {
            items.add(new CityItem(context.getString(R.string.nextpay_choose_city_current), 1));
            items.add(new CityItem(city, 0));
        }

        hasCurrentCity = city != null;

        items.add(new CityItem(context.getString(R.string.nextpay_choose_city_shift), 1));
    }

    // Skips the leading header rows, plus the current city rows when present.
    public int toDataIndex(int itemIndex) {
        // Example: with a current city, adapter position 3 gives data index 0. Without one,
        // adapter position 1 gives 0.
        return itemIndex - (hasCurrentCity ? 3 : 1);
    }

    public void setArrowVisible(boolean visible) {
        arrowVisible = visible;
    }

    /**
     * A position at or past the end of items counts as type 0, so it is treated as a city row.
     */
    public int getItemType(int position) {
        if (position >= items.size()) {
            return 0;
        }

        return items.get(position).getType();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        bindRow(position, (CityViewHolder) holder);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView;
        if (viewType == 0) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_city_row, parent, false);
        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_city_section, parent, false);
        }
        return new CityViewHolder(rowView, viewType);
    }

    public static class CityItem {
        private String city;
        private int type;

        public CityItem(String city, int type) {
            this.city = city;
            this.type = type;
        }

        public String getCity() {
            return city;
        }

        public int getType() {
            return type;
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private static class CityViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private View arrowView;
        private View rowView;

        /**
         * Section layouts have no arrow, so arrowView stays null for them. Callers must only read
         * it for view type 0.
         */
        public CityViewHolder(@NonNull View itemView, int itemViewType) {
            super(itemView);

            if (itemViewType == 0) {
                textView = itemView.findViewById(R.id.row_text);
                arrowView = itemView.findViewById(R.id.arrow_right);
            } else {
                textView = itemView.findViewById(R.id.section_text);
            }

            rowView = itemView;
        }

        public View getArrowView() {
            return arrowView;
        }

        public View getRowView() {
            return rowView;
        }

        public TextView getTextView() {
            return textView;
        }
    }
}
