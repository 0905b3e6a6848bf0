/*
 * Holds one card returned from the cloud; the raw extra JSON is parsed on demand into door or
 * transit details.
 */
package com.miui.dalmedor.entity

import com.google.gson.Gson
import org.json.JSONObject

data class CardHolderCloudCardInfo(
    val aid: String?,
    val title: String?,
    val subTitle: String?,
    val cardArt: String?,
    val cardType: String?,
    val cardId: String?,
    val balance: Int?,
    val subCardType: String?,
    val extra: String?
) {
    /**
     * Each read parses extra again with a new Gson; a null extra gives null, and malformed JSON
     * throws.
     */
    val cardProduct: DoorCardProduct?
        get() {
            return if (extra != null) {
                Gson().fromJson(extra, DoorCardProduct::class.java)
            } else null
        }

    /**
     * Each read builds new transit info from extra's cardName and the full JSON object, tagged as
     * network-sourced.
     */
    val cloudTransitCardInfo: CloudTransitCardInfo?
        get() {
            return if (extra != null) {
                val json = JSONObject(extra)
                val info = CloudTransitCardInfo(json.optString("cardName"), json)
                info.mDataSource = CardInfo.DataSource.Network
                info
            } else null
        }
}
