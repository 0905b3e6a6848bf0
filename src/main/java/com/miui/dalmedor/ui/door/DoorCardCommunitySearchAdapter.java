/*
 * Array adapter for community search results. Each row is a new CommunitySearchResultItemView,
 * bound with its CommunityInfo and the current keyword.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.widget.CommunitySearchResultItemView;

public class DoorCardCommunitySearchAdapter extends ArrayAdapter<CommunityInfo> {
    private String mKeyWord;

    public DoorCardCommunitySearchAdapter(Context context) {
        super(context);
    }

    public String getKeyWord() {
        return this.mKeyWord;
    }

    /**
     * This only stores the keyword. Rows already bound keep the old keyword until bindData runs
     * for them again.
     */
    public void setKeyWord(String str) {
        this.mKeyWord = str;
    }

    /**
     * The cast relies on every row view having come from newView.
     */
    @Override
    public void bindData(View view, int i, CommunityInfo communityInfo) {
        ((CommunitySearchResultItemView) view).setData(communityInfo, this.mKeyWord);
    }

    @Override
    public View newView(Context context, CommunityInfo communityInfo, ViewGroup viewGroup) {
        return new CommunitySearchResultItemView(context);
    }
}
