/*
 * Kept data holder for a device's identifier, description, version strings and replaceable schema
 * list.
 */
package com.lanmeno.ai.foundation.perception.sdk.specdata

import androidx.annotation.Keep

@Keep
data class Device(
    val device: String,
    val description: String,
    val versioncode: String,
    val version: String,

    var schemas: List<Schema> = emptyList()
)
