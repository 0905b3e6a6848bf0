/*
 * Shows the traffic introduction by hosting a TrafficIntroFragment with the intent extras as its
 * arguments, after setting common tracking properties for a product name and the source channel.
 */
package com.miui.dalmedor.ui.introduction;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.ui.introduction.TrafficIntroFragment;

import tracking.OneTrackHelper;

public class TrafficIntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_productName",
                "\u516c\u4ea4");
        // Example: with no extras or an empty "extra_source_channel", the channel recorded is
        // "wallet".
        eventParams.putParam("tsm_channel",
                (null != params && !TextUtils.isEmpty(params.getString("extra_source_channel")))?
                        params.getString("extra_source_channel")
                        : "wallet");
        OneTrackHelper.setCommonProperties(eventParams);

        // A new fragment replaces the content on every onCreate, recreation included.
        Fragment bindFragment = new TrafficIntroFragment();
        bindFragment.setArguments(params);
        ViewUtils.replaceContentFragment(this, bindFragment, false);
    }
}
