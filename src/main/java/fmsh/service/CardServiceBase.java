/*
 * Cancellable model that tags itself with the sptc secure element type and gives subclasses a new
 * account manager helper through a protected field.
 */
package fmsh.service;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.CancellableModel;

import card.api.SecureElementType;

import account.AccountManagerHelper;

public class CardServiceBase extends CancellableModel {

    private CardInfo dummyCardInfo = new CardInfo("DUMMY");
    protected AccountManagerHelper helper;

    public CardServiceBase() {
        tag = SecureElementType.sptc.toString();
        helper = new AccountManagerHelper();
    }


}
