/*
 * Maps a whole package to one page ID and description.
 */
package com.lanmeno.ai.foundation.perception.sdk.page

import androidx.annotation.Keep

@Keep
internal data class PackageRule(
    val pkgName: String,
    val pageID: String,
    val pageDescription: String
)
