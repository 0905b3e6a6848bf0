/*
 * Merges the latest device cards, cloud cards and a banner lookup into one card-holder view
 * object, and emits again whenever any of the three sources emits. Nothing is emitted until all
 * three sources have produced a value. The upstream work runs on the dispatcher handed to the base
 * class.
 */
package com.miui.dalmedor.domain

import com.miui.dalmedor.entity.CardHolderBannerInfo
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.repository.BannerRepository
import com.miui.dalmedor.repository.CloudCardRepository
import com.miui.dalmedor.repository.DeviceCardRepository
import com.miui.dalmedor.ui.BundleCallback
import com.miui.dalmedor.util.CardPackAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn

class CardHolderDataUseCase(dispatcher: CoroutineDispatcher) : CardHolderUseCase(dispatcher) {

    companion object {
        const val BANNER_CODE_HAS_CARD = "CARDPACKET_HAS_CARD_KEY"
    }

    /**
     * Each repository is built on first use, so one instance of each serves every call on this use
     * case.
     */
    private val deviceRepository: DeviceCardRepository by lazy { DeviceCardRepository() }
    private val cardRepository: CloudCardRepository by lazy { CloudCardRepository() }
    private val accountRepository: BannerRepository by lazy { BannerRepository() }


    private val repository get() = accountRepository

    private val cardRepo get() = cardRepository

    private val deviceRepo get() = deviceRepository

    override suspend fun loadCardHolderData(preLoader: BundleCallback?): Flow<CardHolderDataVO> {
        return combine(
            deviceRepo.deviceCards(queryAll = false),
            cardRepo.cloudCards(false),
            repository.bannerFlow(cardInfo = null, bannerKey = BANNER_CODE_HAS_CARD)
        ) { deviceCards, cards, banner ->
            deviceCards.ensureSuccess()
            cards.ensureSuccess()
            // Only the device and cloud results are checked with ensureSuccess; the banner result
            // is used as it is. The pre-loader receives the bundle before the object is emitted.
            CardHolderDataVO(
                deviceCards.data,
                cards.data,
                getEntranceInfos(),
                CardHolderBannerInfo(banner.data),
                null
            ).apply { preLoader?.accept(CardPackAdapter.toBundle(this)) }
        }.flowOn(dispatcher)
    }
}
