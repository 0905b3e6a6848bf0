/*
 * Backs a card screen with two background jobs, each reporting to the UI through a private mutable
 * LiveData exposed as a read-only view. deleteCard2 runs the card deletion on an IO thread and
 * posts its ServiceResult to deleteResult on the main thread, keeping loading true until the
 * stream completes. loadGuideInfo fetches a group config through RequestManager, parses its first
 * content entry into a guide object and publishes it on guideInfoLive, with guideLoading set
 * around the request. A successful parse is also cached in guideInfo, which stops later loads.
 */
package rendafen

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.miui.dalmedor.entity.CardInfo
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.entity.ConfigInfo
import com.miui.dalmedor.entity.GroupConfigInfo
import com.miui.tsmclient.model.ServiceResult
import com.miui.dalmedor.viewmodel.ControlledLiveData

import network.RequestManager
import network.ResultCallback

import rx.Observable

import rx.android.schedulers.AndroidSchedulers

import rx.schedulers.Schedulers

import callback.LoggingObserver

import tsm.request.GroupConfigRequest

class RendaFenViewModel(application: Application) : AndroidViewModel(application) {

    private val loadingSource = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = loadingSource

    private val deleteResultSource: MutableLiveData<ServiceResult?> = ControlledLiveData()
    val deleteResult: LiveData<ServiceResult?> = deleteResultSource

    private val guideLoadingSource = MutableLiveData<Boolean>()
    val guideLoading: LiveData<Boolean> = guideLoadingSource

    private val guideInfoSource = MutableLiveData<ConfigInfo.MiPayRendaFenInfo?>()
    val guideInfoLive: LiveData<ConfigInfo.MiPayRendaFenInfo?> = guideInfoSource

    /**
     * Last successfully parsed guide, readable from outside but written only in the success
     * callback; failures and null results leave it unchanged.
     */
    var guideInfo: ConfigInfo.MiPayRendaFenInfo? = null
        private set

    private var request: GroupConfigRequest? = null

    override fun onCleared() {
        super.onCleared()
        request?.let { RequestManager.getInstance(getApplication<Application>()).cancel(it) }
    }

    // 在 IO 线程执行删除
    private fun deleteCardTask(cardInfo: CardInfo): ServiceResult? {
        val context = getApplication<Application>()
        return CardInfoManager.getInstance(context).deleteCard(cardInfo, null)
    }

    fun deleteCard2(cardInfo: CardInfo) {
        // Uses setValue on the calling thread, so deleteCard2 must be called from the main thread.
        loadingSource.value = true
        // 在 IO 线程上执行删除，在主线程回调结果
        Observable.fromCallable { deleteCardTask(cardInfo) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : LoggingObserver<ServiceResult?>() {
                // fromCallable emits one value and then completes, so loading is cleared only
                // after deleteResult has received the result.
                override fun onCompleted() {
                    super.onCompleted()
                    loadingSource.value = false
                }

                override fun onNext(serviceResult: ServiceResult?) {
                    // 把结果推给 deleteResult
                    deleteResultSource.value = serviceResult
                }
            })
    }

    fun loadGuideInfo(cardInfo: CardInfo) {
        // Once a guide has been cached, further calls return without a request, even for a card
        // whose guide key differs.
        if (guideInfo != null) return
        guideLoadingSource.value = true

        val requestManager = RequestManager.getInstance(getApplication<Application>())
        val req = request ?: GroupConfigRequest(
            null,
            guideKey(cardInfo),
            object : ResultCallback<GroupConfigInfo> {
                // Only the spinner is reset; guideInfoLive keeps its previous value and guideInfo
                // stays null, so a later call tries again.
                override fun onFailed(errorCode: Int, errorMsg: String?, data: GroupConfigInfo?) {
                    guideLoadingSource.value = false
                }

                override fun onSuccess(configInfo: GroupConfigInfo) {
                    guideLoadingSource.value = false
                    // A response without a group map publishes null rather than reading content
                    // from it.
                    if (configInfo.getGroupConfigMap() == null) {
                        guideInfoSource.value = null
                        return
                    }
                    val contentList = configInfo.getContentList(
                        null,
                        guideKey(cardInfo)
                    )
                    // Only the first content entry is used, and it is expected to be a JSON string
                    // for MiPayRendaFenInfo.
                    if (contentList != null && !contentList.isEmpty()) {
                        // The first entry is cast to String, so a non-string entry throws here
                        // instead of reaching Gson.
                        val parsed = Gson().fromJson(
                            contentList[0] as String,
                            ConfigInfo.MiPayRendaFenInfo::class.java
                        )
                        // Only a non-null parse is cached, so a null result publishes null but
                        // still allows a retry.
                        if (parsed == null) {
                            guideInfoSource.value = null
                        } else {
                            guideInfoSource.value = parsed
                            guideInfo = parsed
                        }
                    } else {
                        guideInfoSource.value = null
                    }
                }
            }
        )
        requestManager.submit(req)
    }

    /**
     * The same key is used for the request and for reading its content list, so both match: a QR
     * bank card asks for and reads "MIPAY_BANK_GUIDE_FOR_QR", any other card "MIPAY_BANK_GUIDE".
     */
    private fun guideKey(cardInfo: CardInfo): String =
        if (cardInfo.isQrBankCard) "MIPAY_BANK_GUIDE_FOR_QR" else "MIPAY_BANK_GUIDE"
}
