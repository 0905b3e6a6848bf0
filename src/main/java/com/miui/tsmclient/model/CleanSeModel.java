/*
 * Collects the cards to be wiped from the secure element and drives the server-side steps of a
 * clean-up or logout. getIssuedCards merges cards from a remote query, a JSON list from the card
 * service and several local card kinds, copying locally known balances onto the first two sources.
 * Each server call keeps its request in a field and cancels the previous one before starting, and
 * onDestroy cancels all three. Deletion and card return both finish in the local card manager.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.model.ModelBase;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import card.api.ApiException;
import card.api.CardService;
import network.RequestManager;
import app.net.response.CleanSeMaskResponse;
import response.BaseResponse;
import tsm.request.ApplyDeletionRequest;
import tsm.request.MarkAllCardDeletingRequest;
import tsm.request.StartOperationOnLoggingOutRequest;

public class CleanSeModel extends ModelBase {
    private ApplyDeletionRequest deleteRequest;
    private CardService cardLoader;
    private MarkAllCardDeletingRequest cleanSeRequest;
    /**
     * Each request field holds the latest request of its kind so it can be cancelled; each stays
     * null until its method first runs.
     */
    private StartOperationOnLoggingOutRequest logoutRequest;

    public static CleanSeModel create(Context context) {
        CleanSeModel model = new CleanSeModel();
        // The model is attached at once, so callers release it when done, as countCardsToClean
        // does.
        model.attach(context, null);
        return model;
    }

    private List<CardInfo> parseCardInfoJson() throws ApiException {
        List<CardInfo> cards = new ArrayList<>();
        JSONArray cardsArray = this.cardLoader.getCardsJson(getContext());
        if (cardsArray != null) {
            // a malformed entry stops parsing; the cards read so far are kept
            try {
                for (int i = 0; i < cardsArray.length(); i++) {
                    JSONObject cardObject = cardsArray.getJSONObject(i);
                    if (cardObject != null && !TextUtils.isEmpty(cardObject.toString())) {
                        // The card type comes from the "cardType" key, which optString turns into
                        // "" when absent, and is passed to the factory with the whole object.
                        cards.add(CardInfoFactory.makeCardInfo(cardObject.optString("cardType"), cardObject));
                    }
                }
            } catch (JSONException e) {
                LogUtil.error("failed to parse json", e);
            }
        }
        return cards;
    }

    private void copyBalances(List<CardInfo> to, List<CardInfo> from) {
        for (CardInfo cardInfo : to) {
            // Only cards that show a balance are touched; the first local card with the same AID
            // supplies the balance, and cards with no match keep their own.
            if (cardInfo.showBalance()) {
                for (CardInfo infoFrom : from) {
                    if (TextUtils.equals(cardInfo.getAid(), infoFrom.getAid())) {
                        cardInfo.mCardBalance = infoFrom.mCardBalance;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        this.cardLoader = new CardService();
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(this.cleanSeRequest);
        RequestManager.getInstance(getContext()).cancel(this.logoutRequest);
        RequestManager.getInstance(getContext()).cancel(this.deleteRequest);
        super.onDestroy();
    }

    public ServiceResult applyDeletion(CardInfo cardInfo) {
        LogUtil.debug("applyDeletion call");
        int errorCode;
        String str;
        try {
            // Cancelling first means a second call abandons the first call's request before
            // issuing its own.
            RequestManager.getInstance(getContext()).cancel(this.deleteRequest);
            this.deleteRequest = new ApplyDeletionRequest(cardInfo);
            BaseResponse deleteResponse = RequestManager.getInstance(getContext()).execute(this.deleteRequest).getResult();
            // Only after the server accepts the deletion is the card removed locally, and that
            // local result is returned as is.
            if (deleteResponse.isSuccess()) {
                return CardInfoManager.getInstance(getContext()).deleteCard(cardInfo, new Bundle());
            }
            errorCode = deleteResponse.getErrorCode();
            str = deleteResponse.getErrorDesc();
        } catch (IOException e) {
            LogUtil.error("applyDeletion error occurred", e);
            str = "";
            // A network failure is reported as code 12 with an empty message.
            errorCode = 12;
        }
        LogUtil.debug("applyDeletion errorCode:" + errorCode + ", errorMsg:" + str);
        return new ServiceResult(errorCode, str, new Object[0]);
    }

    public List<CardInfo> getIssuedCards(Context context) {
        List<CardInfo> cardInfos = new ArrayList<>();
        try {
            // Order matters: an exception in the remote query skips the JSON cards and the balance
            // copy, while cards already added are kept.
            cardInfos.addAll(CardListModel.create(context).queryRemoteCards());
            cardInfos.addAll(parseCardInfoJson());
            // Balances are copied only onto the remote and JSON cards, since the other kinds are
            // appended afterwards.
            copyBalances(cardInfos, CardInfoManager.getInstance(context).getLocalCards());
        } catch (Exception e) {
            LogUtil.debug("get transit issued cards with exception " + e.getLocalizedMessage());
        }
        // Runs outside the try, so the local cards of other kinds are listed even when the remote
        // steps fail.
        cardInfos.addAll(getOtherCards(context));
        return cardInfos;
    }

    /**
     * How many cards the clean-SE screen lists (getIssuedCards): those the server knows on this
     * phone's element and the account's elsewhere, with the local cards of the other kinds. The
     * card cache alone may not know every card the element holds.
     */
    public static int countCardsToClean(Context context) {
        CleanSeModel model = create(context);
        try {
            return model.getIssuedCards(context).size();
        } finally {
            model.release();
        }
    }

    public List<CardInfo> getOtherCards(Context context) {
        List<CardInfo> cardInfos = new ArrayList<>();
        // Each local kind is appended only when non-empty, in the fixed order bank, Mifare, eID,
        // CCC, then the three car-key kinds.
        List<CardInfo> bankCards = CardInfoManager.getInstance(context).getBankCards(null);
        if (!CollectionUtils.isListEmpty(bankCards)) {
            cardInfos.addAll(bankCards);
        }
        List<CardInfo> mifareCards = CardInfoManager.getInstance(context).getMifareCards(null);
        if (!CollectionUtils.isListEmpty(mifareCards)) {
            cardInfos.addAll(mifareCards);
        }
        List<CardInfo> eidCards = CardInfoManager.getInstance(context).getEidCards(null);
        if (!CollectionUtils.isListEmpty(eidCards)) {
            cardInfos.addAll(eidCards);
        }
        List<CardInfo> cccCards = CardInfoManager.getInstance(context).getCCCCards(null);
        if (!CollectionUtils.isListEmpty(cccCards)) {
            cardInfos.addAll(cccCards);
        }
        List<CardInfo> proprietaryCarKeyCards = CardInfoManager.getInstance(context).getProprietaryCarKeyCards(null);
        if (!CollectionUtils.isListEmpty(proprietaryCarKeyCards)) {
            cardInfos.addAll(proprietaryCarKeyCards);
        }
        List<CardInfo> bleCarKeyCards = CardInfoManager.getInstance(context).getBLECarKeyCards(null);
        if (!CollectionUtils.isListEmpty(bleCarKeyCards)) {
            cardInfos.addAll(bleCarKeyCards);
        }
        List<CardInfo> iccoaCarKeyCards = CardInfoManager.getInstance(context).getICCOACarKeyCards(null);
        if (!CollectionUtils.isListEmpty(iccoaCarKeyCards)) {
            cardInfos.addAll(iccoaCarKeyCards);
        }
        return cardInfos;
    }

    public ServiceResult notifyServerCleanSe() {
        try {
            RequestManager.getInstance(getContext()).cancel(this.cleanSeRequest);
            this.cleanSeRequest = new MarkAllCardDeletingRequest(getContext());
            CleanSeMaskResponse response = RequestManager.getInstance(getContext()).execute(this.cleanSeRequest).getResult();
            // A null response is reported as -1, the same code as a network failure below.
            if (response == null) {
                return new ServiceResult(-1);
            }
            if (response.isSuccess()) {
                // an extra value of 0 is attached when the server reports the state as synced
                if (response.getData().isSync()) {
                    return new ServiceResult(0, Integer.valueOf(0));
                }
                return new ServiceResult(0);
            }
            // Server errors pass through with the server's own code and description.
            return new ServiceResult(response.getErrorCode(), response.getErrorDesc(), new Object[0]);
        } catch (IOException e) {
            LogUtil.error("NotifyServerCleanSeRequest error occurred", e);
            return new ServiceResult(-1, e.getMessage(), new Object[0]);
        }
    }

    public ServiceResult returnCard2(CardInfo cardInfo) {
        Bundle opts = new Bundle();
        // The order ID and transfer-out token go to the card manager as options, with a flag
        // marking the return as internal.
        opts.putString("orderId", cardInfo.getOrderId());
        opts.putString("authentication_code", cardInfo.getTransferOutToken());
        opts.putBoolean("extras_key_internal_return", true);
        return CardInfoManager.getInstance(getContext()).returnCard(cardInfo, opts);
    }

    public ServiceResult startLogoutOperation() {
        // Returns 0 with an empty message unless the request throws an IOException, which gives -1
        // and the exception message.
        int code = 0;
        String msg = "";
        try {
            RequestManager.getInstance(getContext()).cancel(this.logoutRequest);
            this.logoutRequest = new StartOperationOnLoggingOutRequest();
            BaseResponse response = RequestManager.getInstance(getContext()).execute(this.logoutRequest).getResult();
        } catch (IOException e) {
            LogUtil.error("startOperationOnLoggingOutRequest error occurred", e);
            code = -1;
            msg = e.getMessage();
        }
        return new ServiceResult(code, msg, new Object[0]);
    }
}
