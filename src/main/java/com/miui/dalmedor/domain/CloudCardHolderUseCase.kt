/*
 * Loads cloud card data as a flow of card-holder view objects. The repository's response flow is
 * wrapped by LoadFlow, whose collector checks each response, puts its data into a view object,
 * passes a bundle built from it to the optional preLoader, and then emits it downstream. flowOn
 * runs this upstream work on the use case's dispatcher.
 */
package com.miui.dalmedor.domain

import com.miui.dalmedor.entity.CardHolderCloudCardResponseInfo
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.repository.CloudCardRepository
import com.miui.dalmedor.ui.BundleCallback
import com.miui.dalmedor.util.CardPackAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOn
import tsm.error.ErrorCodeException

class CloudCardHolderUseCase(dispatcher: CoroutineDispatcher) : CardHolderUseCase(dispatcher) {
    /**
     * Created on first use, so constructing the use case builds no repository.
     */
    private val repository by lazy { CloudCardRepository() }

    override suspend fun loadCardHolderData(preLoader: BundleCallback?): Flow<CardHolderDataVO> {
        val upstream = repository.cloudCards(true)
        // flowOn moves collection of LoadFlow and the repository flow onto the dispatcher; the
        // downstream collector keeps its own context.
        return LoadFlow(upstream, this, preLoader).flowOn(dispatcher)
    }

    class LoadFlow(
        private val upstream: Flow<CardHolderCloudCardResponseInfo>,
        private val useCase: CloudCardHolderUseCase,
        private val preLoader: BundleCallback?,
    ) : Flow<CardHolderDataVO> {
        override suspend fun collect(collector: FlowCollector<CardHolderDataVO>) {
            upstream.collect(LoadCollector(collector, useCase, preLoader))
        }

        class LoadCollector(
            private val collector: FlowCollector<CardHolderDataVO>,
            private val useCase: CloudCardHolderUseCase,
            private val preLoader: BundleCallback?,
        ) : FlowCollector<CardHolderCloudCardResponseInfo> {
            override suspend fun emit(value: CardHolderCloudCardResponseInfo) {
                // A failed response throws, ending collection and reaching whoever collects the
                // returned flow.
                if (!value.isSuccess) {
                    throw ErrorCodeException(value.errorCode, value.errorDesc)
                }
                val vo =
                    CardHolderDataVO(
                        null,
                        value.data,
                        null,
                        null,
                        null,
                    )
                // The preLoader receives each result before downstream emit.
                preLoader?.accept(CardPackAdapter.toBundle(vo))
                collector.emit(vo)
            }
        }
    }
}
