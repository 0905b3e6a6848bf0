package app.tsm.operation;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

/**
 * Copies what the server answers about a card onto the app's card.
 */
public final class CardInfoMapper {

    private CardInfoMapper() {
    }

    /**
     * The virtual card an enrolment made: its reference, state, last digits, art and whether an
     * SMS code is asked go onto the bank card; a field the answer leaves out keeps the card's value.
     */
    public static void mapVirtualCardInfo(BankCardInfo card, TsmRpcModels.VirtualCardInfoResponse vcard) {
        if (card == null || vcard == null) {
            return;
        }
        if (vcard.hasVcReferenceId()) {
            card.mVCReferenceId = vcard.getVcReferenceId();
        }
        if (vcard.hasVcStatus()) {
            card.mVCStatus = vcard.getVcStatus();
        }
        if (vcard.hasPanLastDigits()) {
            card.mPanLastDigits = vcard.getPanLastDigits();
        }
        if (vcard.hasCardArt()) {
            card.mCardArt = vcard.getCardArt();
        }
        if (vcard.hasCardFrontColor()) {
            card.mCardFrontColor = vcard.getCardFrontColor();
        }
        if (vcard.hasCardProductName()) {
            card.mCardProductName = vcard.getCardProductName();
        }
        // Whether the bank asks for the SMS code it sent (to the phone ending in these digits).
        if (vcard.hasNeedOtp()) {
            card.setNeedOtp(vcard.getNeedOtp());
        }
        if (vcard.hasSendOtpSuccess()) {
            card.setSendOtpSuccess(vcard.getSendOtpSuccess());
        }
        if (vcard.hasOtpErrorMsg()) {
            card.setOtpErrorMsg(vcard.getOtpErrorMsg());
        }
        if (vcard.hasPhoneLastDigits()) {
            card.mPhoneLastDigits = vcard.getPhoneLastDigits();
        }
    }
}
