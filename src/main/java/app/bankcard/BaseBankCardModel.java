/*
 * Prepares the payment applet and encrypts bank card input through the UnionPay TSM service, then
 * reports each outcome through sendResult or sendCode. tokenState tracks the preparation: it is 0
 * while a fetch is pending, 1 after preparePayApplet succeeds and -1 after it fails.
 * encryptBankCardData rebuilds cardFields from inputItems, then drops the request, restarts
 * preparation, or encrypts. When a preparation finishes and cardFields is already filled,
 * checkTokenSupport calls encryptBankCardData itself, so input entered during the fetch is still
 * encrypted. Subclasses reuse cardFields, cipherPan and the field keys.
 */
package app.bankcard;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.LogUtil;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.bankcard2.UnionPayTsmManager;

/**
 * 银行卡卡管类
 */
public abstract class BaseBankCardModel extends BaseBindBankCardModel {
    // 请求准备
    protected int tokenState = 0;

    /**
     * When true, encryptBankCardData puts mVCReferenceId in place of the PAN in the string it
     * encrypts.
     */
    protected boolean virtualCardMode;
    /**
     * Built from inputItems by buildFieldMap and keyed by the key fields below; each build
     * replaces the whole map.
     */
    protected HashMap<String, String> cardFields;
    /**
     * Holds the first entry of the last encryption result, so it is null after a result that
     * carried no data.
     */
    protected String cipherPan;
    /**
     * Created empty in init; buildFieldMap reads it, so callers fill it before any encryption or
     * parameter build.
     */
    protected List<BankCardInputItemInfo> inputItems;

    protected final String validKey;
    protected final String phoneKey;
    protected final String cvv2Key;
    protected final String nameKey;
    protected final String idCardKey;

    /**
     * Fixes the keys that buildFieldMap writes under and that readers look up, so both sides use
     * the same fields.
     */
    public BaseBankCardModel() {
        validKey = "valid";
        phoneKey = "phone";
        cvv2Key = "cnv2";
        nameKey = "name";
        idCardKey = "id_card";
    }

    public void preparePayApplet(final Bundle bundle) {
        LogUtil.debug("preparePayApplet");

        // Reset to 0 before the fetch is queued, so encryptBankCardData drops requests made while
        // the fetch runs. A held token is kept when the support flag is set.
        if (tokenState != 1 || bundle == null || !bundle.getBoolean("isSupportToken2")) {
            tokenState = 0;
        }
        // A fresh bundle keeps the results of an earlier request out of this report;
        // checkTokenSupport fills it.
        resultBundle = new Bundle();
        execute(() -> {
            checkTokenSupport(bundle);
        });
    }

    /**
     * Runs inside execute. Because && binds tighter than ||, preparePayApplet is called when the
     * support flag is off, or when no token is held and the user is logged in; otherwise 16 is
     * reported at once. A null bundle counts as the flag being off, so prepareDefault always
     * prepares again.
     */
    private void checkTokenSupport(Bundle bundle) {
        boolean isSupportToken2 = bundle != null && bundle.getBoolean("isSupportToken2");

        if (tokenState != 1 && AppEnvironment.isLoggedIn() || !isSupportToken2) {
            ServiceResult result = session.preparePayApplet(cardInfo, resultBundle);

            if (result.isSuccess()) {
                tokenState = 1;

                // Card input already mapped, for example by an encryption dropped while tokenState
                // was 0, is encrypted now rather than reported as a token result.
                if (cardFields != null && cardFields.size() > 0) {
                    // 有卡数据 随即RequestTsmChannelEncryptData
                    encryptBankCardData();
                } else if (isSupportToken2) {
                    sendResult(16, resultBundle);
                }
            } else {
                tokenState = -1;

                // A new bundle so that only the failure code and message are reported.
                resultBundle = new Bundle();

                resultBundle.putInt("model_result_code", result.code);
                resultBundle.putString("model_result_message", result.message);

                // 期间如果发生错误
                if (cardFields != null && cardFields.size() > 0) {
                    sendResult(9, resultBundle);
                } else if (isSupportToken2) {
                    // 否则发送错误token
                    sendResult(17, resultBundle);
                }
            }
        } else {
            sendResult(16, resultBundle);
        }
    }

    public void setVirtualCardMode(boolean virtualCardMode) {
        this.virtualCardMode = virtualCardMode;
    }

    @Override
    protected void init() {
        super.init();

        inputItems = new ArrayList<BankCardInputItemInfo>();
    }

    public void encryptBankCardData() {
        // Only channel 1 is handled; any other channel returns without reporting anything.
        if (cardInfo.mIssuerChannel == 1) {
            // The map is built before the state check so that a dropped request still leaves the
            // input in place, and checkTokenSupport encrypts it once preparation ends.
            buildFieldMap(inputItems);

            if (tokenState == 0) {
                // 正在获取token, 抛弃
                return;
            } else if (tokenState == -1) {
                // 取token错误 重新检查闪付Applet状态
                prepareDefault();
                return;
            }

            EncryptDataRequestParams params = new EncryptDataRequestParams();

            List<String> data = new ArrayList<String>();

            String cardInfo;
            String phone = cardFields.get(phoneKey);
            // Type 1 carries no expiry: virtual mode gives ref|phone| with a trailing separator,
            // otherwise the string is pan|phone.
            if (this.cardInfo.mBankCardType == 1) {
                cardInfo = virtualCardMode
                        ? this.cardInfo.mVCReferenceId + "|" + phone + "|"
                        : this.cardInfo.mBankCardPan + "|" + phone;
            } else {
                // valid is split as MMYY: 0425 gives m 04 and y 25, which are rejoined as 0425, so
                // virtual mode gives ref|phone|0425 and otherwise pan|0425|phone. An empty value
                // leaves both parts empty.
                String valid = cardFields.get(validKey);
                String m = "";
                String y = "";
                if (!TextUtils.isEmpty(valid)) {
                    m = valid.substring(0, 2);
                    y = valid.substring(2);
                }
                cardInfo = virtualCardMode
                        ? this.cardInfo.mVCReferenceId + "|" + phone + "|" + m + y
                        : this.cardInfo.mBankCardPan + "|" + m + y + "|" + phone;
            }

            data.add(cardInfo);

            params.setData(data);

            resultBundle = new Bundle();

            UnionPayTsmManager.getInstance(getContext()).encryptData(params, new UnionPayTsmManager.ResultCallback() {
                @Override
                public void onError(String errorCode, String errorDesc) {
                    resultBundle.putInt("model_result_code", -1);
                    resultBundle.putString("model_result_message", errorCode + ", " + errorDesc);
                    sendResult(9, resultBundle);
                }

                @Override
                public void onResult(Bundle data) {
                    EncryptDataResult result = data.getParcelable("result");
                    // Only the first encrypted entry is used; a null result leaves cipherPan null
                    // and reports 9.
                    String pan = result == null ? null : result.getEncryptData().get(0);
                    cipherPan = pan;
                    if (cipherPan != null) {
                        sendCode(10);
                    } else {
                        resultBundle.putInt("model_result_code", -1);
                        sendResult(9, resultBundle);
                    }
                }
            });
        }
    }

    public int getTokenState() {
        return tokenState;
    }

    /**
     * Stores each item's clear content under the key for its type. Item types without a case keep
     * a null key and are skipped, and when a type repeats, the last item wins.
     */
    protected void buildFieldMap(List<BankCardInputItemInfo> inputItemList) {
        cardFields = new HashMap<>();

        for (BankCardInputItemInfo itemInfo : inputItemList) {
            BankCardInputItemInfo.ItemType type = itemInfo.getType();

            String key = null;

            switch (type) {
                case VALID:
                    key = validKey;
                    break;
                case PHONE:
                    key = phoneKey;
                    break;
                case CVV2:
                    key = cvv2Key;
                    break;
                case ID_CARD_NUM:
                    key = idCardKey;
                    break;
                case ACCOUNT_OWNER_NAME:
                    key = nameKey;
                    break;
            }

            if (!TextUtils.isEmpty(key)) {
                cardFields.put(key, itemInfo.getClearFormatContent());
            }
        }
    }

    /**
     * Prepares with no bundle, so the support flag reads false and preparation runs again.
     */
    public void prepareDefault() {
        preparePayApplet(null);
    }
}
