/*
 * Pairs data and sw strings with an index that defaults to 0.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep

@Keep
data class TsmAPDUResponseItem (
    val data: String,
    val sw: String,
    val index: Int = 0
)
