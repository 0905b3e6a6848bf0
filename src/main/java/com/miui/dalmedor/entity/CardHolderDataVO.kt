/*
 * Gathers device cards, cloud cards, fixed entries and banners, then flattens them into one
 * mixed-type adapter list with a title row before each non-empty group.
 */
package com.miui.dalmedor.entity

import androidx.annotation.StringRes
import com.miui.dalmedor.R

data class CardHolderDataVO(
    val deviceCardInfo: CardHolderDeviceCardListData?,
    val cloudCardInfo: CardHolderCloudCardListData?,
    val fixedData: List<CardHolderIssueEntranceInfo>?,
    val bannerInfo: CardHolderBannerInfo?,
    val headerBanner: CardHolderHeaderBannerInfo?
) {
    /**
     * Adds card and fixed-entry counts, plus one for any non-null bannerInfo, even one with no
     * banners; header and title rows are left out. For example, 2 device cards, 3 cloud cards, 1
     * fixed entry and a banner give 7.
     */
    fun size(): Int {
        return (deviceCardInfo?.cards?.size ?: 0) +
                (cloudCardInfo?.cards?.size ?: 0) +
                (fixedData?.size ?: 0) +
                if (bannerInfo != null) 1 else 0
    }

    /**
     * Rows come in this order: header banner, device cards, banner, cloud cards, fixed entries.
     */
    fun toListForAdapter(): ArrayList<Any> {
        val adapterList = ArrayList<Any>()

        headerBanner?.let {
            if ((it.banners?.size ?: 0) > 0) {
                adapterList.add(it)
            }
        }

        deviceCardInfo?.let {
            addList(adapterList, it.cards, it.size, R.string.card_holder_local_card_title, 1)
        }

        bannerInfo?.let {
            if ((it.banners?.size ?: 0) > 0) {
                adapterList.add(it)
            }
        }

        cloudCardInfo?.let {
            addList(adapterList, it.cards, it.size, R.string.card_holder_cloud_card_title, 2)
        }

        addList(adapterList, fixedData, null, R.string.card_holder_fixed_data_title, -1)

        return adapterList
    }

    // Adds a title row followed by the items, only when the category has items
    private fun addList(adapterList: ArrayList<Any>, categoryList: List<Any>?, total: Int?, @StringRes title: Int, type: Int) {
        val size = categoryList?.size ?: 0
        if (size > 0) {
            adapterList.add(CardHolderTitleInfo(title, total ?: size, type))
            // The !! holds because size > 0 implies categoryList is non-null.
            adapterList.addAll(categoryList!!)
        }
    }
}
