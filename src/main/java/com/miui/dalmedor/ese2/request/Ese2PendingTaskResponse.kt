/*
 * Extends BaseResponse with a data field holding a list of TaskInfo.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep
import response.BaseResponse

@Keep
class Ese2PendingTaskResponse (
    val data: List<TaskInfo>
) : BaseResponse()
