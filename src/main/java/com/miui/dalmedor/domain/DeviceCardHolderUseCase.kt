/*
 * Turns the full device-card query into a stream of card-holder view objects that carry only
 * device data and leave the other four slots null. A hand-written Flow and FlowCollector pair does
 * the mapping: collecting DeviceCardFlow collects the repository flow through
 * DeviceCardMapCollector. That collector forwards each successful result and throws on a failed
 * one. The pipeline runs upstream on the dispatcher from the base class.
 */
package com.miui.dalmedor.domain

import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.entity.CardHolderDeviceCardResponseInfo
import com.miui.dalmedor.repository.DeviceCardRepository
import com.miui.dalmedor.ui.BundleCallback
import com.miui.dalmedor.util.CardPackAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOn
import tsm.error.ErrorCodeException

class DeviceCardHolderUseCase(dispatcher: CoroutineDispatcher) : CardHolderUseCase(dispatcher) {

    private val deviceRepository: DeviceCardRepository by lazy { DeviceCardRepository() }

    private val repository get() = deviceRepository

    override suspend fun loadCardHolderData(preLoader: BundleCallback?): Flow<CardHolderDataVO> {
        // This asks with queryAll = true, while the combined use case passes false for the same
        // query.
        return repository.deviceCards(queryAll = true).deviceCard(preLoader)
    }

    private fun Flow<CardHolderDeviceCardResponseInfo>.deviceCard(
        preLoader: BundleCallback?
    ): Flow<CardHolderDataVO> {
        return DeviceCardFlow(this, this@DeviceCardHolderUseCase, preLoader).flowOn(dispatcher)
    }

    class DeviceCardFlow(
        private val flow: Flow<CardHolderDeviceCardResponseInfo>,
        private val useCase: DeviceCardHolderUseCase,
        private val preLoader: BundleCallback?
    ) : Flow<CardHolderDataVO> {
        override suspend fun collect(collector: FlowCollector<CardHolderDataVO>) {
            flow.collect(
                DeviceCardMapCollector(
                    collector,
                    useCase,
                    preLoader
                )
            )
        }

        class DeviceCardMapCollector(
            private val collector: FlowCollector<CardHolderDataVO>,
            private val useCase: DeviceCardHolderUseCase,
            private val preLoader: BundleCallback?
        ) : FlowCollector<CardHolderDeviceCardResponseInfo> {
            /**
             * A failed response throws ErrorCodeException with its code and description, which
             * also ends collection for the downstream collector.
             */
            override suspend fun emit(value: CardHolderDeviceCardResponseInfo) {
                if (value.isSuccess) {
                    CardHolderDataVO(
                        value.data,
                        null,
                        null,
                        null,
                        null
                    ).run {
                        // The pre-loader sees the bundle before the object is passed downstream,
                        // so it is called once for each successful emission.
                        preLoader?.let {
                            it.accept(CardPackAdapter.toBundle(this@run))
                        }
                        collector.emit(this)
                    }
                } else {
                    throw ErrorCodeException(value.errorCode, value.errorDesc)
                }
            }
        }
    }

}
