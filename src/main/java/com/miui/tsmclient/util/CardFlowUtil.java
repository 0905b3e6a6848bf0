/*
 * Supports the bank-card binding flow: it builds the web-page URL that carries a
 * BypassPinMsgRequest, reads the outcome back from the URL the page returns, and starts the
 * SMS-verification, finished and intro screens. startUpPayPage and parseBindResult form a round
 * trip: the request goes out as a query parameter, and the answer comes back Base64-encoded JSON
 * under a parameter of the same name. The intro screen is opened directly and answered through a
 * sticky EventBus event.
 */
package com.miui.tsmclient.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BypassPinMsgRequest;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.entity.eventbus.BindBankCardIntroEvent;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.ui.ValidateSmsActivity;
import com.miui.dalmedor.ui.bankcard.BindBankCardFinishedActivity;
import com.miui.tsmclient.ui.bankcard.BindBankCardIntroActivity;

import com.dalmedor.smartcard.Coder;
import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.ViewUtils;

public class CardFlowUtil {
    public static void startUpPayPage(Fragment fragment, BankCardInfo bankCardInfo, ApplyTokenCollection applyTokenCollection, int requestCode) {
        String url = bankCardInfo.getBankCardTypeWebUrl();
        String bypassPinMsgRequest = BypassPinMsgRequest.createBypassPinMsgRequest(fragment.getContext(), applyTokenCollection, bankCardInfo);
        String assembledUrl;
        try {
            // When the URL already has a query, everything after its first '=' plus the new
            // parameter is URL-encoded as one value. Example: base?t=page becomes base?t= followed
            // by the encoding of page&bypassPinMsgRequest=R, so that & and the second = arrive
            // escaped inside t. Such a URL must contain '='; otherwise substring throws.
            if (url.contains("?")) {
                StringBuilder urlBuilder = new StringBuilder(url.substring(0, url.indexOf("=")));
                urlBuilder.append("=");
                // urlBuilder.length() is the index just past that first '=', so this takes the
                // rest of the original URL.
                StringBuilder encoded = new StringBuilder(url.substring(urlBuilder.length()));
                encoded.append("&bypassPinMsgRequest=");
                encoded.append(bypassPinMsgRequest);
                urlBuilder.append(URLEncoder.encode(encoded.toString(), "UTF-8"));
                assembledUrl = urlBuilder.toString();
            } else {
                // Without a query only the request is encoded, and the URL becomes url +
                // ?bypassPinMsgRequest= + that encoded value.
                StringBuilder urlBuilder = new StringBuilder("?bypassPinMsgRequest=");
                urlBuilder.append(URLEncoder.encode(bypassPinMsgRequest, "UTF-8"));
                urlBuilder.insert(0, url);
                assembledUrl = urlBuilder.toString();
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logException("Token2BindBankCardFragment assembleUPPayUrl error: ", e);
            // Java guarantees UTF-8, so this branch is not reached in practice; if it were, an
            // empty URL would be opened.
            assembledUrl = "";
        }
        // The page's result comes back to the fragment's onActivityResult under requestCode.
        NextPayNavigator.openWebPage(fragment, assembledUrl, bankCardInfo.mBankName, null, requestCode);
    }

    public static void parseBindResult(Context context, String res, UpPayResultCallback callback) {
        try {
            // Any failure here, whether a missing parameter, bad Base64 or bad JSON, goes to the
            // catch and reports the generic parse-failure string. Exceptions thrown by the
            // callbacks are caught as well, so onError can follow an onSuccess that threw.
            String responseJson = Coder.decodeBase64(Uri.parse(res).getQueryParameter("bypassPinMsgRequest"));
            BypassPinMsgRequest bypassPinMsgRequest = BypassPinMsgRequest.fromJson(responseJson);
            // A null parse result calls neither callback.
            if (bypassPinMsgRequest != null) {
                // Only response code "00" counts as success; any other code passes the server's
                // message to onError.
                if (TextUtils.equals(bypassPinMsgRequest.getRespCode(), "00")) {
                    callback.onSuccess();
                } else {
                    callback.onError(bypassPinMsgRequest.getRespMsg());
                }
            }
        } catch (Exception e) {
            callback.onError(context.getString(R.string.token2_bind_bank_card_parse_url_failure));
            Logger.logException("Token2BindBankCardCommonUtils parseUrl fail:", e);
        }
    }


    public static void routeToSmsPage(Fragment fragment, BankCardInfo bankCardInfo, String extraApplyChannel, String riskInfoEncryptedData, TsmRpcModels.CardNumSource cardNumSource) {
        Logger.log("routeToSmsPage");
        // The risk info is derived from where the card number came from.
        RiskInfo subChannel = RiskInfo.getRiskInfo(cardNumSource);
        Intent intent = new Intent(fragment.getActivity(), ValidateSmsActivity.class);
        intent.putExtra("card_info", bankCardInfo);
        intent.putExtra("validate_sms_title", fragment.getString(R.string.verify_sms_code));
        intent.putExtra("validate_sms_request_type", ValidateSmsActivity.TransferAction.BIND_BANK_CARD);
        intent.putExtra("risk_info", subChannel);
        intent.putExtra("encryptedData", riskInfoEncryptedData);
        intent.putExtra("isSupportToken2", true);
        intent.putExtra("extra_apply_channel", extraApplyChannel);
        intent.putExtra("card_num_source", cardNumSource);
        // The risk info always goes in as a direct extra and, unless the environment says to skip
        // it, again inside a "data" bundle; readers must cope with that bundle being absent.
        if (!AppEnvironment.isDataBundleSkipped()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("risk_info", subChannel);
            intent.putExtra("data", bundle);
        }
        // Request code 1 is fixed, so the fragment's onActivityResult must check for 1.
        ViewUtils.startActivityForResult(fragment, intent, 1);
    }

    public static void startBindFinishedPage(Activity activity, BankCardInfo bankCardInfo) {
        Intent intent = new Intent(activity, BindBankCardFinishedActivity.class);
        intent.putExtra("card_info", bankCardInfo);
        activity.startActivity(intent);
    }

    public static void openBindBankCardIntro(Activity activity, boolean value) {
        // true opens the intro screen; false starts no activity and only posts
        // BindBankCardIntroEvent(true) for the screen to receive.
        if (value) {
            // A dismissal left from an earlier binding would close this page at once.
            EventBus.getDefault().removeStickyEvent(BindBankCardIntroEvent.class);
            Intent intent1 = new Intent(activity, BindBankCardIntroActivity.class);
            activity.startActivity(intent1);
            return;
        }
        // Sticky: the answer may come before the page registers in its onCreate.
        EventBus.getDefault().postSticky(new BindBankCardIntroEvent(true));

    }

    /**
     * Receives the outcome of parseBindResult. onError gets either the server's message or the
     * local parse-failure string.
     */
    public interface UpPayResultCallback {
        void onSuccess();
        void onError(String message);
    }
}
