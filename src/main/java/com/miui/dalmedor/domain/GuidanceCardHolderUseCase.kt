/*
 * Builds the card holder screen data as a flow of CardHolderDataVO values from cloud cards,
 * no-card page resources and, after the first call, device cards. loadCardHolderData chooses its
 * strategy from the firstLoad flag and clears that flag on the first call, so only the first flow
 * differs. Every value built is passed to the optional preLoader as a bundle before it is emitted.
 * The upstream work runs on the dispatcher given to the superclass.
 */
package com.miui.dalmedor.domain

import com.miui.dalmedor.entity.CardHolderCloudCardResponseInfo
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.entity.CardHolderDeviceCardResponseInfo
import com.miui.dalmedor.entity.CardHolderHeaderBannerInfo
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo
import com.miui.dalmedor.repository.CloudCardRepository
import com.miui.dalmedor.repository.DeviceCardRepository
import com.miui.dalmedor.repository.NoCardRepository
import com.miui.dalmedor.ui.BundleCallback
import com.miui.dalmedor.util.CardPackAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.zip
import tsm.request.SwipeCardBannerRequest.SwipeCardBannerResponse

class GuidanceCardHolderUseCase(dispatcher: CoroutineDispatcher) : CardHolderUseCase(dispatcher) {
    private val deviceCardRepository by lazy { DeviceCardRepository() }

    private val cloudCardRepository by lazy { CloudCardRepository() }

    private val pageResourceRepository by lazy { NoCardRepository() }

    // The first load skips the device cards and only combines cloud cards with page resources.
    private var firstLoad = true

    override suspend fun loadCardHolderData(preLoader: BundleCallback?): kotlinx.coroutines.flow.Flow<CardHolderDataVO> {
        return if (firstLoad) {
            // The flag is cleared when the flow is built, not when it is collected, so a second
            // call takes the combine branch even if the first flow was never collected.
            firstLoad = false
            // zip pairs the nth cloud emission with the nth resource emission and ends when either
            // flow ends, while the device data slot stays null.
            cloudCardRepository.cloudCards(false).zip(pageResourceRepository.noCardFlow()) { cloudResponse: CardHolderCloudCardResponseInfo, headerResponse: SwipeCardBannerResponse ->
                cloudResponse.ensureSuccess()
                CardHolderDataVO(
                    null,
                    cloudResponse.data,
                    getEntranceInfos(),
                    null,
                    CardHolderHeaderBannerInfo(headerResponse.getNoCardPacketList())
                ).also {
                    preLoader?.accept(CardPackAdapter.toBundle(it))
                }
            }.flowOn(dispatcher)
        } else {
            // combine emits only after all three flows have emitted once, then emits again with
            // the latest values whenever any of them emits.
            combine(
                deviceCardRepository.deviceCards(false),
                cloudCardRepository.cloudCards(false),
                pageResourceRepository.noCardFlow(),
            ) { deviceResponse: CardHolderDeviceCardResponseInfo,
                cloudResponse: CardHolderCloudCardResponseInfo,
                headerResponse: SwipeCardBannerResponse,
                ->
                deviceResponse.ensureSuccess()
                cloudResponse.ensureSuccess()
                CardHolderDataVO(
                    deviceResponse.data,
                    cloudResponse.data,
                    getEntranceInfos(),
                    null,
                    CardHolderHeaderBannerInfo(headerResponse.getNoCardPacketList())
                ).also {
                    preLoader?.accept(CardPackAdapter.toBundle(it))
                }
            }.flowOn(dispatcher)
        }
    }

    /**
     * Looks up the no-card page entry in resourcesByPage and casts it to a resource list.
     */
    private fun SwipeCardBannerResponse.getNoCardPacketList(): List<SwipeCardPageResourcesInfo> =
        this.resourcesByPage["CARDPACKET_NO_CARD"] as List<SwipeCardPageResourcesInfo>

    companion object
}
