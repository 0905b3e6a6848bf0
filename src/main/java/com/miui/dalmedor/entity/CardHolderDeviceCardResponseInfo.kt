/*
 * Extends BaseResponse with a nullable payload holding the device card list.
 */
package com.miui.dalmedor.entity

import response.BaseResponse

data class CardHolderDeviceCardResponseInfo(
    val data: CardHolderDeviceCardListData?,
) : BaseResponse()
