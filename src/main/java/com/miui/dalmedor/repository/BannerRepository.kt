/*
 * Wraps one banner request for the given key and card in a cold Flow that emits the request's
 * result once per collection.
 */
package com.miui.dalmedor.repository

import com.miui.dalmedor.entity.CardInfo
import com.miui.dalmedor.util.AppEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RequestManager
import tsm.request.BannerRequest

class BannerRepository {
    suspend fun bannerFlow(
        cardInfo: CardInfo?, bannerKey: String
    ): Flow<BannerRequest.BannerResponse> {
        // The request is sent only when the flow is collected, and again on every new collection.
        return flow {
            val context = AppEnvironment.getContext()
            // With no context the flow completes without emitting anything.
            if (context != null) {
                val response = RequestManager.getInstance(context).execute(
                    BannerRequest(
                        context, bannerKey, cardInfo, null
                    )
                ).result
                emit(response)
            }
        }
    }
}
