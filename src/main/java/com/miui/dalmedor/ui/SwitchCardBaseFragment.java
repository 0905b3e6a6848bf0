/*
 * Declares what card-switching fragments must supply: an edit-mode toggle, a page-mode setter and
 * handling of a newly delivered intent.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.quick.SwitchCardPageMode;

public abstract class SwitchCardBaseFragment extends BaseCardFragment<CardInfo> {
    public abstract void setEditMode(boolean edit);

    public abstract void setPageMode(SwitchCardPageMode mode);

    public abstract void onNewIntentCompat(Intent intent);
}
