/*
 * Opens a card-related URL as a hybrid page for a result, first appending the card's parameters to
 * the URL and passing the card number, the logical card number and the card type in a bundle. When
 * no card was given, it only logs and opens nothing.
 */
package com.miui.dalmedor.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.UriUtils;

public class TransitCardUrlTransformer implements FragmentSwitcher {
    private CardInfo cardInfo;

    public TransitCardUrlTransformer(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    @Override
    public void showFragment(Fragment fragment, String url) {
        if (cardInfo == null) {
            LogUtil.debug("TransitCardUrlTransformer urlTransformer mCardInfo is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("card_no", cardInfo.mCardNo);
        bundle.putString("logic_card_no", cardInfo.mRealCardNo);
        bundle.putString("card_type", cardInfo.mCardType);

        // The title is empty, and the result comes back to the given fragment under request code
        // 8.
        NextPayNavigator.startHybridForResult(fragment,
                UriUtils.appendCardParams(Uri.parse(url), cardInfo).toString(),
                "",
                bundle,
                8);
    }
}
