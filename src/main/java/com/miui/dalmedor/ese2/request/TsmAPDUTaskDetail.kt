/*
 * Extends BaseResponse with a data field holding one TsmAPDUCommandList.
 */
package com.miui.dalmedor.ese2.request

import androidx.annotation.Keep
import response.BaseResponse

@Keep
data class TsmAPDUTaskDetail (
    val data: TsmAPDUCommandList
) : BaseResponse()
