/*
 * Adapter that builds one IssueRechargeFeeItemView per FeeInfo and fills it with the item and its
 * index.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.ui.widget.IssueRechargeFeeItemView;

public class IssueFeeAdapter extends ArrayAdapter<FeeInfo> {
    public IssueFeeAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, FeeInfo obj, ViewGroup parent) {
        return new IssueRechargeFeeItemView(context);
    }

    @Override
    public void bindData(View view, int index, FeeInfo obj) {
        // The cast relies on every view coming from newView.
        IssueRechargeFeeItemView feeView = (IssueRechargeFeeItemView) view;
        feeView.updateView(obj, index);
    }
}
