/*
 * Cloud cards, plus an optional count that title rows show instead of the list size.
 */
package com.miui.dalmedor.entity

data class CardHolderCloudCardListData(
    val cards: List<CardHolderCloudCardInfo>?,
    val size: Int?
)
