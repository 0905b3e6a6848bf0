/*
 * Cloud card page that gives its view model and page name to CardHolderBaseFragment and, on
 * destroy, reports how many cloud cards were loaded.
 */
package com.miui.dalmedor.ui

import androidx.fragment.app.viewModels
import com.miui.dalmedor.viewmodel.CloudCardViewModel
import tracking.OneTrackHelper

class MyCloudCardFragment : CardHolderBaseFragment() {
    private val cardViewModel: CloudCardViewModel by viewModels()
    private val pageName: String = "myCloudCard"

    override fun getViewModel(): CloudCardViewModel {
        return cardViewModel
    }

    override fun getPageName(): String {
        return pageName
    }

    override fun onDestroy() {
        val params = OneTrackHelper.EventParams()
            .putParam("tsm_screenName", getScreenName())

        // The value -1 stands for missing data, cloudCardInfo or cards, which keeps it apart from
        // a loaded list with 0 cards.
        val count = cardHolderData?.cloudCardInfo?.cards?.size ?: -1
        params.putParam("tsm_cardNum", count)
        OneTrackHelper.track("tsm_dalmeDorFragment", params)
        super.onDestroy()
    }
}
