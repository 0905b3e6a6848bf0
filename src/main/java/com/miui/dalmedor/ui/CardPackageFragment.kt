/*
 * Shows the card package page when the holder data has at least one device card, and otherwise
 * swaps the host activity over to CardPackageGuidanceFragment, which does the reverse check, so
 * the two fragments hand off to each other based on the data each receives. The view model, page
 * name and emptiness test reach CardHolderBaseFragment through overrides. On destroy it may send a
 * tracking event built from its arguments and the loaded banners.
 */
package com.miui.dalmedor.ui

import androidx.fragment.app.viewModels
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.util.ActionBarUtils
import com.miui.dalmedor.util.ViewUtil
import com.miui.dalmedor.viewmodel.CardRefreshViewModel
import com.miui.tsmclient.ui.MainActivity
import tracking.OneTrackHelper

class CardPackageFragment : CardHolderBaseFragment() {

    private val cardViewModel: CardRefreshViewModel by viewModels()
    private val pageName: String = "cardPackage"

    override fun getViewModel(): CardRefreshViewModel {
        return cardViewModel
    }

    override fun getPageName(): String {
        return pageName
    }

    override fun showCardHolderData(cardHolderData: CardHolderDataVO) {
        // Both action bar items are made visible before the base class renders the data.
        if (isDataNotEmpty(cardHolderData)) {
            setActionBarAddVisible(true)
            setActionBarSettingsVisible(true)
            super.showCardHolderData(cardHolderData)
        } else {
            // Only these two host types are handled; with any other activity, empty data leaves
            // the page as it is.
            if (mActivity is CardHolderEntranceActivity) {
                (mActivity as CardHolderEntranceActivity).showFragment(CardPackageGuidanceFragment())
            } else if (mActivity is MainActivity) {
                (mActivity as MainActivity).showFragment(CardPackageGuidanceFragment())
            }
        }
    }

    override fun isDataNotEmpty(cardPackList: CardHolderDataVO?): Boolean {
        // Null data, a null deviceCardInfo or a null size all count as empty, as does size 0; for
        // example, size 2 gives true.
        return cardPackList?.deviceCardInfo?.size?.let { it > 0 } ?: false
    }

    override fun onDestroy() {
        // The event is sent only when needsRecordView() returns true.
        if (needsRecordView()) {
            val params = OneTrackHelper.EventParams()
                .putParam("tsm_screenName", getScreenName())
            // If an argument is missing, a fixed default is sent in its place.
            params.putParam("tsm_sourceChannel", arguments?.getString("extra_source_channel") ?: "miwallet")
            params.putParam("tsm_pkgName", arguments?.getString("callerPackageName") ?: "com.miui.dalmedor")

            // Banner ids are joined with commas, for example ids 3 and 7 give "3,7". An empty list
            // sends an empty string, and null banners leave the parameter out.
            cardHolderData?.bannerInfo?.banners?.let { banners ->
                StringBuilder().apply {
                    for (banner in banners) {
                        // A comma is added only once something has been appended, so no comma
                        // comes before the first id.
                        if (isNotEmpty()) {
                            append(",")
                        }
                        append(banner.bannerId)
                    }
                    params.putParam("tsm_bannerId", toString())
                }
            }
            OneTrackHelper.track("tsm_dalmeDorFragment", params)
        }
        // Tracking runs before super.onDestroy().
        super.onDestroy()
    }

    override fun onPrepareUi() {
        super.onPrepareUi()
        // Whether the home-as-up button is shown follows the layout check for the activity.
        val standardLayout = ViewUtil.needsStandardLayout(mActivity)
        ActionBarUtils.setDisplayHomeAsUp(mActivity, standardLayout)
    }
}
