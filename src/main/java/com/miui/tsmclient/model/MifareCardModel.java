/*
 * Narrows the shared card model to Mifare cards and adds tag helpers. getUpdatedCards filters the
 * base class's refreshed list down to the Mifare group, while checkIssued and parseTag delegate to
 * MifareTag for issuance checks and for turning an NFC Tag into a MifareTag of a given card type.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.nfc.Tag;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareTag;
import card.api.ApiException;

import java.io.IOException;
import java.util.List;

public class MifareCardModel extends BaseCardModel {
    public static MifareCardModel create(Context context) {
        MifareCardModel model = new MifareCardModel();
        model.init(context, null);
        return model;
    }

    @Override
    public List<CardInfo> getUpdatedCards(CardInfo cardInfo) {
        List<CardInfo> cardInfos = super.getUpdatedCards(cardInfo);

        // parseList groups the cards by type. Only the MIFARECARD group is returned, cast from the
        // raw grouping to a list.
        return (List) parseList(cardInfos).get(CardGroupType.MIFARECARD);
    }

    /**
     * Issuance is decided by the tag itself and may throw ApiException.
     */
    public boolean checkIssued(MifareTag mifareTag) throws ApiException {
        return mifareTag.isIssued(getContext()).isExist();
    }

    public MifareTag parseTag(Tag tag, int cardType) throws IOException, ApiException {
        return MifareTag.parseTag(tag, cardType);
    }


}
