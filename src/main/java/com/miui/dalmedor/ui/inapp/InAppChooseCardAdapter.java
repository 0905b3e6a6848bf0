/*
 * Turns a list of bank cards into InAppCardListItem rows, marks one position as selected and
 * attaches each card's promotion list, looked up by its mAid. Cards that CardSupportUtils rejects
 * for the current attribute string are reported as disabled, so the list does not treat them as
 * clickable.
 */
package com.miui.dalmedor.ui.inapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.MiPayPromotionList;
import com.miui.dalmedor.ui.ArrayAdapter;

import app.mimevo.CardSupportUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppChooseCardAdapter extends ArrayAdapter<BankCardInfo> {
    private LayoutInflater mInflater;
    private Map<String, MiPayPromotionList> mPromotionListMap = new HashMap<>();
    /**
     * Defaults to 0, so the first row is checked until setSelectedPos is called; setting it does
     * not rebind rows by itself.
     */
    private int mSelectedItemPos;
    private String mSupPayCardAttr;

    public InAppChooseCardAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEnabled(int position) {
        return CardSupportUtils.isSupported(getItem(position), this.mSupPayCardAttr);
    }

    /**
     * A null map would fail in bindData, which calls get on it.
     */
    public void setPromotionListMap(Map<String, MiPayPromotionList> map) {
        this.mPromotionListMap = map;
    }

    public void setSelectedPos(int pos) {
        this.mSelectedItemPos = pos;
    }

    public void setSupPayCardAttr(String supPayCardAttr) {
        this.mSupPayCardAttr = supPayCardAttr;
    }

    @Override
    public void bindData(View view, final int position, BankCardInfo data) {
        final InAppCardListItem itemView = (InAppCardListItem) view;
        // The flag is set before bind because bind reads it to pick the row's style. A card with
        // no entry in the map gets null, which hides its promotion label.
        itemView.setChecked(this.mSelectedItemPos == position);
        itemView.bind(data, this.mSupPayCardAttr, this.mPromotionListMap.get(data.mAid));
    }

    @Override
    public View newView(Context context, BankCardInfo data, ViewGroup parent) {
        return this.mInflater.inflate(R.layout.inapp_card_list_item, parent, false);
    }
}
