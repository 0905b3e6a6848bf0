/*
 * Exposes the cloud card list request as a cold Flow that sends the request and emits its result
 * once per collection.
 */
package com.miui.dalmedor.repository

import com.miui.dalmedor.entity.CardHolderCloudCardResponseInfo
import com.miui.dalmedor.util.AppEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RequestManager
import request.CloudCardRequest

class CloudCardRepository {
    fun cloudCards(queryAll: Boolean): Flow<CardHolderCloudCardResponseInfo> {
        return flow {
            val context = AppEnvironment.getContext()
            // A null context yields an empty flow rather than an error.
            if (context != null) {
                val response = RequestManager.getInstance(context).execute(CloudCardRequest(queryAll)).result;
                emit(response)
            }
        }
    }
}
