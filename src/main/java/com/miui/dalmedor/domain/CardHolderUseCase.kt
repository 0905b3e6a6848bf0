/*
 * Base for use cases that load card-holder data as a flow and supply a fixed list of card-issue
 * entrances. Subclasses implement the loading, can use the protected dispatcher for it, and can
 * call ensureSuccess to turn a failed response into an ErrorCodeException.
 */
package com.miui.dalmedor.domain

import com.miui.dalmedor.R
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.entity.CardHolderIssueEntranceInfo
import com.miui.dalmedor.ui.BundleCallback
import response.BaseResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import tsm.error.ErrorCodeException

abstract class CardHolderUseCase(protected val dispatcher: CoroutineDispatcher) {
    /**
     * Suspends to build the flow; the optional preLoader is only passed through, and each
     * implementation decides how to use it.
     */
    abstract suspend fun loadCardHolderData(preLoader: BundleCallback?): Flow<CardHolderDataVO>

    /**
     * Builds a new list of five entrances on every call, numbered 1 to 5 in insertion order; the
     * car key and ID card entries reuse the transit icon.
     */
    fun getEntranceInfos(): List<CardHolderIssueEntranceInfo> {
        val items = ArrayList<CardHolderIssueEntranceInfo>()
        items.add(
            CardHolderIssueEntranceInfo(
                R.drawable.icon_transit,
                R.string.card_holder_trans_card_title,
                R.string.card_holder_trans_card_desc,
                1,
            ),
        )
        items.add(
            CardHolderIssueEntranceInfo(
                R.drawable.icon_mifare,
                R.string.card_holder_mifare_card_title,
                R.string.card_holder_mifare_card_desc,
                2,
            ),
        )
        items.add(
            CardHolderIssueEntranceInfo(
                R.drawable.icon_mipay,
                R.string.card_holder_mipay_card_title,
                R.string.card_holder_mipay_card_desc,
                3,
            ),
        )
        items.add(
            CardHolderIssueEntranceInfo(
                R.drawable.icon_transit,
                R.string.card_holder_car_key_title,
                R.string.card_holder_car_key_desc,
                4,
            ),
        )
        items.add(
            CardHolderIssueEntranceInfo(
                R.drawable.icon_transit,
                R.string.card_holder_id_card_title,
                R.string.card_holder_id_card_desc,
                5,
            ),
        )
        return items
    }

    /**
     * Extension for subclasses: returns normally on success and otherwise throws with the
     * response's error code and description.
     */
    protected fun BaseResponse.ensureSuccess() {
        if (!isSuccess) {
            throw ErrorCodeException(errorCode, errorDesc)
        }
    }
}
