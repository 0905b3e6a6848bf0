/*
 * Hosts one BlankCardWriteGuideFragment, gives it the launch extras as arguments (including the
 * string createIntent stores under "aid"), and sends the back key to it. On first creation it adds
 * the fragment. After recreation it looks up the restored one instead, so guideFragment is set in
 * both cases.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class BlankCardWriteGuideActivity extends BaseActivity {
    private BlankCardWriteGuideFragment guideFragment;

    public static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context, BlankCardWriteGuideActivity.class);
        intent.putExtra("aid", str);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // When guideFragment is null because the lookup found nothing, back falls through to the
        // default handling.
        BlankCardWriteGuideFragment blankCardWriteGuideFragment = guideFragment;
        if (blankCardWriteGuideFragment != null) {
            blankCardWriteGuideFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewUtils.noOp(this);
        if (bundle == null) {
            this.guideFragment = new BlankCardWriteGuideFragment();
            this.guideFragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, this.guideFragment, false);
            return;
        }
        this.guideFragment = (BlankCardWriteGuideFragment) ViewUtils.findFragmentByClass(this, BlankCardWriteGuideFragment.class);
    }
}
