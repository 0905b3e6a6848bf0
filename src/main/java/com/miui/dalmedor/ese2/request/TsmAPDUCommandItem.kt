/*
 * An apdu string paired with expectSw; index defaults to 0 when omitted.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep

@Keep
data class TsmAPDUCommandItem (
    val apdu: String,
    val expectSw: String,
    val index: Int = 0
)
