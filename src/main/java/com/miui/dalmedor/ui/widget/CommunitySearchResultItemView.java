package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CommunityInfo;

/**
 * One community search result: the community's name, with each place the searched keyword
 * appears in it coloured.
 */
public class CommunitySearchResultItemView extends FrameLayout {
    private final TextView nameView;

    public CommunitySearchResultItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.community_search_result_item, this);
        nameView = findViewById(R.id.community_name);
    }

    public void setData(CommunityInfo community, String keyword) {
        String name = community.getCommunityName();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(keyword)) {
            nameView.setText(name);
            return;
        }
        SpannableString text = new SpannableString(name);
        int color = getContext().getColor(R.color.community_search_keyword_color);
        for (int start = name.indexOf(keyword); start >= 0; start = name.indexOf(keyword, start + keyword.length())) {
            text.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        nameView.setText(text);
    }
}
