/*
 * Models one card in a device's card list, with derived properties for whether it can be used and
 * which labels to report for it. Availability combines the server status string with activation
 * state from the attached card info. Because cardInfo is a var, every derived value changes once
 * it is set or replaced.
 */
package com.miui.dalmedor.entity

data class CardHolderDeviceCardInfo(
    val aid: String?,
    val title: String?,
    val subTitle: String?,
    val cardArt: String?,
    val cardType: String?,
    val cardStatus: String?,
    val abnormalDesc: String?,
    val showBalance: Boolean?,
    val subCardType: String?,
    val lastDigits: String?,
    val faceNo: String?,
    val ownerName: String?,
    val cardId: String?,
    var cardInfo: CardInfo?,
) {
    companion object {
        const val CARD_STATUS_NORMAL = "NORMAL"
        const val CARD_STATUS_ABNORMAL = "ABNORMAL"
    }

    /**
     * True only when the status is exactly NORMAL and the SE check passes, so a null or ABNORMAL
     * status always gives false.
     */
    val isAvailable: Boolean
        get() = cardStatus == CARD_STATUS_NORMAL && isAvailableInSE

    // Transit cards count only once activated; without card info only ID cards are available.
    val isAvailableInSE: Boolean
        get() {
            cardInfo?.let {
                // Any card info that is not a transit card counts as available, whatever cardType
                // says.
                return if (it.isTransCard) {
                    it.isCardActive
                } else {
                    true
                }
            }
            return isIdCard
        }

    private val isIdCard: Boolean
        get() {
            return cardType == "ID_CARD"
        }

    /**
     * Door cards report their subCardType as is, which may be null, while null or unknown types
     * yield an empty string.
     */
    val buryPointCardType: String?
        get() {
            return when (this.cardType) {
                "BANK_CARD" -> "BANKCARD"
                "BUS_CARD" -> "TRANSCARD"
                "DOOR_CARD" -> subCardType
                "CAR_KEY" -> "CAR_KEYS"
                "PBOC_CARD" -> "DCEP"
                "EID_CARD" -> "EIDCARD"
                "ID_CARD" -> "IDCARD"
                else -> {
                    ""
                }
            }
        }

    /**
     * For bank cards, a failed BankCardInfo cast or a null bank name falls back to title.
     */
    val buryPointCardName: String?
        get() {
            return if (cardType == "BANK_CARD") {
                (cardInfo as? BankCardInfo)?.mBankName ?: title
            } else {
                cardInfo?.cardName ?: title
            }
        }
}
