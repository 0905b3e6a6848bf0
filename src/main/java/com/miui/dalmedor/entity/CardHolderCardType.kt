/*
 * Defines string codes for card categories, plus separate sub-type codes that refine them.
 */
package com.miui.dalmedor.entity

/**
 * The constants sit in a companion object, so callers write CardHolderCardType.CARD_TYPE_BANK
 * without an instance.
 */
interface CardHolderCardType {
    companion object {
        const val CARD_TYPE_TRANSIT = "BUS_CARD"
        const val CARD_TYPE_PBOC = "PBOC_CARD"
        const val CARD_TYPE_MIFARE = "DOOR_CARD"
        const val CARD_TYPE_CAR_KEY = "CAR_KEY"

        const val CARD_TYPE_BANK = "BANK_CARD"
        const val CARD_TYPE_ID = "ID_CARD"
        const val CARD_TYPE_EID = "EID_CARD"

        const val SUB_CARD_TYPE_CREDIT = "CREDIT"
        const val SUB_CARD_TYPE_DEBIT = "DEBIT"
        const val SUB_CARD_TYPE_BLE = "BLE"
    }
}
