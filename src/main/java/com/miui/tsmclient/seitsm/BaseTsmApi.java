package com.miui.tsmclient.seitsm;

import android.content.Context;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.io.IOException;

import auth.Account2;
import auth.AccountManager;
import card.api.ApiException;
import card.api.ApiRequest;
import card.api.ApiService;
import card.api.ApiServiceFactory;
import card.api.BaseService;
import endpoint.AuthEndpoint;
import endpoint.ResponseParser;
import network.AccessDeniedException;
import network.AuthenticationFailureException;
import network.CryptoException;
import network.InvalidResponseException;
import tsmapi.AccountException;

/**
 * Base of the clients of the TSM server's session APIs. Their requests carry a protobuf message
 * as base64 in the parameter "req" and the replies are a protobuf message as base64 text; the
 * server's verdict is the message's result (0 is success, other codes are mapped by
 * ErrorCodeMapper).
 */
public abstract class BaseTsmApi {
    /** The host the session calls go to. */
    protected ResponseParser serverUrl = new AuthEndpoint();

    private final ApiService apiService = ApiServiceFactory.create();

    /**
     * The signed-in account; AccountException ERROR_GET_ACCOUNT when there is none or it has no
     * valid token.
     */
    protected Account2 getAccount(Context context) throws AccountException {
        Account2 account = AccountManager.getInstance().getAccount(context, serverUrl.getServiceId());
        if (account == null || !account.isValid()) {
            throw new AccountException(ErrorMessages.ERROR_GET_ACCOUNT, "account is missing or invalid");
        }
        return account;
    }

    /**
     * The CPLC of the card's secure element as hex (of the default element when the card is
     * null); AccountException ERROR_IO when it cannot be read.
     */
    protected String getCplc(CardInfo cardInfo) throws AccountException {
        CardInfo card = cardInfo == null ? new CardInfo("DUMMY") : cardInfo;
        try {
            return card.getTerminal().getCPLC();
        } catch (IOException e) {
            throw new AccountException(ErrorMessages.ERROR_IO, "cannot read the CPLC: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AccountException(ErrorMessages.ERROR_INTERRUPTED, "interrupted while reading the CPLC");
        }
    }

    /**
     * Sends the request for the account and returns the reply's text (a protobuf reply's base64
     * text, a JSON reply's data). A refused account, an HTTP error or an unreadable reply is an
     * ApiException (BaseService's codes), a network failure ApiException ERROR_NETWORK with the
     * app's text for it (the exception goes to the log).
     */
    protected String executeRequest(Context context, Account2 account, ApiRequest request) throws ApiException {
        Object reply = executeRawRequest(context, account, request);
        return reply == null ? null : reply.toString();
    }

    /** As executeRequest, the reply as the API service returned it. */
    protected Object executeRawRequest(Context context, Account2 account, ApiRequest request) throws ApiException {
        try {
            return apiService.executeRequest(account, request);
        } catch (AuthenticationFailureException | AccessDeniedException e) {
            throw new ApiException(BaseService.ERROR_AUTH, e.getMessage());
        } catch (InvalidResponseException | CryptoException e) {
            throw new ApiException(BaseService.ERROR_INVALID_RESPONSE, e.getMessage());
        } catch (IOException e) {
            Logger.error("request " + request.getUrl() + " failed", e);
            throw new ApiException(ErrorMessages.ERROR_NETWORK, ErrorMessages.getErrorMessage(context, ErrorMessages.ERROR_NETWORK));
        }
    }

    /**
     * This device's secure element (its CPLC) and its model as the session calls name them.
     */
    protected TsmRpcModels.SeInfo seInfo(Context context) throws AccountException {
        String cplc = getCplc(null);
        return TsmRpcModels.SeInfo.newBuilder()
                .setCplc(ByteString.copyFrom(TextUtils.isEmpty(cplc) ? new byte[0] : Coder.hexStringToBytes(cplc)))
                .setActionSource(TsmRpcModels.ActionSource.APP_CLIENT)
                .setDeviceInfo(TsmRpcModels.DeviceInfo.newBuilder().setDeviceModel(IntentUtils.getDeviceModel(null)))
                .build();
    }

    /**
     * Sends message as "req" (with the params: name, value...) to the path for the signed-in
     * account and reads the reply with parser. An ApiException becomes an AccountException with
     * its code; an unreadable reply is AccountException 16.
     */
    protected <T extends MessageLite> T call(Context context, String path, MessageLite message, Parser<T> parser,
                                             String... params) throws AccountException {
        Account2 account = getAccount(context);
        ApiRequest.RequestBuilder builder = ApiRequest.RequestBuilder.createWithHost(account, serverUrl, path,
                ApiRequest.ResponseFormat.protobuf);
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addParam(params[i], params[i + 1]);
        }
        if (message != null) {
            builder.addParam("req", Coder.encodeBase64Coder(message.toByteArray()));
        }
        String reply;
        try {
            reply = executeRequest(context, account, builder.build());
        } catch (ApiException e) {
            throw new AccountException(e.mErrorCode, e.mErrorMsg);
        }
        if (TextUtils.isEmpty(reply)) {
            throw new AccountException(ErrorMessages.ERROR_SERVICE_UNAVAILABLE, "empty reply");
        }
        try {
            return parser.parseFrom(Coder.decodeBase64ToByteArray(reply.trim()));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            throw new AccountException(ErrorMessages.ERROR_SERVICE_UNAVAILABLE, "unreadable reply: " + e.getMessage());
        }
    }
}
