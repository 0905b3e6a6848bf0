/*
 * Pairs a taskId with a taskCode, both non-null strings.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep

@Keep
data class TaskInfo (
    val taskId: String,
    val taskCode: String,
)
