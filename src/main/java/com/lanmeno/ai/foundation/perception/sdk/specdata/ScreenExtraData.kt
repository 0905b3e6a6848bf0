/*
 * Immutable string key and value pair, retained by the Keep annotation.
 */
package com.lanmeno.ai.foundation.perception.sdk.specdata

import androidx.annotation.Keep

@Keep
data class ScreenExtraData(
    val key: String,
    val value: String,
)
