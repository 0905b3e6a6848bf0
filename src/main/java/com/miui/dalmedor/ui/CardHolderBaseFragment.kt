/*
 * Drives a card-holder screen: an abstract fragment that lists device cards, cloud cards, issue
 * entrances, banners and section titles in a RecyclerView, and routes taps on them to other
 * screens, recording a tsm_pageClick event for most taps. Data comes from the subclass's view
 * model, whose state is collected while the view is started: Success pushes the data into the
 * adapter, Error shows the error view. One needsLoadCards flag ties the lifecycle together.
 * Creation, a locale change, card broadcasts, errors, a deleted cloud card and wallet deep links
 * set it, and loadCardsIfNeeded clears it on start or resume and asks the view model to preload.
 */
package com.miui.dalmedor.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miui.dalmedor.R
import com.miui.dalmedor.entity.CardHolderCloudCardInfo
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.entity.CardHolderDeviceCardInfo
import com.miui.dalmedor.entity.CardHolderIssueEntranceInfo
import com.miui.dalmedor.entity.CardHolderTitleInfo
import com.miui.dalmedor.entity.CardInfo
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.entity.EidCardInfo
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo
import com.miui.dalmedor.ui.evreza.CarKeyListActivity
import com.miui.dalmedor.ui.evreza.CarKeyOEMListActivity
import com.miui.dalmedor.ui.door.CloudMifareCardActivity
import com.miui.dalmedor.ui.door.DoorCardSelectActivity
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity
import com.miui.dalmedor.ui.quick.DoubleClickActivity
import com.miui.dalmedor.ui.settings.UniSettingsActivity
import com.miui.dalmedor.ui.widget.AlertDialogFragment
import com.miui.dalmedor.ui.widget.SpacingItemDecoration
import com.miui.dalmedor.util.ActionBarUtils
import com.miui.dalmedor.util.AppEnvironment
import com.miui.tsmclient.util.AppUtils
import com.miui.dalmedor.util.CardPackAdapter
import com.miui.dalmedor.util.ErrorViewHolder
import com.miui.dalmedor.util.Logger
import com.miui.dalmedor.util.NetworkUtils
import com.miui.dalmedor.util.NextPayNavigator
import com.miui.dalmedor.util.PermissionUtils
import com.miui.dalmedor.util.ViewUtils
import com.miui.dalmedor.viewmodel.BaseCardViewModel
import java.util.Locale
import gartaza.GartazaHelper
import kotlinx.coroutines.launch
import miuix.miuixbasewidget.widget.FloatingActionButton
import androidx.appcompat.content.res.AppCompatResources
import tracking.OneTrackHelper
import tsm.request.BannerRequest.BannerItem

/**
 * Subclasses supply the page name used in every tracked event and the view model whose state feeds
 * the list; they can also show or hide the action bar buttons from onPrepareUi.
 */
abstract class CardHolderBaseFragment : BaseCardFragment<CardInfo>() {

    /**
     * Holds the last non-null Success payload from the view model; only the state collector writes
     * it, so it stays null until the first successful load.
     */
    protected var cardHolderData: CardHolderDataVO? = null
        private set

    /**
     * Kept so onDestroy can dismiss the wallet dialog even after the state has been saved.
     */
    private var activeDialog: AlertDialogFragment? = null

    protected abstract fun getPageName(): String

    protected abstract fun getViewModel(): BaseCardViewModel

    /** The page's name in the tracked events. */
    protected fun getScreenName(): String = getPageName()

    /** The page view is recorded once the page has shown its data. */
    protected fun needsRecordView(): Boolean = cardHolderData != null

    /** Called when the page's views are set up; pages add their own touches. */
    protected open fun onPrepareUi() {
    }

    /**
     * Looked up on first use through requireView, so it must not be touched before the view
     * exists; it is also the view the base class adjusts for the bottom inset.
     */
    protected val fab by lazy {
        requireView().requireViewById<FloatingActionButton>(R.id.fab_add)
    }

    private val cardListRecyclerView by lazy {
        requireView().requireViewById<RecyclerView>(R.id.recycler_view)
    }

    // 卡片页上跟卡有关的ActionBar
    private val actionBarBtnContainer by lazy {
        // The container is taken out of its place in the layout because a view with a parent
        // cannot be given to the action bar as its custom view; this runs once, on first access.
        requireView().requireViewById<View>(R.id.action_bar_btn_container).also { container ->
            val parent = container.parent
            if (parent is ViewGroup) {
                parent.removeView(container)
            }
        }
    }

    private val actionBarAdd by lazy { actionBarBtnContainer.requireViewById<View>(R.id.action_bar_add) }

    private val actionBarSettings by lazy { actionBarBtnContainer.requireViewById<View>(R.id.action_bar_settings) }

    /**
     * One preloader is shared by the adapter, which uses it as its item preloader, and the view
     * model, which receives it in preload, so both work on the same list.
     */
    private val cardHolderHelper by lazy {
        CardPackAdapter(mAppContext, cardListRecyclerView)
    }

    protected val cardAdapter by lazy {
        CardHolderListAdapter(
            this,
            object : CardHolderListAdapter.CardHolderClickListener {

                // Chooses the screen for a tapped device card from the card kind and clickType.
                // The start intent is the car key list for clickType 1 or 4 and the double-click
                // screen otherwise. Each kind then overrides it or leaves it with Unit. For
                // example, a transit card with clickType 3 goes to recharge, and with 4 it keeps
                // the issued transit list.
                override fun onDeviceCardClick(
                    deviceCardInfo: CardHolderDeviceCardInfo,
                    cardInfo: CardInfo?,
                    clickType: Int
                ) {
                    if (cardInfo != null) {
                        val intent = DoubleClickActivity.createIntent(
                            mActivity,
                            cardInfo.cardId,
                            "cardPackage",
                            false
                        )
                        val carKeyListIntent = Intent(mActivity, CarKeyListActivity::class.java)
                        // Kinds that fall through with Unit keep this default. A digital car key
                        // tapped with clickType 2 therefore opens the double-click screen and is
                        // tracked as useNow.
                        var targetIntent: Intent? =
                            if (clickType == 1 || clickType == 4) carKeyListIntent else intent

                        // Order matters: the first matching kind wins, and any card that matches
                        // none gets no intent at all, so nothing starts for it.
                        when {
                            cardInfo.isTransCard() -> {
                                targetIntent = Intent(mActivity, IssuedTransCardListActivity::class.java)
                                when (clickType) {
                                    1 -> trackDetailClick(deviceCardInfo)
                                    3 -> {
                                        // 充值点击事件的上报
                                        val rechargeCardName =
                                            deviceCardInfo.cardInfo?.cardName ?: ""
                                        val rechargeTrackParams =
                                            OneTrackHelper.EventParams().putParam(
                                                "tsm_screenName",
                                                getPageName()
                                            )
                                                .putParam("tsm_clickId", "rechargeNow")
                                                .putParam("tsm_cardName", rechargeCardName)
                                        OneTrackHelper.track("tsm_pageClick", rechargeTrackParams)
                                        targetIntent = Intent(mActivity, RechargeActivity::class.java)
                                    }
                                    // clickType 4 keeps the issued transit card list set just
                                    // above, with no detail event.
                                    4 -> Unit
                                    else -> targetIntent = intent
                                }
                            }
                            cardInfo.isMiFareCard() -> {
                                targetIntent = Intent(mActivity, MifareCardListActivity::class.java)
                                when (clickType) {
                                    1 -> trackDetailClick(deviceCardInfo)
                                    4 -> Unit
                                    else -> targetIntent = intent
                                }
                            }
                            cardInfo.isBankCard() -> {
                                if (clickType == 1) {
                                    trackDetailClick(deviceCardInfo)
                                    targetIntent = Intent(mActivity, MiPayEntranceActivity::class.java)
                                } else {
                                    targetIntent = intent
                                }
                            }
                            cardInfo.isDigitalCarKeyCard() || cardInfo.isTraditionalCarKeyCard() -> Unit
                            cardInfo.isBLECarKeyCard() -> targetIntent = carKeyListIntent
                            cardInfo.isDCEPCard() -> targetIntent = intent
                            cardInfo.isICCOACarKeyCard() -> Unit
                            cardInfo is EidCardInfo -> targetIntent = intent
                            else -> targetIntent = null
                        }
                        // The == checks compare against the very Intent objects built above, so a
                        // card that was routed to a newly created intent records neither the
                        // useNow nor the detail event here.
                        if (targetIntent != null) {
                            if (targetIntent == intent) {
                                val useTrackParams =
                                    OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                        .putParam("tsm_clickId", "useNow")
                                        .putParam("tsm_cardName", deviceCardInfo.buryPointCardName)
                                        .putParam("tsm_cardType", deviceCardInfo.buryPointCardType)
                                OneTrackHelper.track("tsm_pageClick", useTrackParams)
                            } else if (targetIntent == carKeyListIntent) {
                                trackDetailClick(deviceCardInfo)
                            }
                            // ID cards are opened through the deep link below, so they carry no
                            // card_info extra.
                            if (deviceCardInfo.cardType != "ID_CARD") {
                                targetIntent.putExtra("card_info", cardInfo)
                            }
                            startActivity(targetIntent.setIntentFlags())
                        }
                    }
                    // This runs even when cardInfo is null, so an ID_CARD entry can still be
                    // opened from its device card data alone.
                    if (deviceCardInfo.cardType == "ID_CARD") {
                        trackDetailClick(deviceCardInfo)
                        // The deep link opens only if the wallet app is present at a high enough
                        // version; otherwise checkWalletSupport shows its dialog and nothing
                        // starts.
                        if (checkWalletSupport()) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("mipay://" + (if (AppEnvironment.isPreviewMode()) "staging." else "") + "api.finance.example/idcard-display?from=dalmedor&cardId=${deviceCardInfo.cardId}")
                                ).setIntentFlags()
                            )
                            // The page is marked stale so the card list is fetched again when the
                            // user comes back.
                            needsLoadCards = true
                        }
                    }
                }

                // Only DOOR_CARD and BUS_CARD cloud cards react to a tap; any other type, or a
                // missing product or transit info, does nothing and records no event.
                override fun onCloudCardClick(
                    cloudCardInfo: CardHolderCloudCardInfo,
                    clickType: Int
                ) {
                    if (cloudCardInfo.cardType == "DOOR_CARD") {
                        cloudCardInfo.cardProduct?.let {
                            val cloudCardTrackParams =
                                OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                    .putParam("tsm_clickId", "transferInNow")
                                    //点击转入的卡名字
                                    .putParam("tsm_cardName", cloudCardInfo.title)
                                    .putParam("tsm_cardType", cloudCardInfo.subCardType)
                            OneTrackHelper.track("tsm_pageClick", cloudCardTrackParams)
                            val intent = Intent(
                                mActivity,
                                CloudMifareCardActivity::class.java
                            )
                            intent.putExtra(
                                "door_card_product",
                                it
                            )
                            // Started for a result with code 101 so onActivityResult can tell when
                            // the cloud card was deleted and reload.
                            startActivityForResult(intent.setIntentFlags(), 101)
                        }
                    } else if (cloudCardInfo.cardType == "BUS_CARD") {
                        // From here on, this name refers to the transit card info, not the tapped
                        // entry.
                        val cloudCardInfo = cloudCardInfo.cloudTransitCardInfo
                        if (cloudCardInfo != null) {
                            val cloudCardTrackParams =
                                OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                    .putParam("tsm_clickId", "transferInNow")
                                    //点击转入的卡名字
                                    .putParam("tsm_cardName", cloudCardInfo.cardName)
                                    .putParam("tsm_cardType", "TRANSCARD")
                            OneTrackHelper.track("tsm_pageClick", cloudCardTrackParams)
                            startActivity(
                                Intent(
                                    mActivity,
                                    TransferInIntroActivity::class.java
                                ).apply {
                                    // The transfer screen gets the same card both on its own and
                                    // as a one-item list.
                                    putExtra("card_info", cloudCardInfo)
                                    putExtra(
                                        "card_info_list",
                                        arrayListOf(cloudCardInfo)
                                    )
                                }.setIntentFlags()
                            )
                        }
                    }
                }

                // The entrance type picks the flow: 1 transit cards (after location permission), 2
                // door cards, 3 bank cards (after the presenter's check), 4 car keys, 5 ID card
                // detection. Any other type does nothing.
                override fun onIssueEntranceClick(
                    fixedDatum: CardHolderIssueEntranceInfo,
                    clickType: Int
                ) {
                    when (fixedDatum.type) {
                        1 -> {
                            // The transit list opens only from the callback passed here; whether
                            // it runs on denial depends on the permission manager.
                            permissionManager.requestPermissions(
                                PermissionUtils.LOCATION_PERMISSIONS,
                                arrayOf(
                                    getString(R.string.permission_location_summary),
                                    getString(R.string.permission_location_summary)
                                )
                            ) { openTransitCardList() }
                        }
                        2 -> {
                            val doorCardTrackParams =
                                OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                    .putParam("tsm_clickId", "mifareCard")
                            OneTrackHelper.track("tsm_pageClick", doorCardTrackParams)
                            startActivity(
                                Intent(
                                    mActivity,
                                    DoorCardSelectActivity::class.java
                                ).apply {
                                    putExtra("extra_source_channel", getPageName())
                                }.setIntentFlags()
                            )
                        }
                        3 -> {
                            // The bank card intro opens, and the click is recorded, only from
                            // onSuccess, so a failed check records nothing.
                            presenter.checkBeforeRecharge(object : GartazaHelper.BaseGartazaCallback(presenter) {
                                override fun onSuccess() {
                                    val bankCardTrackParams =
                                        OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                            .putParam("tsm_clickId", "bankCard")
                                    OneTrackHelper.track("tsm_pageClick", bankCardTrackParams)
                                    startActivity(
                                        Intent(
                                            mActivity,
                                            BankCardIntroActivity::class.java
                                        ).setIntentFlags().apply {
                                            putExtra("extra_source_channel", getPageName())
                                        })
                                }
                            })
                        }
                        4 -> {
                            val eCarkeyCardTrackParams =
                                OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                    .putParam("tsm_clickId", "carKeyCard")
                            OneTrackHelper.track("tsm_pageClick", eCarkeyCardTrackParams)
                            startActivity(
                                Intent(
                                    mActivity,
                                    CarKeyOEMListActivity::class.java
                                ).apply {
                                    putExtra("extra_source_channel", getPageName())
                                }.setIntentFlags()
                            )
                        }
                        5 -> {
                            val idCardTrackParams =
                                OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                                    .putParam("tsm_clickId", "IDCard")
                            OneTrackHelper.track("tsm_pageClick", idCardTrackParams)
                            if (checkWalletSupport()) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "mipay://" + (if (AppEnvironment.isPreviewMode()) "staging." else "") +
                                                    "api.finance.example/idcard-detect?from=dalmedor&channel=nfc&requestCode=$REQUEST_CODE_ID_CARD&syncDialog=true"
                                        )
                                    ).setIntentFlags()
                                )
                                // The detection flow runs in another app, so the cards are
                                // reloaded when this page resumes.
                                needsLoadCards = true
                            }
                        }
                    }
                }

                override fun onBannerClick(bannerInfo: BannerItem) {
                    val bannerTrackParams =
                        OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                            .putParam("tsm_clickId", "banner")
                            .putParam("tsm_bannerId", bannerInfo.bannerId)
                    OneTrackHelper.track("tsm_pageClick", bannerTrackParams)
                    // Passing this fragment lets the banner start its target from here, so the
                    // target also passes through this class's startActivity override.
                    bannerInfo.openLink(
                        this@CardHolderBaseFragment,
                        resources.getString(R.string.app_name)
                    )
                }

                override fun onSwipeCardBannerClick(bannerInfo: SwipeCardPageResourcesInfo) {
                    val bannerTrackParams =
                        OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                            .putParam("tsm_clickId", "banner")
                            .putParam("tsm_bannerId", bannerInfo.traceId)
                    OneTrackHelper.track("tsm_pageClick", bannerTrackParams)
                    // An empty linkUrl means the banner points at an app: it opens the app's store
                    // page when the app is missing, and otherwise builds an intent from actionUrl.
                    // A non-empty linkUrl opens in the hybrid page instead.
                    if (TextUtils.isEmpty(bannerInfo.linkUrl)) {
                        if (!AppUtils.isPackageInstalled(
                                mAppContext,
                                bannerInfo.appPackageName
                            )
                        ) {
                            ViewUtils.openMarketDetails(mAppContext, bannerInfo.appPackageName)
                        } else {
                            try {
                                val intent = Intent.parseUri(
                                    bannerInfo.actionUrl,
                                    Intent.URI_INTENT_SCHEME
                                )
                                // The selector and the URI grant flags carried in the parsed URI
                                // are cleared before the intent is started.
                                intent.selector = null
                                intent.removeFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                )
                                val component = intent.component
                                // An intent whose component names a different package is logged
                                // and not started; otherwise the intent is pinned to the banner's
                                // package.
                                if (component != null && component.packageName != bannerInfo.appPackageName) {
                                    Logger.error("banner intent targets unexpected package: ${component.packageName}")
                                } else {
                                    intent.setPackage(bannerInfo.appPackageName)
                                    val requestCode = bannerInfo.requestCode
                                    // A banner with no request code is started plainly; one with a
                                    // code is started for a result under that code.
                                    if (requestCode == null) {
                                        startActivity(intent)
                                    } else {
                                        startActivityForResult(intent, requestCode)
                                    }
                                }
                            } catch (e: Exception) {
                                Logger.error("parseIntentFailed", e)
                            }
                        }
                    } else {
                        NextPayNavigator.openHybrid(this@CardHolderBaseFragment, bannerInfo.linkUrl, "")
                    }
                }

                // Type 2 is tracked as moreCloudCard and type 1 opens MyCardFragment. The two
                // checks differ, so a type of 3 would be tracked as moreCard yet open
                // MyCloudCardFragment.
                override fun onTitleMoreClick(titleInfo: CardHolderTitleInfo) {
                    val clickId =
                        if (titleInfo.type == 2) "moreCloudCard" else "moreCard"
                    val tsmTrackParams =
                        OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                            .putParam("tsm_clickId", clickId)
                    OneTrackHelper.track("tsm_pageClick", tsmTrackParams)
                    val fragmentClass = if (titleInfo.type == 1)
                        MyCardFragment::class.java
                    else
                        MyCloudCardFragment::class.java
                    startActivity(
                        CardHolderEntranceActivity.createIntent(mActivity, fragmentClass)
                            .setIntentFlags()
                    )
                }

                private fun openTransitCardList() {
                    val cardListTrackParams = OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                        .putParam("tsm_clickId", "transitCard")
                    OneTrackHelper.track("tsm_pageClick", cardListTrackParams)
                    startActivity(
                        Intent(mActivity, CardListActivity::class.java)
                            .setIntentFlags()
                            .apply {
                                putExtra("extra_source_channel", getPageName())
                            }
                    )
                }

                // Cards that are not available are never reported as detail clicks; callers still
                // go on to start their screen.
                private fun trackDetailClick(deviceCardInfo: CardHolderDeviceCardInfo) {
                    if (!deviceCardInfo.isAvailable) {
                        return
                    }
                    val detailTrackParams = OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                        .putParam("tsm_clickId", "detail")
                        .putParam("tsm_cardName", deviceCardInfo.buryPointCardName)
                        .putParam("tsm_cardType", deviceCardInfo.buryPointCardType)
                    OneTrackHelper.track("tsm_pageClick", detailTrackParams)
                }
            })
    }

    /**
     * Retrying from the error view goes through loadCardsIfNeeded, so it only fetches again while
     * needsLoadCards is still set.
     */
    private val statusView by lazy {
        ErrorViewHolder(requireView(), R.color.card_holder_page_bg) {
            loadCardsIfNeeded()
        }
    }

    /**
     * Set by many events and cleared only in loadCardsIfNeeded just before a preload, so repeated
     * start and resume calls trigger at most one fetch per stale mark.
     */
    private var needsLoadCards = true

    /**
     * Starts true and is only set false in the Loading branch, so the progress view is shown for
     * the first Loading state only.
     */
    private var isReady = true

    /**
     * Compared with the saved locale after re-creation to decide whether the cards must be fetched
     * again in the new language.
     */
    private lateinit var locale: Locale

    private val presenter by lazy {
        GartazaHelper(this)
    }
    /**
     * Defaults to the current data. It is false for null and for a size of 0.
     */
    open fun isDataNotEmpty(cardPackList: CardHolderDataVO? = cardHolderData): Boolean {
        return cardPackList != null && cardPackList.size() > 0
    }

    override fun getBottomAdjustView(): View = fab

    override fun getExtraBottomMargin(): Int = resources.getDimensionPixelSize(R.dimen.common_fab_margin_bottom)

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result from the cloud card screen, started with 101, that carries
        // isDeleteCloudCard set to true marks the list as stale; any other result is ignored.
        if (requestCode == 101 && data != null && data.getBooleanExtra(
                "isDeleteCloudCard",
                false
            )
        ) {
            needsLoadCards = true // 删除云卡成功后，需要重新获取数据
        }
    }

    /**
     * Changes the receiver in place and returns it, so flags can be added in a call chain.
     */
    fun Intent.setIntentFlags(): Intent {
        ViewUtils.addMiuiFlags(this, 8)
        return this
    }

    override fun getInsetsTarget(view: View): ViewGroup {
        return cardListRecyclerView
    }

    /**
     * Wires the view: it collects the view model state, sets up the list and action bar buttons,
     * registers the card broadcast receiver, and then gives the subclass its onPrepareUi hook
     * last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.card_holder_page_bg)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts from the current
            // state when it is started again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getViewModel().state.collect { uiState ->
                    Logger.log("received a new state: $uiState")
                    when (uiState) {
                        is BaseCardViewModel.UiState.Loading -> {
                            if (isReady) {
                                isReady = false
                                showProgress()
                            }
                        }

                        is BaseCardViewModel.UiState.Success -> {
                            val data = uiState.data
                            // A Success with null data is ignored and leaves the previous list and
                            // any progress view in place.
                            if (data != null) {
                                cardHolderData = data
                                showCardHolderData(data)
                            }
                        }

                        is BaseCardViewModel.UiState.Error -> {
                            // The flag is set again so the retry button or the next resume can
                            // fetch again.
                            needsLoadCards = true
                            hideProgress()
                            statusView.showError(
                                uiState.errorMsg ?: resources.getString(R.string.error_common)
                            )
                        }
                    }
                }
            }
        }

        cardListRecyclerView.apply {
            // The preloader is set before the adapter is attached so the adapter has it from its
            // first bind.
            cardAdapter.itemPreLoader = cardHolderHelper
            adapter = cardAdapter
            layoutManager = LinearLayoutManager(mActivity)
            addItemDecoration(
                SpacingItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.card_holder_item_spacing)
                )
            )
        }

        mActivity?.appCompatActionBar?.apply {
            setBackgroundDrawable(
                AppCompatResources.getDrawable(
                    mActivity,
                    R.color.card_holder_page_bg
                )
            )
            ActionBarUtils.setCustomView(
                this,
                actionBarBtnContainer,
                ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL
                )
            )
        }
        actionBarAdd.setOnClickListener { onAddCardClick(it) }
        actionBarSettings.setOnClickListener { onSettingsClick(it) }

        // The same receiver is registered for both the changed and the updated action, and neither
        // is exported to other apps.
        context?.also {
            ContextCompat.registerReceiver(
                it,
                cardChangedReceiver,
                IntentFilter("com.miui.dalmedor.action.CARD_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                it,
                cardChangedReceiver,
                IntentFilter("com.miui.dalmedor.action.CARD_UPDATED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        onPrepareUi()
    }

    /**
     * The flag selects the texts only. Its callers pass true when the wallet lookup threw and
     * false when the installed version is too old. Nothing is shown without a fragment manager,
     * and a dialog already added is not shown twice.
     */
    private fun showWalletNotInstallDialog(isInstalled: Boolean) {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val titleRes: Int
            val msgRes: Int
            if (isInstalled) {
                titleRes = R.string.card_holder_wallet_not_install_title
                msgRes = R.string.card_holder_wallet_not_install_msg
            } else {
                titleRes = R.string.card_holder_wallet_not_support_btn
                msgRes = R.string.card_holder_wallet_not_support_msg
            }
            val dialog = AlertDialogFragment.Builder(
                1
            ).setTitle(
                getString(titleRes)
            ).setMessage(
                getString(msgRes)
            ).setCancelable(
                false
            ).build()
            dialog.setPositiveButtonRes(
                R.string.install
            ) { d, which -> installWallet(dialog, d, which) }
            dialog.setNegativeButtonRes(R.string.cancel, null)
            if (!dialog.isAdded) {
                dialog.show(fragmentManager, "upgradeWalletDialog")
            }
            activeDialog = dialog
        }
    }

    /**
     * Only opens the store page for the wallet package; the dialog and button arguments are not
     * used.
     */
    private fun installWallet(dialog: AlertDialogFragment, d: DialogInterface, which: Int) {
        ViewUtils.openMarketDetails(dialog.context, "com.mipay.wallet")
    }

    /**
     * Returns true only when the wallet package is found with a long version code of at least
     * MIN_VERSION_CODE. A missing package makes getPackageInfo throw, which is caught and shows
     * the dialog with true; an old version shows it with false; a null context returns false
     * without a dialog.
     */
    private fun checkWalletSupport(): Boolean {
        var isOk = false
        try {
            val packageManager = context?.packageManager
            if (packageManager != null) {
                val info = packageManager.getPackageInfo(MIPAY_PKG, 0)
                if (info != null) {
                    if (info.longVersionCode >= MIN_VERSION_CODE) {
                        isOk = true
                    } else {
                        showWalletNotInstallDialog(false)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("isWalletSupport throw an exception:", e)
            showWalletNotInstallDialog(true)
        }
        return isOk
    }

    private fun onAddCardClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val addCardTrackParams =
            OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
                .putParam("tsm_clickId", "addCard")
        OneTrackHelper.track("tsm_pageClick", addCardTrackParams)
        startActivity(
            CardHolderEntranceActivity.createIntent(mActivity, CardPackageGuidanceFragment::class.java)
                .setIntentFlags()
        )
    }

    private fun onSettingsClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val settingsTrackParams = OneTrackHelper.EventParams().putParam("tsm_screenName", getPageName())
            .putParam("tsm_clickId", "setting")
        OneTrackHelper.track("tsm_pageClick", settingsTrackParams)
        startActivity(Intent(mActivity, UniSettingsActivity::class.java).setIntentFlags())
    }

    /**
     * The first configured locale is stored for comparison. A fresh start always loads; a restored
     * one loads only if the saved locale is missing or differs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locale = resources.configuration.locales.get(0)
        // After re-creation the cards are not fetched again by default; only a locale change,
        // below, sets the flag back.
        needsLoadCards = savedInstanceState == null
        if (savedInstanceState != null) {
            val savedLocale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    savedInstanceState.getSerializable(KEY_LOCALE, Locale::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    savedInstanceState.getSerializable(KEY_LOCALE) as? Locale
                }

            if (savedLocale != null && savedLocale != locale) {
                // 语言发生变更，需要重新去网络获取挂卡数据
                needsLoadCards = true
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Falls back to an inflater from the host activity when none is passed in.
        val hostInflater = inflater ?: LayoutInflater.from(mActivity)
        return hostInflater.inflate(R.layout.fragment_card_holder_base, container, false)
    }

    /**
     * The dialog is dismissed with state loss allowed because this may run after the state is
     * saved.
     */
    override fun onDestroy() {
        activeDialog?.dismissAllowingStateLoss()
        mActivity.unregisterReceiver(cardChangedReceiver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_LOCALE, locale)
    }

    /**
     * Every activity started through this fragment gets the my_card source channel unless one was
     * set already. Intents with no extras return null here, which is not false, so they get no
     * default.
     */
    override fun startActivity(intent: Intent?) {
        if (intent != null && intent.extras?.containsKey("extra_source_channel") == false) {
            intent.putExtra("extra_source_channel", "my_card")
        }
        super.startActivity(intent)
    }

    /**
     * Resume always gives the flag a chance, which covers returning from the deep-link flows that
     * set it.
     */
    override fun onResume() {
        super.onResume()
        loadCardsIfNeeded()
    }

    /**
     * On start the load is attempted only when the card info manager reports mCardInfo as sane;
     * onResume follows anyway with its own attempt.
     */
    override fun onStart() {
        super.onStart()
        if (CardInfoManager.getInstance(mAppContext).isSanity(mCardInfo)) {
            loadCardsIfNeeded()
        }
    }

    protected fun setActionBarAddVisible(isVisible: Boolean) {
        actionBarAdd.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    protected fun setActionBarSettingsVisible(isVisible: Boolean) {
        actionBarSettings.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * With no network the error view is shown and the flag is left set, so a later resume or retry
     * tries again. Otherwise the flag is cleared before preload so the start and resume calls do
     * not fetch twice.
     */
    private fun loadCardsIfNeeded() {
        if (needsLoadCards) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                hideProgress()
                statusView.showError(resources.getString(R.string.error_network))
            } else {
                needsLoadCards = false
                getViewModel().preload(cardHolderHelper)
            }
        }
    }

    /**
     * Open so subclasses can react to new data; overrides that skip this call keep the progress
     * view and the old list.
     */
    open fun showCardHolderData(data: CardHolderDataVO) {
        hideProgress()
        cardAdapter.setCardPackList(data)
    }

    /**
     * Every broadcast marks the list as stale, even one with a null intent. The fetch waits for
     * the next start, resume or retry; it is not done here.
     */
    private val cardChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val simpleName = this@CardHolderBaseFragment.javaClass.simpleName
                val action = intent.action
                val extras = intent.extras
                val operation = extras?.getString("operation") ?: "null"
                Logger.log("$simpleName receive card changed receiver, action is $action, operation is $operation")
            }
            needsLoadCards = true
        }
    }

    companion object {
        /**
         * Sent in the ID card detection deep link as its request code.
         */
        private const val REQUEST_CODE_ID_CARD = 100
        private const val MIPAY_PKG = "com.mipay.wallet"
        /**
         * Lowest wallet long version code accepted by checkWalletSupport.
         */
        private const val MIN_VERSION_CODE = 20577525L
        /**
         * Bundle key under which the locale is saved and read back in onCreate.
         */
        private const val KEY_LOCALE = "key_locale"
    }
}
