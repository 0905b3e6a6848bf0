/*
 * Guidance page for when the holder data has no device cards. If data with at least one card
 * arrives, it replaces itself with CardPackageFragment in the host activity; otherwise it renders
 * the data. Unlike CardPackageFragment, it sends the destroy tracking event every time.
 */
package com.miui.dalmedor.ui

import androidx.fragment.app.viewModels
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.viewmodel.CardActionViewModel
import com.miui.tsmclient.ui.MainActivity
import tracking.OneTrackHelper

class CardPackageGuidanceFragment : CardHolderBaseFragment() {

    private val cardViewModel: CardActionViewModel by viewModels()
    private val pageName: String = "cardPackageGuidance"

    override fun getViewModel(): CardActionViewModel {
        return cardViewModel
    }

    override fun getPageName(): String {
        return pageName
    }

    override fun showCardHolderData(cardHolderData: CardHolderDataVO) {
        if (isDataNotEmpty(cardHolderData)) {
            // Same host-type dispatch as CardPackageFragment, but the switch happens on non-empty
            // data.
            if (mActivity is CardHolderEntranceActivity) {
                (mActivity as CardHolderEntranceActivity).showFragment(CardPackageFragment())
            } else if (mActivity is MainActivity) {
                (mActivity as MainActivity).showFragment(CardPackageFragment())
            }
        } else {
            // Only the settings item is made visible here, never the add item.
            setActionBarSettingsVisible(true)
            super.showCardHolderData(cardHolderData)
        }
    }

    override fun isDataNotEmpty(cardPackList: CardHolderDataVO?): Boolean {
        return cardPackList?.deviceCardInfo?.size?.let { it > 0 } ?: false
    }

    override fun onDestroy() {
        val params = OneTrackHelper.EventParams()
            .putParam("tsm_screenName", getScreenName())
        params.putParam("tsm_sourceChannel", arguments?.getString("extra_source_channel") ?: "miwallet")
        params.putParam("tsm_pkgName", arguments?.getString("callerPackageName") ?: "com.miui.dalmedor")

        // The banners come from headerBanner and their traceId values rather than bannerInfo and
        // bannerId, yet they go under the same tsm_bannerId key, joined with commas.
        cardHolderData?.headerBanner?.banners?.let { banners ->
            StringBuilder().apply {
                for (banner in banners) {
                    if (isNotEmpty()) {
                        append(",")
                    }
                    append(banner.traceId)
                }
                params.putParam("tsm_bannerId", toString())
            }
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", params)
        super.onDestroy()
    }

    override fun onPrepareUi() {
        super.onPrepareUi()
        // The adapter is refreshed after the base class has prepared the UI.
        cardAdapter.refresh()
    }
}
