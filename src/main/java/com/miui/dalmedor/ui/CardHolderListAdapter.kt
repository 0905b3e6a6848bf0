/*
 * Shows a card-holder screen as one RecyclerView list of mixed rows: device and cloud cards,
 * section titles, a promotional banner, issue entrances and a header banner. setCardPackList
 * flattens a CardHolderDataVO into dataList. getItemViewType maps each element's class to a view
 * type, and onCreateViewHolder takes a view of that type from itemPreLoader and wraps it in the
 * matching sealed CardHolderViewHolder subclass. Each holder's bind fills its views and reports
 * taps to CardHolderClickListener with a click-type constant. Banner holders store the data they
 * last bound back in the adapter, so onViewAttachedToWindow can bind it again when the row
 * reattaches.
 */
package com.miui.dalmedor.ui

import android.annotation.SuppressLint
import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miui.dalmedor.R
import com.miui.dalmedor.entity.CardHolderBannerInfo
import com.miui.dalmedor.entity.CardHolderCloudCardInfo
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.entity.CardHolderDeviceCardInfo
import com.miui.dalmedor.entity.CardHolderHeaderBannerInfo
import com.miui.dalmedor.entity.CardHolderIssueEntranceInfo
import com.miui.dalmedor.entity.CardHolderTitleInfo
import com.miui.dalmedor.entity.CardInfo
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.entity.PayableCardInfo
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo
import com.miui.dalmedor.ui.door.SwitchCardGuideBannerAdapter
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView
import com.miui.dalmedor.ui.widget.IndicatorBannerView
import com.miui.dalmedor.util.AccessibilityHelper
import com.miui.dalmedor.util.AppEnvironment
import com.miui.dalmedor.util.CardPackAdapter
import com.miui.dalmedor.util.DensityUtils
import com.miui.dalmedor.util.ImageUrlUtil
import com.miui.dalmedor.util.ViewUtil
import com.miui.dalmedor.util.ViewUtils
import tsm.request.BannerRequest.BannerItem

class CardHolderListAdapter(private val fragment: Fragment, private val onClickListener: CardHolderClickListener) :
    RecyclerView.Adapter<CardHolderListAdapter.CardHolderViewHolder>() {
    /**
     * Rows in display order; the elements belong to several unrelated entity classes. It stays
     * uninitialized until setCardPackList runs. getItemCount checks for that, so an empty adapter
     * reports 0 rows instead of throwing.
     */
    private lateinit var dataList: List<Any>
    /**
     * Last data bound by a BannerViewHolder, replayed in onViewAttachedToWindow; null until a
     * banner row has been bound once.
     */
    private var bannerInfo: CardHolderBannerInfo? = null
    /**
     * Last data bound by a HeaderBannerViewHolder, replayed on reattach the same way as
     * bannerInfo; null until the first such bind.
     */
    private var headerBannerInfo: CardHolderHeaderBannerInfo? = null
    /**
     * Created when the first header-banner row is built, then shared by every
     * HeaderBannerViewHolder this adapter makes, so all of them feed and listen on the same
     * instance.
     */
    private val switchCardGuideBannerAdapter by lazy {
        SwitchCardGuideBannerAdapter(fragment.context)
    }

    /**
     * Supplies the row views for each type. Because it is lateinit, onCreateViewHolder throws
     * UninitializedPropertyAccessException if it runs before this is assigned.
     */
    lateinit var itemPreLoader: CardPackAdapter

    override fun onBindViewHolder(holder: CardHolderViewHolder, position: Int) {
        holder.bind(dataList[position])
    }

    /**
     * Any view type outside the four listed falls through to the header banner, which matches the
     * else branch of getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolderViewHolder {
        return when (viewType) {
            ITEM_TYPE_CARD -> {
                CardHolderViewHolder.DeviceCardViewHolder(itemPreLoader.getCardView(), onClickListener)
            }

            ITEM_TYPE_TITLE -> {
                // The more link on titles is enabled only when the host is a CardPackageFragment
                // or a CardPackageGuidanceFragment; other hosts get titles without it.
                val isCardPackage = fragment is CardPackageFragment
                val needShowLink = fragment is CardPackageGuidanceFragment || isCardPackage
                CardHolderViewHolder.TitleViewHolder(itemPreLoader.getTitleView(), onClickListener, needShowLink)
            }

            ITEM_TYPE_BANNER -> {
                CardHolderViewHolder.BannerViewHolder(itemPreLoader.getBannerView(), onClickListener, this)
            }

            ITEM_TYPE_ISSUE_ENTRANCE -> {
                CardHolderViewHolder.IssueEntranceViewHolder(itemPreLoader.getFixedDataView(), onClickListener)
            }

            else -> {
                CardHolderViewHolder.HeaderBannerViewHolder(fragment, itemPreLoader.getHeaderBannerView(), switchCardGuideBannerAdapter, onClickListener, this)
            }
        }
    }

    /**
     * Banner rows are bound again from the cached info every time they attach, not only in
     * onBindViewHolder. If no banner has been bound yet, the cached value is null and nothing
     * happens; other holder types are left untouched.
     */
    override fun onViewAttachedToWindow(holder: CardHolderViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is CardHolderViewHolder.BannerViewHolder) {
            bannerInfo?.let {
                holder.bind(it)
            }
        } else if (holder is CardHolderViewHolder.HeaderBannerViewHolder) {
            headerBannerInfo?.let {
                holder.bind(it)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setCardPackList(cardPackList: CardHolderDataVO) {
        dataList = cardPackList.toListForAdapter()
        notifyDataSetChanged()
    }

    /** Binds the rows again from the list as it is. */
    @SuppressLint("NotifyDataSetChanged")
    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (::dataList.isInitialized) dataList.size else 0
    }

    /**
     * Device and cloud cards share one view type and one holder, which tells them apart in bind.
     * Any class not matched here is treated as the header banner row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataList[position]) {
            is CardHolderDeviceCardInfo, is CardHolderCloudCardInfo -> ITEM_TYPE_CARD
            is CardHolderTitleInfo -> ITEM_TYPE_TITLE
            is CardHolderBannerInfo -> ITEM_TYPE_BANNER
            is CardHolderIssueEntranceInfo -> ITEM_TYPE_ISSUE_ENTRANCE
            else -> ITEM_TYPE_HEADER_BANNER
        }
    }

    /**
     * Each holder receives the untyped row element and checks its class in bind. Data of any other
     * class is ignored, which leaves the view showing whatever it held before.
     */
    sealed class CardHolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(data: Any?)

        /**
         * Picks the right-button label from availability and card type. An available CAR_KEY whose
         * subCardType is "BLE" gets the view label, and other car keys get the swipe label. An
         * unavailable card gets the fix label when isAvailableInSE is set, otherwise the view
         * label. An available card of an unlisted type maps to null and yields an empty string,
         * which DeviceCardViewHolder takes as the signal to hide the button.
         */
        fun CardHolderDeviceCardInfo.getActionButtonText(resources: Resources): String {
            val text: String
            val textResId: Int?
            if (isAvailable) {
                textResId = when (cardType) {
                    "PBOC_CARD", "BANK_CARD" -> R.string.card_holder_btn_pay
                    "ID_CARD" -> R.string.card_holder_btn_view
                    "BUS_CARD", "DOOR_CARD", "EID_CARD" -> R.string.card_holder_btn_swipe
                    "CAR_KEY" ->
                        if ("BLE" == subCardType) {
                            R.string.card_holder_btn_view
                        } else {
                            R.string.card_holder_btn_swipe
                        }
                    else -> null
                }
            } else {
                textResId = if (isAvailableInSE) {
                    R.string.card_holder_btn_fix
                } else {
                    R.string.card_holder_btn_view
                }
            }
            if (textResId != null) {
                text = resources.getString(textResId)
            } else {
                text = ""
            }

            return text
        }

        /**
         * A non-empty subTitle from the data wins. Otherwise only a bus card shows a formatted
         * balance, converted with toInt, and it yields null when balance is null. Every other card
         * type gets an empty string.
         */
        val CardHolderCloudCardInfo.cloudCardSubTitle: String?
            get() {
                val subTitle: String?
                if (!TextUtils.isEmpty(this.subTitle)) {
                    subTitle = this.subTitle
                } else if ("BUS_CARD" == cardType) {
                    val context = AppEnvironment.getContext()
                    subTitle = balance?.let {
                        ViewUtils.formatBalanceText(context, R.string.card_holder_balance, it.toInt())
                    }
                } else {
                    subTitle = ""
                }
                return subTitle
            }

        /**
         * Same precedence as cloudCardSubTitle. A bank card shows its debit or credit label
         * followed by faceNo in parentheses: subCardType DEBIT with faceNo 1234 gives the debit
         * label plus " (1234)", and any other subCardType counts as credit. A bus card reads its
         * balance from CardInfoManager by aid and is null when that card or its balance is
         * missing. An ID card joins faceNo and ownerName with a space.
         */
        val CardHolderDeviceCardInfo.deviceCardSubTitle: String?
            get() {
                val subTitle: String?
                if (!TextUtils.isEmpty(this.subTitle)) {
                    subTitle = this.subTitle
                } else {
                    subTitle = when (cardType) {
                        "BANK_CARD" -> {
                            "${AppEnvironment.getContext().resources.getString(if ("DEBIT" == subCardType) {
                                R.string.bank_card_type_debit
                            } else {
                                R.string.bank_card_type_credit
                            })} (${faceNo})"
                        }
                        "BUS_CARD" -> {
                            val context = AppEnvironment.getContext()
                            CardInfoManager.getInstance(context).getCardInfo(aid)?.mCardBalance?.let {
                                ViewUtils.formatBalanceText(context, R.string.card_holder_balance, it)
                            }
                        }
                        "ID_CARD" -> {
                            "${faceNo} ${ownerName}"
                        }
                        else -> {
                            ""
                        }
                    }
                }
                return subTitle
            }

        /**
         * Serves both device and cloud cards. Views are recycled between rows, so each bind branch
         * sets the visibility of every child it uses instead of relying on layout defaults.
         */
        class DeviceCardViewHolder(itemView: View, private val onClickListener: CardHolderClickListener) :
            CardHolderViewHolder(itemView) {
            private val iconView: ImageView
            private val cardNameView: TextView
            private val descView: TextView
            private val abnormalView: TextView
            private val rightButton: TextView
            private val rechargeButton: TextView

            override fun bind(data: Any?) {
                if (data is CardHolderDeviceCardInfo) {
                    // Read once, so the click lambdas below use the availability seen at bind
                    // time.
                    val isAvailable = data.isAvailable
                    Glide.with(iconView).load(ImageUrlUtil.create(
                        data.cardArt)).placeholder(R.drawable.icon_card_default).into(iconView)
                    cardNameView.text = data.title
                    descView.text = data.deviceCardSubTitle
                    rightButton.apply {
                        val actionButtonText = data.getActionButtonText(resources)
                        if (actionButtonText != "") {
                            visibility = View.VISIBLE
                            text = actionButtonText
                        } else {
                            visibility = View.GONE
                        }
                        // The click type follows availability, not the label: an unavailable card
                        // reports CARD_CLICK_TYPE_VIEW_BUTTON even when the button reads fix.
                        setOnClickListener { view: View? -> onClickListener.onDeviceCardClick(data, data.cardInfo, if (isAvailable) CARD_CLICK_TYPE_RIGHT_BUTTON else CARD_CLICK_TYPE_VIEW_BUTTON) }
                    }
                    // Makes accessibility services announce this TextView as a Button.
                    AccessibilityHelper.getInstance().setClassNameAccessibility(rightButton, Button::class.java.name)

                    rechargeButton.apply {
                        // Recharge is offered only for an available bus card whose cardInfo is a
                        // PayableCardInfo reporting showBalance. Every other case hides the
                        // button, so a recycled row does not keep a stale one.
                        if ("BUS_CARD" == data.cardType && isAvailable && data.cardInfo is PayableCardInfo) {
                            if (((data.cardInfo as PayableCardInfo).showBalance())) {
                                visibility = View.VISIBLE
                                setOnClickListener { view: View? -> onClickListener.onDeviceCardClick(data, data.cardInfo, CARD_CLICK_TYPE_RECHARGE_BUTTON) }
                            } else {
                                visibility = View.GONE
                            }
                        }else{
                            visibility = View.GONE
                        }
                    }

                    AccessibilityHelper.getInstance().setClassNameAccessibility(rechargeButton, Button::class.java.name)
                    itemView.setOnClickListener { view: View? -> onClickListener.onDeviceCardClick(data, data.cardInfo, CARD_CLICK_TYPE_ITEM_VIEW) }
                    abnormalView.apply {
                        if (isAvailable) {
                            visibility = View.GONE
                        } else {
                            // An unavailable card that is absent from the SE shows the generic
                            // unavailable tag; one still in the SE shows its own abnormalDesc.
                            text = if (!data.isAvailableInSE) {
                                resources.getString(R.string.card_holder_tag_unavailable)
                            } else {
                                data.abnormalDesc
                            }
                            visibility = View.VISIBLE
                        }
                    }
                } else if (data is CardHolderCloudCardInfo) {
                    Glide.with(iconView).load(
                        ImageUrlUtil.create(data.cardArt)).placeholder(R.drawable.icon_card_default).into(iconView)
                    cardNameView.text = data.title
                    descView.text = data.cloudCardSubTitle
                    rightButton.apply {
                        // Cloud cards always offer the add action, whatever their type or state.
                        val actionButtonText = resources.getString(R.string.card_holder_btn_add)
                        if (actionButtonText != "") {
                            visibility = View.VISIBLE
                            text = actionButtonText
                        } else {
                            visibility = View.GONE
                        }
                        setOnClickListener {
                            onClickListener.onCloudCardClick(
                                data,
                                CARD_CLICK_TYPE_RIGHT_BUTTON
                            )
                        }
                    }
                    AccessibilityHelper.getInstance().setClassNameAccessibility(rightButton, Button::class.java.name)
                    itemView.setOnClickListener {
                        onClickListener.onCloudCardClick(
                            data,
                            CARD_CLICK_TYPE_ITEM_VIEW
                        )
                    }
                    // Hides the device-only views that a recycled device row may have left
                    // visible.
                    abnormalView.visibility = View.GONE
                    rechargeButton.visibility = View.GONE
                }
            }

            init {
                iconView = itemView.requireViewById<ImageView>(R.id.iv_icon)
                cardNameView = itemView.requireViewById<TextView>(R.id.tv_card_name)
                descView = itemView.requireViewById<TextView>(R.id.tv_card_desc)
                abnormalView = itemView.requireViewById<TextView>(R.id.abnormal_text)
                rightButton = itemView.requireViewById<TextView>(R.id.btn_right)
                rechargeButton = itemView.requireViewById<TextView>(R.id.btn_recharge)
            }
        }

        /**
         * needShowLink is fixed when the holder is created, from the host fragment's type, and
         * combines with each title's type and total in bind.
         */
        class TitleViewHolder(itemView: View, private val onClickListener: CardHolderClickListener, private val needShowLink: Boolean) :
            CardHolderViewHolder(itemView) {
            private val titleView: TextView
            private val moreView: TextView

            override fun bind(data: Any?) {
                if (data is CardHolderTitleInfo) {
                    val view = titleView
                    view.setText(data.titleRes)
                    // type 2: cloud card list title, shows an info icon with a notice toast
                    if (data.type == 2) {
                        // When the drawable resolves, its bounds are set to its intrinsic size,
                        // which setCompoundDrawables requires. The second apply runs on the
                        // nullable result, so a missing drawable simply clears the right-hand
                        // drawable.
                        ResourcesCompat.getDrawable(view.resources, R.drawable.card_holder_cloud_icon, null)?.apply {
                            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                        }.apply {
                            view.setCompoundDrawables(null, null, this, null)
                        }
                        view.setOnClickListener {
                            ViewUtil.showToastFromResource(view.context, R.string.card_holder_cloud_card_notice)
                        }
                    } else {
                        // Other title types clear the icon and tap handler that a recycled type-2
                        // row may have set.
                        view.setCompoundDrawables(null, null, null, null)
                        view.setOnClickListener(null)
                        AccessibilityHelper.getInstance().setButtonAccessibility(view)
                    }
                    moreView.apply {
                        // The more link needs the host flag, a type above -1 and more than three
                        // items: total 5 shows it, total 3 does not. Its text is rightText when
                        // present, otherwise the plural string formatted with total.
                        if (needShowLink && data.type > -1 && data.total > 3) {
                            visibility = View.VISIBLE
                            text = data.rightText ?: resources.getQuantityString(R.plurals.card_holder_title_total, data.total, data.total)
                            setOnClickListener { onClickListener.onTitleMoreClick(data) }
                            ResourcesCompat.getDrawable(resources, R.drawable.car_key_arrow, null)?.apply {
                                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                            }.apply {
                                setCompoundDrawables(null, null, this, null)
                            }
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }

            init {
                titleView = itemView.requireViewById<TextView>(R.id.tv_title)
                moreView = itemView.requireViewById<TextView>(R.id.btn_more)
            }
        }

        /**
         * Holds the adapter so that bind can store its data there for replay on reattach.
         */
        class BannerViewHolder(itemView: View, private val onClickListener: CardHolderClickListener, private val cardHolderListAdapter: CardHolderListAdapter) :
            CardHolderViewHolder(itemView) {
            private val bannerView: IndicatorBannerView

            /**
             * position indexes the same list that was passed to the banner view, so it must lie
             * within banners.
             */
            private fun onBannerClick(banners: List<BannerItem>, position: Int) {
                onClickListener.onBannerClick(banners[position])
            }

            override fun bind(data: Any?) {
                if (data is CardHolderBannerInfo) {
                    // Stored before the null check on banners, so the cached info is replaced even
                    // when it carries no banners.
                    cardHolderListAdapter.bannerInfo = data
                    data.banners?.apply {
                        bannerView.setDataWithClickListener({ position: Int -> onBannerClick(this, position) }, this)
                    }
                }
            }

            init {
                // The row view must itself be an IndicatorBannerView; if getBannerView returns any
                // other view type, this cast throws.
                bannerView = itemView as IndicatorBannerView
            }
        }

        /**
         * Built wholly from resource ids on the entry. Button taps report the right-button click
         * type and row taps report the item-view click type.
         */
        class IssueEntranceViewHolder(itemView: View, private val onClickListener: CardHolderClickListener) :
            CardHolderViewHolder(itemView) {
            private val iconView: ImageView
            private val titleView: TextView
            private val descView: TextView
            private val actionButton: TextView

            override fun bind(data: Any?) {
                if (data is CardHolderIssueEntranceInfo) {
                    iconView.setImageResource(data.iconResId)
                    titleView.setText(data.titleResId)
                    descView.setText(data.descResId)
                    actionButton.apply {
                        setText(R.string.card_holder_btn_add)
                        setOnClickListener { onClickListener.onIssueEntranceClick(data, CARD_CLICK_TYPE_RIGHT_BUTTON) }
                    }
                    AccessibilityHelper.getInstance().setClassNameAccessibility(actionButton, Button::class.java.name)

                    itemView.setOnClickListener { onClickListener.onIssueEntranceClick(data, CARD_CLICK_TYPE_ITEM_VIEW) }
                }
            }

            init {
                iconView = itemView.requireViewById<ImageView>(R.id.iv_icon)
                titleView = itemView.requireViewById<TextView>(R.id.tv_title)
                descView = itemView.requireViewById<TextView>(R.id.tv_desc)
                actionButton = itemView.requireViewById<TextView>(R.id.btn_right)
            }
        }

        /**
         * Binds the header carousel through the adapter's shared SwitchCardGuideBannerAdapter and
         * uses the fragment to check the display mode.
         */
        class HeaderBannerViewHolder(private val fragment: Fragment, itemView: View,
                                     private val switchCardGuideBannerAdapter: SwitchCardGuideBannerAdapter,
                                     private val onClickListener: CardHolderClickListener,
                                     private val cardHolderListAdapter: CardHolderListAdapter) :
            CardHolderViewHolder(itemView) {
            private val guideBannerView: GuideIndicatorBannerView<SwipeCardPageResourcesInfo>

            private fun onBannerItemClick(info: SwipeCardPageResourcesInfo) {
                onClickListener.onSwipeCardBannerClick(info)
            }

            override fun bind(data: Any?) {
                if (data is CardHolderHeaderBannerInfo) {
                    // requireActivity throws if the fragment is detached at bind time. The banner
                    // size is recomputed only outside full-screen mode; in full-screen mode the
                    // view keeps its layout size.
                    if (!ViewUtil.isFullScreenMode(fragment.requireActivity())) {
                        DensityUtils.setBannerSize(itemView.context, guideBannerView)
                    }
                    cardHolderListAdapter.headerBannerInfo = data
                    data.banners?.apply {
                        guideBannerView.setData(switchCardGuideBannerAdapter, this)
                        // The listener is set on the shared adapter, so each bind replaces the one
                        // set by any earlier header holder, and the most recently bound holder
                        // receives the clicks.
                        switchCardGuideBannerAdapter.setOnItemClickListener { info: SwipeCardPageResourcesInfo ->
                            onBannerItemClick(info)
                        }
                    }
                }
            }

            init {
                guideBannerView = itemView.requireViewById<GuideIndicatorBannerView<SwipeCardPageResourcesInfo>>(R.id.banner)
            }
        }
    }

    /**
     * View types returned by getItemViewType and click types passed to the listener. Values must
     * stay distinct within each group, because both are compared by value.
     */
    companion object {
        const val ITEM_TYPE_CARD = 1
        const val ITEM_TYPE_TITLE = 2
        const val ITEM_TYPE_BANNER = 3
        const val ITEM_TYPE_ISSUE_ENTRANCE = 4
        const val ITEM_TYPE_HEADER_BANNER = 5

        /**
         * Tells the listener which part of a row was tapped: the whole row, the right button, the
         * recharge button, or the right button on an unavailable card.
         */
        const val CARD_CLICK_TYPE_ITEM_VIEW = 1
        const val CARD_CLICK_TYPE_RIGHT_BUTTON = 2
        const val CARD_CLICK_TYPE_RECHARGE_BUTTON = 3
        const val CARD_CLICK_TYPE_VIEW_BUTTON = 4
    }

    /**
     * Receives every tap from the rows. clickType carries one of the CARD_CLICK_TYPE constants,
     * and cardInfo may be null for device cards.
     */
    interface CardHolderClickListener {
        fun onDeviceCardClick(deviceCardInfo: CardHolderDeviceCardInfo, cardInfo: CardInfo?, clickType: Int)
        fun onCloudCardClick(cloudCardInfo: CardHolderCloudCardInfo, clickType: Int)
        fun onTitleMoreClick(titleInfo: CardHolderTitleInfo)
        fun onBannerClick(bannerInfo: BannerItem)
        fun onSwipeCardBannerClick(bannerInfo: SwipeCardPageResourcesInfo)
        fun onIssueEntranceClick(fixedDatum: CardHolderIssueEntranceInfo, clickType: Int)
    }
}
