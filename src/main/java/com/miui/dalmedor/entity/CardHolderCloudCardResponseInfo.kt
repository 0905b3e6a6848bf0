/*
 * Response type extending BaseResponse, with the cloud card list in data.
 */
package com.miui.dalmedor.entity

import response.BaseResponse

data class CardHolderCloudCardResponseInfo(
    val data: CardHolderCloudCardListData?
) : BaseResponse()
