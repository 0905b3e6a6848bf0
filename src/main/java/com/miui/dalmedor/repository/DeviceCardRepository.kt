/*
 * Fetches the device card list and fills each card's cardInfo before emitting the response. Most
 * cards get their info from CardInfoManager by aid. Bus cards not in "NORMAL" status first try the
 * model's uncompleted card list, and only fall back to CardInfoManager when no entry there
 * matches.
 */
package com.miui.dalmedor.repository

import com.miui.dalmedor.entity.CardHolderDeviceCardResponseInfo
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.model.CardListModel
import com.miui.dalmedor.util.AppEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RequestManager
import request.DeviceCardRequest

class DeviceCardRepository {
    private val deviceCardsModel by lazy { CardListModel.create(AppEnvironment.getContext()) }
    /**
     * The uncompleted list is built once per repository instance, on first use, and that snapshot
     * is reused by every later collection.
     */
    private val mergedUncompletedBusinessTransitCardList by lazy { deviceCardsModel.getUncompletedCards(true) }

    fun deviceCards(queryAll: Boolean): Flow<CardHolderDeviceCardResponseInfo> {
        return flow {
            val context = AppEnvironment.getContext()
            if (context != null) {
                val response = RequestManager.getInstance(context).execute(DeviceCardRequest(queryAll)).result;
                // If data or cards is null, no card is updated but the response is still emitted.
                response.data?.cards?.let {
                    // For example, a "BUS_CARD" whose status is not "NORMAL" and whose aid matches
                    // an uncompleted entry takes that entry as its info. A "NORMAL" bus card goes
                    // straight to CardInfoManager.
                    for (card in it) {
                        // Bus cards that are not in normal state are taken from the uncompleted card list
                        card.cardInfo = if (card.cardType == "BUS_CARD" && card.cardStatus != "NORMAL") {
                            // If no uncompleted card has this aid, the card info is looked up by aid.
                            mergedUncompletedBusinessTransitCardList.firstOrNull { item ->
                                item.aid == card.aid
                            } ?: CardInfoManager.getInstance(AppEnvironment.getContext()).getCardInfo(card.aid)
                        } else {
                            CardInfoManager.getInstance(AppEnvironment.getContext()).getCardInfo(card.aid)
                        }
                    }
                }
                // The emitted response carries the cards with their cardInfo already set in place.
                emit(response)
            }
        }
    }
}
