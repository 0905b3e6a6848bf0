/*
 * Holds a nullable card list plus a size field set independently of it.
 */
package com.miui.dalmedor.entity

data class CardHolderDeviceCardListData(
    val cards: List<CardHolderDeviceCardInfo>?,
    val size: Int?,
)
