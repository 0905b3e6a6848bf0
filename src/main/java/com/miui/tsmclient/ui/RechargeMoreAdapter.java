/*
 * Backs the auto-recharge grid in RechargeFragment, creating a RechargeMoreItemView for each
 * MoreInfoWrapper and handing the item to it for display.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.MoreInfoWrapper;
import com.miui.dalmedor.ui.widget.RechargeMoreItemView;
import com.miui.dalmedor.ui.ArrayAdapter;

public class RechargeMoreAdapter extends ArrayAdapter<MoreInfoWrapper> {

    public RechargeMoreAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, MoreInfoWrapper infoWrapper, ViewGroup parent) {
        // newView does not use the item; its content is applied in bindData through updateView.
        RechargeMoreItemView view = new RechargeMoreItemView(context);
        return view;
    }

    @Override
    public void bindData(View view, int position, MoreInfoWrapper infoWrapper) {
        RechargeMoreItemView itemView = (RechargeMoreItemView) view;
        itemView.updateView(infoWrapper);
    }
}
