/*
 * A preference whose only customization is the guide layout it inflates; the shorter constructors
 * delegate to the three-argument one with null attributes and style 0.
 */
package com.miui.tsmclient.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.miui.tsmclient.R;

public class SwipingCardLandscapeGuidePreference extends Preference {

    public SwipingCardLandscapeGuidePreference(Context context) {
        this(context, null);
    }

    public SwipingCardLandscapeGuidePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipingCardLandscapeGuidePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.swiping_card_beta_guide_layout);
    }
}
