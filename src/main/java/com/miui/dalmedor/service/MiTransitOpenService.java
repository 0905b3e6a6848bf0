package com.miui.dalmedor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalmedor.smartcard.Coder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.SeInfoResponse;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.open.IMiTransitOpenService;
import com.miui.tsmclient.open.OpenConstants;

import java.util.Arrays;
import java.util.Map;

import network.RequestManager;
import response.BaseResponse;
import tsm.request.BusCardServiceAvailableRequest;
import tsm.request.VerifySpInfoRequest;
import tsm.request.WrapSeInfoRequest;

/**
 * The transit-card open service partner apps bind (IMiTransitOpenService). The caller names its
 * service provider id (spId, its own package) and the transit card it serves (cardType); the
 * server must know the app's signature for that spId. It may then ask whether the card's service
 * is available, for the element's wrapped SE info, issue its card onto this phone, recharge or
 * delete it, and read the card's data (dataType: card number, balance, validity, trade records).
 * Every call answers JSON: resultCode (0 is success), resultMsg and data.
 */
public class MiTransitOpenService extends Service {
    private static final int RESULT_BAD_REQUEST = 1;
    private static final int RESULT_CARD_NOT_ISSUED = 4;
    private static final int RESULT_CARD_ISSUED = 5;
    private static final int RESULT_APP_NOT_TRUSTED = 20;
    private static final int RESULT_NFC_NOT_SUPPORTED = 22;

    private final IBinder binder = new TransitOpenBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private class TransitOpenBinder extends IMiTransitOpenService.Stub {
        @Override
        public String getServiceStatus(Map extras) {
            String refused = checkCaller(extras);
            return refused != null ? refused : available(extras, null);
        }

        @Override
        public String getSeid(Map extras) {
            String refused = checkCaller(extras);
            if (refused != null) {
                return refused;
            }
            try {
                SeInfoResponse info = RequestManager.getInstance(getApplicationContext()).execute(new WrapSeInfoRequest(
                        get(extras, OpenConstants.SP_ID), get(extras, OpenConstants.CARD_TYPE), cplc())).getResponse();
                return info == null ? answer(ErrorMessages.ERROR_NETWORK, null, null)
                        : answer(info.isSuccess() ? 0 : info.getErrorCode(), info.getErrorDesc(), info.getData());
            } catch (Exception e) {
                Logger.logError("MiTransitOpenService getSeid failed", e);
                return answer(ErrorMessages.ERROR_NETWORK, e.getMessage(), null);
            }
        }

        @Override
        public String preIssueCard(Map extras) {
            String refused = checkCaller(extras);
            if (refused != null) {
                return refused;
            }
            if (card(extras).mHasIssue) {
                return answer(RESULT_CARD_ISSUED, null, null);
            }
            return available(extras, "ISSUE");
        }

        @Override
        public String issueCard(Map extras) {
            String refused = checkCaller(extras);
            if (refused != null) {
                return refused;
            }
            CardInfo card = card(extras);
            if (card.mHasIssue) {
                return answer(RESULT_CARD_ISSUED, null, null);
            }
            Bundle params = new Bundle();
            for (String key : new String[]{OpenConstants.ISSUER_TOKEN, OpenConstants.BUSINESS_ID, OpenConstants.PRODUCT_ID}) {
                params.putString(key, get(extras, key));
            }
            return result(CardInfoManager.getInstance(getApplicationContext()).issue(card, params));
        }

        @Override
        public String recharge(Map extras) {
            String refused = checkIssued(extras);
            return refused != null ? refused
                    : result(CardInfoManager.getInstance(getApplicationContext()).recharge(card(extras)));
        }

        @Override
        public String deleteCard(Map extras) {
            String refused = checkIssued(extras);
            return refused != null ? refused
                    : result(CardInfoManager.getInstance(getApplicationContext()).deleteCard(card(extras), new Bundle()));
        }

        @Override
        public String queryCardInfo(Map extras) {
            String refused = checkIssued(extras);
            if (refused != null) {
                return refused;
            }
            CardInfo card = card(extras);
            int dataType;
            try {
                dataType = Integer.parseInt(String.valueOf(extras.get(OpenConstants.DATA_TYPE)));
            } catch (NumberFormatException e) {
                return answer(RESULT_BAD_REQUEST, null, null);
            }
            JsonObject data = new JsonObject();
            if ((dataType & OpenConstants.DATA_TYPE_CARD_NO) != 0) {
                data.addProperty("cardNo", card.mCardNo);
            }
            if ((dataType & OpenConstants.DATA_TYPE_BALANCE) != 0) {
                data.addProperty("balance", card.mCardBalance);
            }
            if ((dataType & OpenConstants.DATA_TYPE_VALIDITY_DATE) != 0) {
                data.addProperty("startDate", card.mStartDate);
                data.addProperty("endDate", card.mEndDate);
            }
            if ((dataType & OpenConstants.DATA_TYPE_TRADE_RECORDS) != 0) {
                data.add("tradeRecords", new Gson().toJsonTree(card.mTradeLogs));
            }
            return answer(0, null, data);
        }
    }

    /** The refusal of a caller that is not a verified partner app, or null. */
    private String checkCaller(Map extras) {
        if (!AppEnvironment.isLoggedIn()) {
            return answer(RESULT_NFC_NOT_SUPPORTED, null, null);
        }
        String spId = get(extras, OpenConstants.SP_ID);
        String cardType = get(extras, OpenConstants.CARD_TYPE);
        if (TextUtils.isEmpty(spId) || TextUtils.isEmpty(cardType)) {
            return answer(RESULT_BAD_REQUEST, null, null);
        }
        PackageManager pm = getPackageManager();
        String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
        long token = Binder.clearCallingIdentity();
        try {
            if (packages == null || !Arrays.asList(packages).contains(spId)) {
                return answer(RESULT_APP_NOT_TRUSTED, null, null);
            }
            PackageInfo info = pm.getPackageInfo(spId, PackageManager.GET_SIGNATURES);
            String sign = Coder.bytesToHexString(info.signatures[0].toByteArray());
            BaseResponse verified = RequestManager.getInstance(this).execute(new VerifySpInfoRequest(spId, cardType, sign)).getResponse();
            if (verified == null || !verified.isSuccess()) {
                return answer(verified == null ? RESULT_APP_NOT_TRUSTED : verified.getErrorCode(),
                        verified == null ? null : verified.getErrorDesc(), null);
            }
            // A card type the phone knows no card or configuration of is not served.
            return card(extras) == null ? answer(RESULT_BAD_REQUEST, null, null) : null;
        } catch (Exception e) {
            Logger.logError("MiTransitOpenService checkCaller failed", e);
            return answer(RESULT_APP_NOT_TRUSTED, null, null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /** The refusal of an unverified caller or of a card not issued on this phone, or null. */
    private String checkIssued(Map extras) {
        String refused = checkCaller(extras);
        return refused != null || card(extras).mHasIssue ? refused : answer(RESULT_CARD_NOT_ISSUED, null, null);
    }

    /** Whether the server serves the card (for the action, when one is named). */
    private String available(Map extras, String action) {
        try {
            BaseResponse answer = RequestManager.getInstance(this).execute(new BusCardServiceAvailableRequest(
                    get(extras, OpenConstants.SP_ID), get(extras, OpenConstants.CARD_TYPE), cplc(), action)).getResponse();
            return answer == null ? answer(ErrorMessages.ERROR_NETWORK, null, null)
                    : answer(answer.isSuccess() ? 0 : answer.getErrorCode(), answer.getErrorDesc(), null);
        } catch (Exception e) {
            Logger.logError("MiTransitOpenService service check failed", e);
            return answer(ErrorMessages.ERROR_NETWORK, e.getMessage(), null);
        }
    }

    /** The card of the caller's card type: the one this phone holds, else a new one of that type (null if unknown). */
    private CardInfo card(Map extras) {
        String cardType = get(extras, OpenConstants.CARD_TYPE);
        CardInfo card = CardInfoManager.getInstance(getApplicationContext()).getTransCard(cardType);
        return card != null ? card : CardInfoFactory.makeCardInfo(cardType, null);
    }

    private static String cplc() throws Exception {
        return new CardInfo("DUMMY").getTerminal().getCPLC();
    }

    private static String get(Map extras, String key) {
        Object value = extras == null ? null : extras.get(key);
        return value == null ? null : value.toString();
    }

    private String result(ServiceResult result) {
        return answer(result.code, result.message, result.data != null && result.data.length > 0 ? result.data[0] : null);
    }

    private String answer(int code, String message, Object data) {
        Context context = getApplicationContext();
        JsonObject json = new JsonObject();
        json.addProperty("resultCode", code);
        json.addProperty("resultMsg", code == 0 ? "" : ErrorMessages.getErrorMessage(context, code, message));
        if (data != null) {
            json.add("data", data instanceof JsonObject ? (JsonObject) data : new Gson().toJsonTree(data));
        }
        return json.toString();
    }
}
