package app.tsm.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.handler.TransCardHandler;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import card.api.ApiException;
import card.api.CardService;
import network.RequestManager;
import nfc2.CardProcessor;
import tsm.request.MifareCardBackupRequest;
import tsm.request.MifareCardDownloadRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import tsmapi.AccountException;

/**
 * The handler of the cards whose operations the TSM server drives through a session (transit and
 * door cards): issue, recharge, return and sync each open a session for the card and run the
 * commands the server sends on its secure element. The caller may name the operation in the
 * extras ("extras_key_business_type", e.g. TRANSFER_IN for an issue that moves a card in).
 */
public class CardSessionHandler extends BaseCardHandler<BusinessTypeHandler, CardInfo> implements CardProcessor {
    protected ForwardingCardService requestExecutor = new ForwardingCardService(this.operation);

    @Override
    protected BusinessTypeHandler createOperation() {
        return new BusinessTypeHandler();
    }

    /**
     * Every request routed through this handler runs as a card transfer, whatever the bundle
     * holds.
     */
    public ServiceResult performRequest(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.requestExecutor.transferCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult install(Context context, CardInfo cardInfo, Bundle extras) {
        if (cardInfo instanceof MifareCardInfo) {
            return issueDoorCard(context, (MifareCardInfo) cardInfo, extras);
        }
        return runSession(context, cardInfo, extras, CardOperation.OperationType.INSTALL);
    }

    /**
     * A door card's issue: in the install session the server is told the product, the card read
     * at the phone (its UID and data) and the door card's kind, and sends the batches that put it
     * on the element; the card takes the AID the server gives it.
     */
    private ServiceResult issueDoorCard(Context context, MifareCardInfo cardInfo, Bundle extras) {
        Bundle args = extras == null ? new Bundle() : extras;
        MifareTag tag = args.getParcelable("extra_mifare_tag");
        String productId = args.getString("extra_door_card_product_id", cardInfo.getProductId());
        Bundle params = new Bundle();
        params.putString("cardData", tag == null ? null : tag.toJsonString());
        params.putString("businessId", cardInfo.getBusinessId());
        params.putString("communityCode", cardInfo.getCommunityCode());
        params.putBoolean("overWrite", cardInfo.isOverWrite());
        try {
            TsmRpcModels.TsmSessionInfo session = requestExecutor.createSessionInfo(context, cardInfo,
                    CardOperation.OperationType.INSTALL);
            int code = ErrorCodeMapper.mapErrorCode(session.getResult());
            if (code != 0) {
                return new ServiceResult(code, session.getErrorDesc());
            }
            TsmRpcModels.TsmAPDUCommand first;
            if (TextUtils.isEmpty(cardInfo.getCloudCid())) {
                first = operation.sessionApi.createIssueCommand(context, session, productId,
                        tag == null ? null : tag.getUid(), cardInfo.mMifareCardType,
                        args.getString("extra_mifare_door_card_issuer_token"), cardInfo.mCardName, params);
            } else {
                // A card kept in the cloud comes back from its backup.
                MifareCardBackupRequest.BackupCommandData commands = RequestManager.getInstance(context)
                        .send(new MifareCardDownloadRequest(session.getSessionId(), cardInfo.getCloudCid(), null)).getData();
                if (commands == null || commands.getApdus() == null) {
                    return new ServiceResult(16);
                }
                first = commands.toApduCommand();
            }
            if (first.hasAid() && !first.getAid().isEmpty()) {
                cardInfo.mAid = first.getAid();
            }
            ServiceResult result = operation.executeTerminalCommand(context, cardInfo, session, first);
            if (result.isSuccess()) {
                // The issued card as the server keeps it (its id, name, whether it can be renamed).
                try {
                    for (JSONObject json : doorCardsJson(context, cardInfo.mCardType)) {
                        if (TextUtils.equals(cardInfo.mAid, json.optString(CardInfo.KEY_AID))) {
                            cardInfo.parse(json);
                        }
                    }
                } catch (IOException e) {
                    Logger.error("reading door cards after issue of " + productId + " failed", e);
                }
            }
            return result;
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.mErrorMsg);
        } catch (IOException e) {
            Logger.error("issue of door card " + productId + " failed", e);
            return new ServiceResult(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(2);
        }
    }

    @Override
    public ServiceResult update(Context context, CardInfo cardInfo, Bundle extras) {
        return runSession(context, cardInfo, extras, CardOperation.OperationType.RECHARGE);
    }

    @Override
    public ServiceResult delete(Context context, CardInfo cardInfo, Bundle extras) {
        return runSession(context, cardInfo, extras, CardOperation.OperationType.INTERNAL_RETURN);
    }

    /**
     * Runs what the server has to sync for the card, then reads a transit card from its applet
     * (readCard).
     */
    @Override
    public ServiceResult sync(Context context, CardInfo cardInfo, Bundle extras) {
        try {
            TsmRpcModels.TsmSessionInfo session = requestExecutor.startSyncSession(context, cardInfo, extras);
            if (BusinessTypeHandler.syncRequired.get()) {
                ServiceResult synced = requestExecutor.executeSyncSession(context, cardInfo, session, extras);
                if (!synced.isSuccess()) {
                    return synced;
                }
            }
            if (cardInfo.isTransCard()) {
                readCard(cardInfo);
            }
            if (cardInfo.isMiFareCard() && TextUtils.isEmpty(cardInfo.mAid)) {
                return new ServiceResult(0, doorCards(context, cardInfo.mCardType));
            }
            if (cardInfo instanceof MifareCardInfo) {
                // A door card's name and art are the server's too.
                TsmRpcModels.CommonResponse updated = operation.sessionApi.updateMifareCardInfo(context,
                        new MifareCardInfo[]{(MifareCardInfo) cardInfo});
                int code = ErrorCodeMapper.mapErrorCode(updated.getResult());
                if (code != 0) {
                    return new ServiceResult(code, updated.getErrorDesc());
                }
            }
            return new ServiceResult(0, cardInfo);
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.mErrorMsg);
        } catch (IOException e) {
            Logger.error("sync session of " + cardInfo.mCardType + " failed", e);
            return new ServiceResult(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(2);
        }
    }

    /** The door cards of this type that the server knows on the phone's element. */
    private static List<CardInfo> doorCards(Context context, String cardType) throws IOException {
        List<CardInfo> cards = new ArrayList<>();
        for (JSONObject json : doorCardsJson(context, cardType)) {
            cards.add(CardInfoFactory.makeCardInfo(cardType, json));
        }
        return cards;
    }

    private static List<JSONObject> doorCardsJson(Context context, String cardType) throws IOException {
        List<JSONObject> cards = new ArrayList<>();
        try {
            JSONArray array = new CardService().getCardsJson(context);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null && TextUtils.equals(cardType, json.optString(CardInfo.KEY_CARD_TYPE))) {
                    cards.add(json);
                }
            }
        } catch (ApiException e) {
            throw new IOException(e.mErrorMsg);
        }
        return cards;
    }

    /**
     * Reads the transit card from its applet on the secure element: number, validity, balance and
     * last trades, and whether today is in its validity. An element without the applet does not
     * hold the card (read correctly, not issued); one that cannot be read leaves the card unread
     * (no balance).
     */
    static void readCard(CardInfo card) {
        card.mIsReadSECorrectly = false;
        if (TextUtils.isEmpty(card.mAid)) {
            return;
        }
        Bundle data;
        try {
            data = new TransCardHandler().read(card.getTerminal(), Coder.hexStringToBytes(card.mAid));
        } catch (IOException e) {
            Logger.error("reading " + card.mCardType + " from the secure element failed", e);
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        card.mHasIssue = data != null;
        if (data == null) {
            // Read correctly: the card is not on this phone.
            card.mIsReadSECorrectly = true;
            return;
        }
        card.mCardNo = data.getString("account_num", card.mCardNo);
        card.mStartDate = data.getString("valid_start", card.mStartDate);
        card.mEndDate = data.getString("valid_end", card.mEndDate);
        card.mCardBalance = data.getInt("e_balance", -999);
        card.mTradeLogs = data.getParcelableArrayList("trade_log");
        card.mIsReadSECorrectly = card.mCardBalance != -999;
        card.mDataSource = CardInfo.DataSource.SE;
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        if (card.mStartDate != null && today.compareTo(card.mStartDate) < 0) {
            card.mStatus = CardInfo.CardStatus.START_DATE_INVALID;
        } else if (card.mEndDate != null && today.compareTo(card.mEndDate) > 0) {
            card.mStatus = CardInfo.CardStatus.END_DATE_INVALID;
        } else {
            card.mStatus = CardInfo.CardStatus.ACTIVE;
        }
    }

    @Override
    public ServiceResult refresh(Context context, CardInfo cardInfo, Bundle extras) {
        return sync(context, cardInfo, extras);
    }

    private ServiceResult runSession(Context context, CardInfo cardInfo, Bundle extras,
                                     CardOperation.OperationType defaultType) {
        CardOperation.OperationType type = defaultType;
        if (extras != null && extras.getSerializable("extras_key_business_type") instanceof CardOperation.OperationType) {
            type = (CardOperation.OperationType) extras.getSerializable("extras_key_business_type");
        }
        try {
            TsmRpcModels.TsmSessionInfo session = requestExecutor.createSessionInfo(context, cardInfo, type);
            int code = ErrorCodeMapper.mapErrorCode(session.getResult());
            if (code != 0) {
                return new ServiceResult(code, session.getErrorDesc());
            }
            return requestExecutor.continueSession(context, cardInfo, session, extras);
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.mErrorMsg);
        } catch (IOException e) {
            Logger.error(type + " session of " + cardInfo.mCardType + " failed", e);
            return new ServiceResult(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(2);
        }
    }

    /**
     * Backs the door card up to the cloud (every door card on the element when cardInfo is null):
     * a session is opened, and the backup commands the server sends for it run on the element.
     */
    @Override
    public ServiceResult backup(Context context, MifareCardInfo cardInfo) {
        CardInfo target = cardInfo != null ? cardInfo : new MifareCardInfo();
        try {
            TsmRpcModels.TsmSessionInfo session = requestExecutor.startSession(context, target, null);
            int code = ErrorCodeMapper.mapErrorCode(session.getResult());
            if (code != 0) {
                return new ServiceResult(code, session.getErrorDesc());
            }
            MifareCardBackupRequest request = cardInfo == null
                    ? new MifareCardBackupRequest(session.getSessionId())
                    : new MifareCardBackupRequest(session.getSessionId(), cardInfo.getCid(), cardInfo.mAid);
            MifareCardBackupRequest.BackupCommandData commands = RequestManager.getInstance(context).send(request).getData();
            if (commands == null || commands.getApdus() == null) {
                return new ServiceResult(16);
            }
            return requestExecutor.executeTerminalCommand(context, target, session, commands.toApduCommand());
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.mErrorMsg);
        } catch (IOException e) {
            Logger.error("backup of " + target.mCardType + " failed", e);
            return new ServiceResult(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(2);
        }
    }
}
