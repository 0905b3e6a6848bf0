/*
 * Operations for reading a Mifare door card from an NFC Tag: prepare, and start, block and reset
 * polling. Also parse a tag, check whether it is issued, pull authentication keys, query products,
 * calculation tasks and data collection config, and update a card.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import android.nfc.Tag;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;

import mvp.BasePresenter;

public interface IMifareTagPresenter extends BasePresenter {
    void blockPoll();

    void checkIfSupportToCopyEncryptCard();

    void checkIssued(MifareTag mifareTag);

    void parseTag(Tag tag, int type);

    void prepare();

    void pullAuthenticateKeys(Tag tag, MifareCardInfo mifareCardInfo);

    void queryCalculationTask();

    void queryCardProductList(int type);

    void queryDataCollectionConfig();

    void resetBlockPoll();

    void startPoll();

    void updateCard(CardInfo cardInfo, Bundle extras);
}
