/*
 * Adapts a list of PoiItem results for the pick-point screen. The first row is highlighted as the
 * current choice, with a bracketed title and a visible confirm button; later rows are plain.
 * Clicks on the confirm button and on a whole row are forwarded, with the item at that position,
 * to an optional OnPickPointClickListener.
 */
package com.miui.dalmedor.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.util.AccessibilityHelper;

import java.util.List;

public class SwipingCardLocationMapPickPointAdapter extends ArrayAdapter<PoiItem> {
    /**
     * May be null, in which case both click handlers do nothing.
     */
    private OnPickPointClickListener mOnBtnClickListener;

    /**
     * onConfirmClick can come only from row 0, the only row that shows the button; onItemClick can
     * come from any row.
     */
    public interface OnPickPointClickListener {
        void onConfirmClick(PoiItem poiItem);
        void  onItemClick(PoiItem poiItem);
    }

    public SwipingCardLocationMapPickPointAdapter(Context context) {
        super(context);
    }

    public void setData(List<PoiItem> data) {
        // Copied in; the list is redrawn right away.
        updateData(data);
    }

    public void setOnBtnClickListener(OnPickPointClickListener l) {
        this.mOnBtnClickListener = l;
    }

    @Override
    public View newView(Context context, PoiItem data, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.swiping_card_location_map_pick_point_item, parent, false);
    }

    @Override
    public void bindData(View view, final int position, final PoiItem data) {
        TextView tv_title = (TextView) view.findViewById(R.id.text_title);
        TextView tv_title_sub = (TextView) view.findViewById(R.id.text_title_sub);
        TextView tv_confirm = (TextView) view.findViewById(R.id.btn_confirm_setpoint);

        PoiItem poiItem = mData.get(position);
        // Row 0 marks the chosen point, so a title "Park" shows as "[Park]". Both branches set
        // background, title and button visibility, so a view bound again for another position
        // keeps nothing from the last one.
        if (0 == position) {
            view.setBackgroundResource(R.color.swiping_card_location_map_pick_point_item_selection_color);
            tv_title.setText("[" + poiItem.getTitle() + "]");
            tv_confirm.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundResource(R.color.swiping_card_location_map_pick_point_result_list_bg);
            tv_title.setText(poiItem.getTitle());
            tv_confirm.setVisibility(View.GONE);
        }
        // City name, ad name and snippet are joined with no separator between them.
        tv_title_sub.setText(poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet());

        //点击确认地址
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBtnClickListener != null) {
                    mOnBtnClickListener.onConfirmClick(getItem(position));
                }
            }
        });
        // Reports the confirm TextView to accessibility services under the Button class name.
        AccessibilityHelper.getInstance().setClassNameAccessibility(tv_confirm, Button.class.getName());

        //点击地址本身
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBtnClickListener != null) {
                    mOnBtnClickListener.onItemClick(getItem(position));
                }
            }
        });
    }
}
