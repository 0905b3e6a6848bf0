/*
 * Opens the bank-card introduction screen. launch builds the intent with a card info and an
 * optional source channel, and onCreate sets a product name as a common tracking property and
 * hosts a MipayGuidanceFragment that gets the intent extras as its arguments.
 */
package com.miui.dalmedor.ui.introduction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.ViewUtils;

import tracking.OneTrackHelper;

public class BankCardIntroActivity extends BaseActivity {
    private MipayGuidanceFragment bindFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_productName", "Mi Pay");
        OneTrackHelper.setCommonProperties(eventParams);

        // Only a fresh start adds the fragment; after recreation the fragment manager has already
        // restored it, so the field is just looked up again.
        if (null == savedInstanceState) {
            bindFragment = new MipayGuidanceFragment();
            bindFragment.setArguments(params);
            ViewUtils.replaceContentFragment(this, bindFragment, false);
        } else {
            bindFragment = (MipayGuidanceFragment) ViewUtils.findFragmentByClass(this, MipayGuidanceFragment.class);
        }
    }

    /**
     * requestCode only matters when context is an Activity; from any other context the screen is
     * started without waiting for a result.
     */
    public static void launch(Context context, String sourceChannel, int requestCode) {
        Intent it = new Intent(context, BankCardIntroActivity.class);
        if (!TextUtils.isEmpty(sourceChannel)) {
            it.putExtra("extra_source_channel", sourceChannel);
        }
        // Logged-in users get a "BANKCARD" card info, others a "QRBANKCARD" one; no further data
        // is passed.
        CardInfo cardInfo = CardInfoFactory.makeCardInfo(
                AppEnvironment.isLoggedIn()? "BANKCARD" : "QRBANKCARD",
                null);
        it.putExtra("card_info", cardInfo);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(it, requestCode);
        } else {
            context.startActivity(it);
        }
    }
}
