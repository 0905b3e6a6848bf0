/*
 * Runs the card-details check step of binding a bank card. It turns the user's input items into a
 * keyed map, prepares the pay applet in the background, has the UP TSM addon encrypt pipe-joined
 * card fields, and enrolls the card or binds identity through the service manager. Each outcome
 * goes to listeners through notifyChanged with one of the DATA_ID_* codes, most often with a
 * result code and message in mModelBundle. encryptData depends on the preparation state: while
 * preparation is pending it returns, the background preparation then resumes encryption itself,
 * and after a failed preparation it starts preparation again. enrollUPCard sends the cipher stored
 * by the encryption callbacks, so an encryption must succeed before it is called.
 */
package com.miui.tsmclient.model.bankcard;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.LogUtils;
import com.dalmedor.smartcard.Coder;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.request.CheckUserPhoneNumberRequestParams;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.CheckPhoneNumberResult;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindBankCardCheckInfoModel extends BaseBindBankCardModel {
    /**
     * Event ids handed to notifyChanged; listeners tell outcomes apart only by these values, so
     * each one must stay distinct within this model.
     */
    public static final int DATA_ID_STOP_INSTALL = 11;
    public static final int DATA_ID_CHECK_PHONE_NUM_RESULT = 12;
    public static final int DATA_ID_ENCRYPT_DATA_SUCCESS = 13;
    public static final int DATA_ID_ENCRYPT_DATA_FAIL = 14;
    public static final int DATA_ID_BIND_IDENTITY_INFO_RESULT = 15;
    public static final int DATA_ID_PULL_PERSON_DATA_SUCCESS = 16;
    public static final int DATA_ID_ENCRYPT_TWO_ELEMENTS_SUCCESS = 17;
    public static final int DATA_ID_QUERY_PHONE_NUMBER_SUCCESS = 18;
    public static final int DATA_ID_QUERY_PHONE_NUMBER_FAILED = 19;
    public static final int DATA_ID_BIND_CARD_CHECK_UP_TSM_ADDON_RESULT = 20;

    // 0: preparing, 1: prepared, -1: prepare failed
    private int mPrepareResult = 0;
    /**
     * Bundle key under which checkUserPhoneNumber returns the verify status reported by the addon,
     * set only when the addon returned a result object.
     */
    public static final String KEY_VERIFY_STATUS = "verifyStatus";

    /**
     * Bundle keys filled by getBindCardPhoneNumber when the card detail query succeeds with a
     * contact number.
     */
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_FAKE_PAN = "fake_pan";

    /**
     * Keys of mInputViewContents, assigned from input item types by parseBankCardInputItemInfo;
     * the other methods read the user's input only through these keys.
     */
    private final String KEY_CONTENT_VALID = "valid";
    private final String KEY_CONTENT_PHONE = "phone";
    private final String KEY_CONTENT_CVN2 = "cnv2";
    private final String KEY_CONTENT_NAME = "name";
    private final String KEY_CONTENT_ID_CARD_NUM = "id_card";
    /**
     * Rebuilt from scratch on every parse, so it holds only the current input items; null before
     * the first parse and after onRelease. preparePayApplet treats a non-empty map as a sign that
     * encryption was already requested.
     */
    private HashMap<String, String> mInputViewContents;
    /**
     * First cipher string returned by the addon; enrollUPCard sends it as hex-decoded bytes and
     * getEncryptTwoElements returns it.
     */
    private String mUPCipherData;
    /**
     * Set only by encryptTwoElements for card type 2, stored exactly as passed in.
     */
    private String mUPCipherCVN2;
    /**
     * Created in onInit and handed out by getInputItemList so the UI can fill it; every parse
     * reads from this same list.
     */
    private List<BankCardInputItemInfo> mInputItemListData;
    /**
     * Changes the string layout built by encryptData and is sent to preparePayApplet under
     * "extras_key_remove_session".
     */
    private boolean mIsFromFastBindCard;

    @Override
    protected void onInit() {
        super.onInit();
        mInputItemListData = new ArrayList<BankCardInputItemInfo>();
    }

    @Override
    public void initUpTsmAddon() {
        super.initUpTsmAddon();

        // Preparation starts as soon as the addon is initialised, so it can run while the user is
        // still typing.
        preparePayApplet();
    }

    public List<BankCardInputItemInfo> getInputItemList() {
        return mInputItemListData;
    }

    public void setFromFastBindCard(boolean isFromFastBindCard) {
        mIsFromFastBindCard = isFromFastBindCard;
    }

    private void preparePayApplet() {
        LogUtils.v("preparePayApplet");

        // Reset to preparing so that encryptData calls made during this run return early instead
        // of acting on an older result.
        mPrepareResult = 0;
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The flag is read inside the runnable, so the value in effect when the background
                // work starts is the one sent.
                mModelBundle.putBoolean("extras_key_remove_session", mIsFromFastBindCard);
                ServiceResult response = mDalmeDorServiceManager.preparePayApplet(mCardInfo, mModelBundle);
                if (response.isSuccess()) {
                    mPrepareResult = 1;
                    // encryptData parses input before it checks the state, so a non-empty map
                    // means encryption was requested while preparing; it resumes here instead of
                    // being lost. On failure, the stop event is raised only in that case;
                    // otherwise the failure stays silent until the next encryptData call starts
                    // preparation again.
                    if (mInputViewContents != null && mInputViewContents.size() > 0) {
                        encryptData();
                    }
                } else {
                    mPrepareResult = -1;
                    if (mInputViewContents != null && mInputViewContents.size() > 0) {
                        mModelBundle = new Bundle();
                        mModelBundle.putInt("model_result_code", response.code);
                        mModelBundle.putString("model_result_message", response.message);
                        notifyChanged(DATA_ID_STOP_INSTALL, mModelBundle);
                    }
                }
            }
        });
    }

    @Override
    protected void onUpTsmInitSucceed(Bundle resultBundle) {
        // Success and failure both forward the addon's own bundle under the same id, so listeners
        // must read its contents to tell them apart.
        notifyChanged(DATA_ID_BIND_CARD_CHECK_UP_TSM_ADDON_RESULT, resultBundle);
    }

    @Override
    protected void onUpTsmInitFaileed(Bundle resultBundle) {
        notifyChanged(DATA_ID_BIND_CARD_CHECK_UP_TSM_ADDON_RESULT, resultBundle);
    }

    /**
     * Acts only for issuer channel 1; any other channel sends nothing and raises no event. Input
     * is parsed before the state check so that a later background preparation can detect the
     * pending request.
     */
    public void encryptData() {
        if (mCardInfo.mIssuerChannel == 1) {
            parseBankCardInputItemInfo(mInputItemListData);
            if (mPrepareResult == 0) {
                return;
            }
            if (mPrepareResult == -1) {
                preparePayApplet();
                return;
            }
            EncryptDataRequestParams params = new EncryptDataRequestParams();
            List<String> data = new ArrayList<String>();
            String encryptData = "";
            // Card type 1 gives "PAN|phone", or "refId|phone|" on fast bind. Other types split the
            // validity value into month and year, e.g. "1226" gives "PAN|1226|phone", or
            // "refId|phone|1226" on fast bind. An empty validity value gives "PAN||phone".
            if (mCardInfo.mBankCardType == 1) {
                if (mIsFromFastBindCard) {
                    encryptData = (mCardInfo.mVCReferenceId + "|")
                            + mInputViewContents.get(KEY_CONTENT_PHONE) + "|";
                } else {
                    encryptData = (mCardInfo.mBankCardPan + "|")
                            + mInputViewContents.get(KEY_CONTENT_PHONE);
                }
            } else {
                String month = "";
                String year = "";
                String valid = mInputViewContents.get(KEY_CONTENT_VALID);
                if (!TextUtils.isEmpty(valid)) {
                    // The first two characters are taken as the month, so a non-empty validity
                    // value needs at least two characters.
                    month = valid.substring(0, 2);
                    year = valid.substring(2);
                }
                if (mIsFromFastBindCard) {
                    encryptData = (mCardInfo.mVCReferenceId + "|")
                            + mInputViewContents.get(KEY_CONTENT_PHONE) + "|" + month + year;
                } else {
                    encryptData = (mCardInfo.mBankCardPan + "|")
                            + month + year + "|" + mInputViewContents.get(KEY_CONTENT_PHONE);
                }
            }
            data.add(encryptData);
            params.setData(data);
            mModelBundle = new Bundle();
            try {
                mUpTsmAddon.encryptData(params, new ITsmCallback() {
                    @Override
                    public void onResult(Bundle resultData) throws RemoteException {
                        EncryptDataResult encryptDataresult = resultData.getParcelable("result");
                        // Only the first entry of the encrypted list is kept; a null result object
                        // stops the install with code -1 and no message.
                        mUPCipherData = encryptDataresult == null ? null : encryptDataresult.getEncryptData().get(0);
                        if (mUPCipherData != null) {
                            notifyChanged(DATA_ID_ENCRYPT_DATA_SUCCESS);
                        } else {
                            mModelBundle.putInt("model_result_code", -1);
                            notifyChanged(DATA_ID_STOP_INSTALL, mModelBundle);
                        }
                        // The success analytics entry is written whenever onResult runs, including
                        // when the result object was null and a stop event was sent.
                        AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "encryptDataUP"));
                        TSMDataStatInterface.getInstance().recordStringEvent(8, "1");
                    }

                    @Override
                    public void onError(String requestCode, String errorDesc) throws RemoteException {
                        mModelBundle.putInt("model_result_code", -1);
                        // The message joins the addon's request code and error description, e.g.
                        // "code, description".
                        mModelBundle.putString("model_result_message", requestCode + ", "+ errorDesc);
                        notifyChanged(DATA_ID_STOP_INSTALL, mModelBundle);
                        AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "encryptDataUP"));
                        TSMDataStatInterface.getInstance().recordStringEvent(8, "-1");
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            } catch (RemoteException e) {
                // A RemoteException from the call itself raises the same stop event, with code -1
                // and no message.
                LogUtils.e("Remote exception when encrypt data using UP tsm addon", e);
                mModelBundle.putInt("model_result_code", -1);
                notifyChanged(DATA_ID_STOP_INSTALL, mModelBundle);
            }
        }
    }

    /**
     * Writes the stored cipher into the caller's bundle as bytes under "cipher_card_info", then
     * enrolls in the background. Success raises PULL_PERSON_DATA_SUCCESS with no bundle; failure
     * raises STOP_INSTALL with the service code and message.
     */
    public void enrollUPCard(final Bundle extras) {
        // The hex conversion runs on the calling thread before any background work, using the
        // cipher from the latest encryption.
        extras.putByteArray("cipher_card_info", Coder.hexStringToBytes(mUPCipherData));

        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {

            @Override
            public void run() {
                ServiceResult response = mDalmeDorServiceManager.enrollUPBankCard(mCardInfo, extras);
                if (response.isSuccess()) {
                    notifyChanged(DATA_ID_PULL_PERSON_DATA_SUCCESS);
                } else {
                    LogUtils.e("enrollUPCard failed! errorCode:" + response.code + ", errorMsg:" + response.message);
                    mModelBundle.putInt("model_result_code", response.code);
                    mModelBundle.putString("model_result_message", response.message);
                    notifyChanged(DATA_ID_STOP_INSTALL, mModelBundle);
                }
            }
        });
    }

    /**
     * Sends the name and ID number from the current input items. The result is always reported
     * under BIND_IDENTITY_INFO_RESULT, with code 0 on success or the service code and message on
     * failure.
     */
    public void bindIdentityInfo() {
        if (null != mInputItemListData) {
            parseBankCardInputItemInfo(mInputItemListData);
        }
        final Bundle extras = new Bundle();
        // Relies on mInputViewContents having been built; it is rebuilt here whenever the item
        // list exists.
        extras.putString("name", mInputViewContents.get(KEY_CONTENT_NAME));
        extras.putString("id_card_no", mInputViewContents.get(KEY_CONTENT_ID_CARD_NUM));

        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                ServiceResult response = mDalmeDorServiceManager.bindIdentityInfo(mCardInfo, extras);
                if (response.isSuccess()) {
                    mModelBundle.putInt("model_result_code", 0);
                } else {
                    LogUtils.e("bindIdentityInfo onFail! errorCode:" + response.code + ", errorMsg:" + response.message);
                    mModelBundle.putInt("model_result_code", response.code);
                    mModelBundle.putString("model_result_message", response.message);
                }
                notifyChanged(DATA_ID_BIND_IDENTITY_INFO_RESULT, mModelBundle);
            }
        });
    }

    public void checkUserPhoneNumber(String clearPhoneNumber) {
        // An empty number is answered at once with code -1, without calling the addon; this case
        // writes into the existing mModelBundle rather than a new one.
        if (TextUtils.isEmpty(clearPhoneNumber)) {
            LogUtils.e("when check user phone number is null");
            mModelBundle.putInt("model_result_code", -1);
            notifyChanged(DATA_ID_CHECK_PHONE_NUM_RESULT, mModelBundle);
            return;
        }

        CheckUserPhoneNumberRequestParams params = new CheckUserPhoneNumberRequestParams();
        params.setPhoneNumber(clearPhoneNumber);
        mModelBundle = new Bundle();
        try {
            mUpTsmAddon.checkUserPhoneNumber(params, new ITsmCallback() {
                @Override
                public void onResult(Bundle resultData) throws RemoteException {
                    // Code 0 means the addon answered, not that the number matched; the verify
                    // status carries the match outcome.
                    CheckPhoneNumberResult result = resultData.getParcelable("result");
                    if (result == null) {
                        mModelBundle.putInt("model_result_code", -1);
                    } else {
                        mModelBundle.putInt("model_result_code", 0);
                        mModelBundle.putInt(KEY_VERIFY_STATUS, result.getVerifyStatus());
                    }
                    notifyChanged(DATA_ID_CHECK_PHONE_NUM_RESULT, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "checkUserPhoneNumber"));
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "1");
                }

                @Override
                public void onError(String requestCode, String errorDesc) throws RemoteException {
                    // Addon errors and RemoteExceptions both report code -1 under the same id,
                    // with no message.
                    mModelBundle.putInt("model_result_code", -1);
                    notifyChanged(DATA_ID_CHECK_PHONE_NUM_RESULT, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "checkUserPhoneNumber"));
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "-1");
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            LogUtils.e("Remote exception when check user phone number", e);
            mModelBundle.putInt("model_result_code", -1);
            notifyChanged(DATA_ID_CHECK_PHONE_NUM_RESULT, mModelBundle);
        }
    }

    /**
     * Encrypts only "PAN|phone"; for card type 2 the CVN2 value is kept exactly as passed in and
     * returned next to the cipher by getEncryptTwoElements.
     */
    public void encryptTwoElements(String cnv2) {
        if (mCardInfo.mIssuerChannel == 1) {
            if (null != mInputItemListData) {
                parseBankCardInputItemInfo(mInputItemListData);
            }
            EncryptDataRequestParams params = new EncryptDataRequestParams();
            List<String> data = new ArrayList<String>();
            String encryptData = "";
            encryptData = (mCardInfo.mBankCardPan + "|")
                    + mInputViewContents.get(KEY_CONTENT_PHONE);
            if (mCardInfo.mBankCardType == 2) {
                // For card types other than 2 the CVN2 field keeps whatever value it already had.
                mUPCipherCVN2 = cnv2;
            }
            data.add(encryptData);
            params.setData(data);
            mModelBundle = new Bundle();
            try {
                mUpTsmAddon.encryptData(params, new ITsmCallback() {
                    @Override
                    public void onResult(Bundle resultData) throws RemoteException {
                        EncryptDataResult encryptDataresult = resultData.getParcelable("result");
                        if (encryptDataresult == null) {
                            mModelBundle.putInt("model_result_code", -1);
                            notifyChanged(DATA_ID_ENCRYPT_DATA_FAIL, mModelBundle);
                        } else if (encryptDataresult.getEncryptData().size() == 1) {
                            mUPCipherData = encryptDataresult.getEncryptData().get(0);
                            mModelBundle.putInt("model_result_code", -1);
                            notifyChanged(DATA_ID_ENCRYPT_TWO_ELEMENTS_SUCCESS, mModelBundle);
                        }
                        AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "encryptTwoDataUP"));
                        TSMDataStatInterface.getInstance().recordStringEvent(8, "1");
                    }

                    @Override
                    public void onError(String requestCode, String errorDesc) throws RemoteException {

                        mModelBundle.putInt("model_result_code", -1);
                        mModelBundle.putString("model_result_message", requestCode + ", " + errorDesc);
                        notifyChanged(DATA_ID_ENCRYPT_DATA_FAIL, mModelBundle);
                        AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "encryptTwoDataUP"));
                        TSMDataStatInterface.getInstance().recordStringEvent(8, "-1");
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            } catch (RemoteException e) {
                // A RemoteException here is only logged, so listeners receive no event for it.
                LogUtils.e("Remote exception when encrypt data using UP tsm addon", e);
            }
        }
    }

    /**
     * Cipher first, then CVN2; null or empty values are skipped, so the list holds zero to two
     * entries.
     */
    public List<String> getEncryptTwoElements() {
        List<String> cipherDatas = new ArrayList<String>();
        if (!TextUtils.isEmpty(mUPCipherData)) {
            cipherDatas.add(mUPCipherData);
        }
        if (!TextUtils.isEmpty(mUPCipherCVN2)) {
            cipherDatas.add(mUPCipherCVN2);
        }
        return cipherDatas;
    }

    /**
     * Builds "PAN|phone|type|idcard|name". A "0" is put before every input type except 99: type 1
     * gives "01", 99 stays "99", and 12 gives "012". Returns an empty list for issuer channels
     * other than 1.
     */
    public List<String> getInputViewContent(int inputType) {
        List<String> inputViewContents = new ArrayList<String>();
        if (mCardInfo.mIssuerChannel == 1) {
            if (null != mInputItemListData) {
                parseBankCardInputItemInfo(mInputItemListData);
            }
            String referenceId = mCardInfo.mBankCardPan;
            StringBuilder builder = new StringBuilder();
            builder.append((referenceId + "|") + mInputViewContents.get(KEY_CONTENT_PHONE) + "|")
                    .append(inputType == 99 ? "" : "0").append(inputType).append("|");

            builder.append(mInputViewContents.get(KEY_CONTENT_ID_CARD_NUM) + "|");

            builder.append(mInputViewContents.get(KEY_CONTENT_NAME));

            inputViewContents.add(builder.toString());
            // Type 2 cards get a second entry with year before month, e.g. "1226" becomes "2612",
            // the reverse of the month-then-year order used by encryptData.
            if (mCardInfo.mBankCardType == 2) {
                // Expects a validity value of at least two characters for type 2 cards.
                String valid = mInputViewContents.get(KEY_CONTENT_VALID);
                String month = valid.substring(0, 2);
                String year = valid.substring(2);
                inputViewContents.add(year + month);
            }
        }
        return inputViewContents;
    }

    /**
     * Maps five item types to content keys and ignores all others. When two items share a type,
     * the later one overwrites the earlier, and values are stored in clear format.
     */
    private void parseBankCardInputItemInfo(List<BankCardInputItemInfo> inputCardInfoList) {
        // A new map on each call, so items removed from the list do not leave stale values behind.
        mInputViewContents = new HashMap<String, String>();
        for (BankCardInputItemInfo info : inputCardInfoList) {
            BankCardInputItemInfo.ItemType itemType = info.getType();
            String key = null;
            switch (itemType) {
                case VALID:
                    key = KEY_CONTENT_VALID;
                    break;
                case ACCOUNT_OWNER_NAME:
                    key = KEY_CONTENT_NAME;
                    break;
                case PHONE:
                    key = KEY_CONTENT_PHONE;
                    break;
                case CVV2:
                    key = KEY_CONTENT_CVN2;
                    break;
                case ID_CARD_NUM:
                    key = KEY_CONTENT_ID_CARD_NUM;
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(key)) {
                mInputViewContents.put(key, info.getClearFormatContent());
            }
        }
    }

    /**
     * Queries the card details in the background. A failed query or an empty contact number raises
     * QUERY_PHONE_NUMBER_FAILED with the service code; otherwise the contact number and fake PAN
     * are returned under the EXTRA_* keys.
     */
    public void getBindCardPhoneNumber() {
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {

            @Override
            public void run() {

                ServiceResult baseRsp = mDalmeDorServiceManager.queryCardDetail(mCardInfo);
                // The first data element is cast before the success check, so this path expects
                // the service result to carry a response object in data[0] even when the query
                // fails.
                TsmRpcModels.UpCardMoreInfoResponse upCardInfo = (TsmRpcModels.UpCardMoreInfoResponse) baseRsp.data[0];
                if (!baseRsp.isSuccess() || TextUtils.isEmpty(upCardInfo.getContactNumber())) {
                    LogUtils.e("getBindCardPhoneNumber failed! errorCode:" + baseRsp.code + ", errorMsg:" + baseRsp.message);
                    mModelBundle.putInt("model_result_code", baseRsp.code);
                    mModelBundle.putString("model_result_message", baseRsp.message);
                    notifyChanged(DATA_ID_QUERY_PHONE_NUMBER_FAILED, mModelBundle);
                } else {
                    mModelBundle.putString(EXTRA_PHONE_NUMBER, upCardInfo.getContactNumber());
                    mModelBundle.putString(EXTRA_FAKE_PAN, upCardInfo.getFakePan());
                    notifyChanged(DATA_ID_QUERY_PHONE_NUMBER_SUCCESS, mModelBundle);
                }

            }
        });
    }

    @Override
    protected void onRelease() {
        // Clears the parsed input and the cipher, so a later enrollUPCard needs a fresh
        // encryption; the CVN2 value and the item list are kept.
        super.onRelease();
        mInputViewContents = null;
        mUPCipherData = null;
    }
}
