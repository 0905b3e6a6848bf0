/*
 * Pairs a @StringRes title id with a total, a type code and rightText, which defaults to null.
 */
package com.miui.dalmedor.entity

import androidx.annotation.StringRes

data class CardHolderTitleInfo(
    @StringRes val titleRes: Int,
    val total: Int,
    val type: Int,
    val rightText: String? = null
) {
    /**
     * Values for the type field.
     */
    companion object {
        const val TYPE_OTHER = -1
        const val TYPE_DEVICE = 1
        const val TYPE_CLOUD = 2
    }
}
