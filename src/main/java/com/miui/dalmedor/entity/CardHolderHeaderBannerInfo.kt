/*
 * Wraps a nullable list of SwipeCardPageResourcesInfo entries used as header banners.
 */
package com.miui.dalmedor.entity

data class CardHolderHeaderBannerInfo(
    val banners: List<SwipeCardPageResourcesInfo>?,
)
