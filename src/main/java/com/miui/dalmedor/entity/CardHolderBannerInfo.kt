/*
 * Wraps nullable banner items, which appear as one adapter row when non-empty.
 */
package com.miui.dalmedor.entity

import tsm.request.BannerRequest

data class CardHolderBannerInfo(
    val banners: List<BannerRequest.BannerItem>?
)
