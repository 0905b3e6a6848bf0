/*
 * Lists the device's cards and shows a floating add button that logs a click event and opens
 * CardHolderEntranceActivity on CardPackageGuidanceFragment. On destroy it reports the total card
 * count and the count of unavailable cards.
 */
package com.miui.dalmedor.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.miui.dalmedor.viewmodel.CardDetailViewModel
import tracking.OneTrackHelper

class MyCardFragment : CardHolderBaseFragment() {
    private val cardViewModel: CardDetailViewModel by viewModels()
    private val pageName: String = "myCard"

    override fun getViewModel(): CardDetailViewModel {
        return cardViewModel
    }

    override fun getPageName(): String {
        return pageName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fab.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // The click event is tracked before the new activity starts.
                val params = OneTrackHelper.EventParams().putParam("tsm_screenName", getScreenName())
                params.putParam("tsm_clickId", "addCard");
                OneTrackHelper.track("tsm_pageClick", params);
                startActivity(CardHolderEntranceActivity.getIntent(mActivity, CardPackageGuidanceFragment::class.java).setIntentFlags())
            }
        }
    }

    override fun onDestroy() {
        val params = OneTrackHelper.EventParams().putParam("tsm_screenName", getScreenName())
        val cards = cardHolderData?.deviceCardInfo?.cards
        // number of cards that are currently not available
        val count = cards?.count { !it.isAvailable }
        // The value -1 means no card list was loaded. For example, 5 cards with 2 unavailable send
        // 5 and 2, while missing data sends -1 and -1.
        params.putParam("tsm_cardNum", cards?.size ?: -1)
        params.putParam("tsm_problemCardNum", count ?: -1)
        OneTrackHelper.track("tsm_dalmeDorFragment", params)
        super.onDestroy()
    }
}
