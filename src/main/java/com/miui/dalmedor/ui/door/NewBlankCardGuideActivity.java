/*
 * Shows BlankCardGuideFragment as the content only on a fresh start. After recreation it adds
 * nothing and keeps the fragment the system restores.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class NewBlankCardGuideActivity  extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        if (null == savedInstanceState) {
            BlankCardGuideFragment fragment = new BlankCardGuideFragment();
            ViewUtil.replaceContentFragment(this, fragment, false);
        }
    }
}
