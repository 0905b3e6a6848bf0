/*
 * Groups a list of TsmAPDUCommandItem entries under one sessionId.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep

@Keep
data class TsmAPDUCommandList (
    val sessionId: String,
    val cmdApdus: List<TsmAPDUCommandItem>
)
