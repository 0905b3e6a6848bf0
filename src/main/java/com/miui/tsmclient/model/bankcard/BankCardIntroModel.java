/*
 * Loads the quick bank card list for type "BANKCARD" on a background thread and publishes the
 * result through notifyChanged in a fresh Bundle. Success needs both a successful ServiceResult
 * and a non-empty list. In that case the list is stored under DATA_QUERY_QUICK_BANK_CARD with code
 * 0 and sent as event 10. Otherwise the response's own code and message are sent as event 11.
 */
package com.miui.tsmclient.model.bankcard;

import android.os.Bundle;

import com.miui.tsmclient.model.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class BankCardIntroModel extends BaseBindBankCardModel {

    public static final String DATA_QUERY_QUICK_BANK_CARD = "quick_bank_card_datas";
    public static final int DATA_QUERY_QUICK_BANK_CARD_SUCCESS = 10;
    public static final int DATA_QUERY_QUICK_BANK_CARD_FAILED = 11;

    public void queryQuickBankCardList() {
        // A new Bundle per call keeps keys from an earlier query out of this result.
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {

                ServiceResult baseResponse = mDalmeDorServiceManager.queryQuickBankCardList("BANKCARD");
                // Only data[0] is read, cast to a raw List. A missing or empty data gives an
                // empty list.
                List quickBankCardInfos = (baseResponse.data != null && baseResponse.data.length > 0) ? (List) baseResponse.data[0] : new ArrayList<>();

                // A successful response with an empty list still takes the failure branch and
                // passes on the response's code.
                if (baseResponse.isSuccess() && quickBankCardInfos.size() > 0) {
                    // putParcelableArrayList needs an ArrayList, so the raw list is copied. Its
                    // elements must be Parcelable.
                    mModelBundle.putParcelableArrayList(DATA_QUERY_QUICK_BANK_CARD, new ArrayList<>(quickBankCardInfos));
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, 0);
                    notifyChanged(DATA_QUERY_QUICK_BANK_CARD_SUCCESS, mModelBundle);
                } else {
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, baseResponse.code);
                    mModelBundle.putString(KEY_MODEL_RESULT_MESSAGE, baseResponse.message);
                    notifyChanged(DATA_QUERY_QUICK_BANK_CARD_FAILED, mModelBundle);
                }
            }
        });
    }
}
