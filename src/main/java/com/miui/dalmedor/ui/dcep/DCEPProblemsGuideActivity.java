package com.miui.dalmedor.ui.dcep;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

import ui.prerequisite.PrerequisiteFragment;

/**
 * The hardware wallet's problems guide, which the wallet SDK service opens for its caller: it
 * hosts PrerequisiteFragment, which walks the user through sign-in, NFC and the wallet and answers
 * the waiting caller through the response in "key_response".
 */
public class DCEPProblemsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PrerequisiteFragment fragment = new PrerequisiteFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        }
    }
}
