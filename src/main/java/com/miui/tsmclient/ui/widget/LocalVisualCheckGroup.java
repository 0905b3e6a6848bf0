package com.miui.tsmclient.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardArtsListInfo;
import com.miui.dalmedor.ui.widget.LocalBorderLayout;
import com.miui.dalmedor.ui.widget.URLImageView;

import java.util.List;

import miuix.visual.check.VisualCheckBox;
import miuix.visual.check.VisualCheckGroup;

/**
 * Check group with one card-face view per art. The art's index is both the view id and the
 * border tag the check listener reports; the art whose image is the card's current face starts
 * checked.
 */
public class LocalVisualCheckGroup extends VisualCheckGroup {
    private List<DoorCardArtsListInfo.ArtInfo> arts;
    private String checkedUrl;
    private LocalBorderLayout.OnCheckedListener tagCheckListener;

    public LocalVisualCheckGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener must be set before setData to reach the views it builds. */
    public void setOnTagCheckListener(LocalBorderLayout.OnCheckedListener tagCheckListener) {
        this.tagCheckListener = tagCheckListener;
    }

    public void setData(List<DoorCardArtsListInfo.ArtInfo> arts, String checkedUrl) {
        this.arts = arts;
        this.checkedUrl = checkedUrl;
        refresh();
    }

    /** Builds the views again from the arts last set (e.g. after the screen size changed). */
    public void refresh() {
        removeAllViews();
        if (arts == null) {
            return;
        }
        for (int i = 0; i < arts.size(); i++) {
            DoorCardArtsListInfo.ArtInfo art = arts.get(i);
            VisualCheckBox faceView = (VisualCheckBox) LayoutInflater.from(getContext())
                    .inflate(R.layout.mifare_card_face_item, this, false);
            faceView.setId(i);
            LocalBorderLayout borderLayout = faceView.findViewById(R.id.border);
            borderLayout.setTag(i);
            borderLayout.setOnCheckedListener(tagCheckListener);
            URLImageView faceImage = faceView.findViewById(R.id.iv_face);
            faceImage.loadUrl(art.getImageUrl(), R.drawable.mifare_card_face1, R.drawable.mifare_card_face1);
            addView(faceView, i);
            if (!TextUtils.isEmpty(checkedUrl) && checkedUrl.equals(art.getImageUrl())) {
                faceView.setChecked(true);
            }
        }
    }
}
