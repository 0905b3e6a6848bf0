package com.miui.tsmclient.seitsm;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import tsmapi.AccountException;

/**
 * The APDU session with the TSM server: startAction opens a session for a task the server holds
 * (a push task) and returns its first batch of commands for the secure element; processSeResponse
 * hands back the element's answers to a batch and returns the next one. A batch without APDUs
 * ends the session; its result says how the action ended.
 */
public class TsmApiClient extends BaseTsmApi {
    /**
     * Opens a session for the server's task.
     */
    public TsmRpcModels.TsmStartActionResponse startAction(Context context, String taskId) throws AccountException {
        TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setSeInfo(seInfo(context))
                .setParams(taskId)
                .build();
        return call(context, "api/%s/se/startSeOperation", info, TsmRpcModels.TsmStartActionResponse.parser(),
                "taskId", taskId);
    }

    /**
     * Hands the element's answers to the session's last batch over and returns the next batch.
     */
    public TsmRpcModels.TsmAPDUCommand processSeResponse(Context context, TsmRpcModels.TsmSessionInfo sessionInfo,
                                                       List<TsmRpcModels.SeAPDUResponseItem> responses)
            throws AccountException {
        if (sessionInfo == null) {
            throw new AccountException(1, "no session");
        }
        TsmRpcModels.SeAPDUResponse message = TsmRpcModels.SeAPDUResponse.newBuilder()
                .setSessionId(sessionInfo.getSessionId())
                .addAllResponse(responses)
                .build();
        return call(context, "api/%s/se/processSeResponse", message, TsmRpcModels.TsmAPDUCommand.parser());
    }

    /**
     * As processSeResponse, for a card's session: the card (type, AID) and the business the
     * extras name ("door_card_business_id") go along, so an empty answer list asks for the
     * session's first batch.
     */
    public TsmRpcModels.TsmAPDUCommand executeCapdu(Context context, CardInfo cardInfo,
                                                    TsmRpcModels.TsmSessionInfo sessionInfo, Bundle extras,
                                                    List<TsmRpcModels.SeAPDUResponseItem> responses)
            throws AccountException {
        if (sessionInfo == null) {
            throw new AccountException(1, "no session");
        }
        TsmRpcModels.SeAPDUResponse message = TsmRpcModels.SeAPDUResponse.newBuilder()
                .setSessionId(sessionInfo.getSessionId())
                .addAllResponse(responses)
                .build();
        return call(context, "api/%s/se/executeCapdu", message, TsmRpcModels.TsmAPDUCommand.parser(),
                "cardType", cardInfo == null ? null : cardInfo.mCardType,
                "aid", cardInfo == null ? null : cardInfo.mAid,
                "businessId", extras == null ? null : extras.getString("door_card_business_id"));
    }

    /**
     * The server's record of a door card (by its AID, card type and product).
     */
    public TsmRpcModels.DoorCardInfo queryDoorCard(Context context, String aid, int cardType, String productId)
            throws AccountException {
        return call(context, "api/%s/se/queryDoorCard", null, TsmRpcModels.DoorCardInfo.parser(),
                "aid", aid, "cardType", String.valueOf(cardType), "productId", productId);
    }

    /**
     * Sends the cards' names and art (by AID) to the server.
     */
    public TsmRpcModels.CommonResponse updateMifareCardInfo(Context context, MifareCardInfo[] cardInfos)
            throws AccountException {
        JSONArray cards = new JSONArray();
        try {
            for (MifareCardInfo cardInfo : cardInfos) {
                cards.put(new JSONObject()
                        .put("aid", cardInfo.mAid)
                        .put("name", cardInfo.mCardName)
                        .put("cardArt", cardInfo.mCardArt)
                        .put("productId", cardInfo.mProductId));
            }
        } catch (JSONException e) {
            throw new AccountException(1, e.getMessage());
        }
        return call(context, "api/%s/se/updateMifareCardInfo", null, TsmRpcModels.CommonResponse.parser(),
                "cardInfos", cards.toString());
    }

    /**
     * Whether the server serves the card kind's product for this device's element.
     */
    public TsmRpcModels.CommonResponse checkServiceAvailable(Context context, TsmRpcModels.CardType cardType,
                                                             String productId) throws AccountException {
        TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setSeInfo(seInfo(context))
                .build();
        return call(context, "api/%s/se/checkServiceAvailable", info, TsmRpcModels.CommonResponse.parser(),
                "cardType", cardType.name(), "productId", productId);
    }

    /**
     * Asks for the first batch that issues a door card of the product in the session: the
     * issuer's token, the card type and the extras (communityCode, businessId, ticket,
     * overWrite) go along.
     */
    public TsmRpcModels.TsmAPDUCommand createIssueCommand(Context context, TsmRpcModels.TsmSessionInfo sessionInfo,
                                                          String productId, String cardUid, int cardType,
                                                          String issuerToken, String cardName, Bundle extras)
            throws AccountException {
        JSONObject params = new JSONObject();
        try {
            if (extras != null) {
                for (String key : extras.keySet()) {
                    params.put(key, extras.get(key));
                }
            }
        } catch (JSONException e) {
            throw new AccountException(1, e.getMessage());
        }
        TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setSeInfo(seInfo(context))
                .setParams(params.toString())
                .build();
        return call(context, "api/%s/se/issueDoorCard", info, TsmRpcModels.TsmAPDUCommand.parser(),
                "sessionId", sessionInfo == null ? null : sessionInfo.getSessionId(),
                "productId", productId, "cardUid", cardUid, "cardType", String.valueOf(cardType),
                "issuerToken", issuerToken, "cardName", cardName);
    }
}
