/*
 * Sends a swipe-card banner request for the no-card case and emits its result through a cold Flow,
 * once per collection.
 */
package com.miui.dalmedor.repository

import com.miui.dalmedor.util.AppEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RequestManager
import tsm.request.SwipeCardBannerRequest

class NoCardRepository {
    suspend fun noCardFlow(): Flow<SwipeCardBannerRequest.SwipeCardBannerResponse> {
        return flow {
            val context = AppEnvironment.getContext()
            // Without a context nothing is requested and the flow ends empty.
            if (context != null) {
                // The banner key is a fixed JSON payload naming CARDPACKET_NO_CARD, so every
                // collection asks for the same banner slot.
                val response = RequestManager.getInstance(context).execute(
                    SwipeCardBannerRequest(
                        context, "{\"CARDPACKET_NO_CARD\":[{\"key\":\"CARDPACKET_NO_CARD\"}]}", null
                    )
                ).result
                emit(response)
            }
        }
    }
}
