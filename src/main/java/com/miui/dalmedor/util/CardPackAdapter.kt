/*
 * Counts the sections and items of a card holder into a Bundle. When that Bundle comes back
 * through accept, it preloads that many inflated item views into a ViewCache tied to the
 * RecyclerView. The get methods then take views for each item layout from that cache.
 */
package com.miui.dalmedor.util

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.miui.dalmedor.R
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.ui.BundleCallback

class CardPackAdapter(context: Context, private val recyclerView: RecyclerView): BundleCallback {
    private val viewPool: ViewCache = ViewCache(context)

    companion object {
        // A null cardHolderDataVO, or null lists inside it, gives 0 for all three counts.
        fun toBundle(cardHolderDataVO: CardHolderDataVO?): Bundle {
            val result = Bundle()
            val datas: List<List<*>?> = arrayOf(
                cardHolderDataVO?.deviceCardInfo?.cards,
                cardHolderDataVO?.cloudCardInfo?.cards,
                cardHolderDataVO?.fixedData
            ).asList()

            // header count
            var headerCount = 0
            // One title for each non-empty list among device cards, cloud cards and fixed data, so
            // the result ranges from 0 to 3.
            datas.map { if (CollectionUtils.isListEmpty(it)) { 0 } else { 1 } }
                .forEach { headerCount += it }

            // card count
            var cardCount = 0
            // take(2) limits the sum to device and cloud cards; for example, 2 device cards, no
            // cloud cards and 3 fixed entries give 2 cards, 2 titles and 3 fixed items.
            datas.map { if (CollectionUtils.isListEmpty(it)) { 0 } else { it!!.size } }
                .take(2)
                .forEach { cardCount += it }

            // fixed data count
            val fixedDataCount = cardHolderDataVO?.fixedData?.size ?: 0

            result.putInt("key_title_count", headerCount)
            result.putInt("key_card_count", cardCount)
            result.putInt("key_fixed_data_count", fixedDataCount)

            return result
        }
    }

    fun getTitleView(): View {
        return viewPool.getView(R.layout.item_card_pack_title, recyclerView)
    }

    fun getCardView(): View {
        return viewPool.getView(R.layout.item_card_pack_card, recyclerView)
    }

    fun getBannerView(): View {
        return viewPool.getView(R.layout.item_card_pack_banner, recyclerView)
    }

    fun getHeaderBannerView(): View {
        return viewPool.getView(R.layout.item_card_pack_header_banner, recyclerView)
    }

    fun getFixedDataView(): View {
        return viewPool.getView(R.layout.item_card_pack_fixed_data, recyclerView)
    }

    private fun prepareViews(titleCount: Int, cardCount: Int, fixedDataCount: Int) {
        if (titleCount > 0) {
            viewPool.preloadView(R.layout.item_card_pack_title, recyclerView, titleCount)
        }
        if (cardCount > 0) {
            viewPool.preloadView(R.layout.item_card_pack_card, recyclerView, cardCount)
        }
        // The banner and header banner are always preloaded once, even when every count is zero.
        viewPool.preloadView(R.layout.item_card_pack_banner, recyclerView, 1)
        viewPool.preloadView(R.layout.item_card_pack_header_banner, recyclerView, 1)
        if (fixedDataCount > 0) {
            viewPool.preloadView(R.layout.item_card_pack_fixed_data, recyclerView, fixedDataCount)
        }
    }

    override fun accept(param: Bundle?) {
        if (param == null) {
            return
        }
        val keys = param.keySet()
        // Values are used in keySet iteration order as the title, card and fixed counts; a Bundle
        // with fewer than three keys makes the index access throw.
        val counts: List<Int> = keys.map { param.getInt(it) }
        prepareViews(counts[0], counts[1], counts[2])
    }
}
