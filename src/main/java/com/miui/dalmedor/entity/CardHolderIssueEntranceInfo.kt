/*
 * Describes one card issue entrance by drawable and string resource IDs plus an integer type. The
 * companion defines five type codes, 1 through 5, one for each entrance kind.
 */
package com.miui.dalmedor.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class CardHolderIssueEntranceInfo(
    @DrawableRes val iconResId: Int,
    @StringRes val titleResId: Int,
    @StringRes val descResId: Int,
    val type: Int,
) {
    companion object {
        const val TYPE_TRANSIT_CARD_ISSUE = 1
        const val TYPE_MIFARE_CARD_ISSUE = 2
        const val TYPE_MI_PAY_ISSUE = 3
        const val TYPE_CAR_KEY_ISSUE = 4
        const val TYPE_ID_CARD_ADD = 5
    }
}
