/*
 * Carries out proprietary car-key card operations against a TSM server and the card's terminal.
 * executeCommands and issueCard open a session and get a first APDU command. They run it on the
 * terminal and exchange with the server until no APDUs remain, then release the operation through
 * CardOperation in a finally block. queryCardList, updateMifareCards and isServiceAvailable only
 * call the server, and updateCardInfo with fillCardInfo copies the server's door-card record into
 * the local card. Failures become ServiceResult codes such as 2 for I/O errors, 11 for
 * interruption, 16 when no command comes back, or the AccountException's own code.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.TsmErrorMessages;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ResourceUtils;
import com.dalmedor.smartcard.exception.NfcEeIOException;
import com.dalmedor.smartcard.terminal.IScTerminal;

import tsmapi.AccountException;
import network.RequestManager;
import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.CardOperation;
import app.tsm.operation.ErrorCodeMapper;
import tsm.request.CarKeyListRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProprietaryCardTask extends BusinessTypeHandler {

    /**
     * Each round runs the command's APDUs on the open terminal, sends the collected responses
     * through executeCapdu and recurses on the reply, so each server round adds one stack frame.
     * An empty APDU list on entry raises AccountException with the mapped server result. A null
     * reply gives 16, a non-zero mapped result is thrown, and a reply with no APDUs ends with code
     * 0.
     */
    private ServiceResult executeApduCommand(Context context, CardInfo cardInfo, IScTerminal terminal,
                                             TsmRpcModels.TsmSessionInfo tsmSessionInfo, Bundle bundle,
                                             TsmRpcModels.TsmAPDUCommand om) throws AccountException, IOException, InterruptedException {
        int errorCode;
        final List<TsmRpcModels.TsmCAPDU> capduList = om.getApdusList();
        if (capduList == null || capduList.isEmpty()) {
            errorCode = ErrorCodeMapper.mapErrorCode(om.getResult());
            throw new AccountException(errorCode, om.getErrorDesc());
        }
        final List<TsmRpcModels.SeAPDUResponseItem> responseItems = new ArrayList<>();
        executeApdus(context, terminal, capduList, responseItems);
        final TsmRpcModels.TsmAPDUCommand nextapduCommand = sessionApi.executeCapdu(context, cardInfo, tsmSessionInfo, bundle, responseItems);
        if (nextapduCommand == null) {
            LogUtil.i("can not get nextApducommand, executeCommandCapdu failed.");
            return new ServiceResult(16, TsmErrorMessages.getMessage(context, 16));
        }
        errorCode = ErrorCodeMapper.mapErrorCode(nextapduCommand.getResult());
        if (errorCode != 0) {
            throw new AccountException(errorCode, nextapduCommand.getErrorDesc());
        }
        if (nextapduCommand.getApdusList() == null || nextapduCommand.getApdusList().isEmpty()) {
            LogUtil.i("no more apdu, execute finished!");
            return new ServiceResult(0);
        } else {
            return executeApduCommand(context, cardInfo, terminal, tsmSessionInfo, bundle, nextapduCommand);
        }
    }

    /**
     * Converts in input order, so element i of the result comes from cardInfos[i].
     */
    private MifareCardInfo[] toMifareCardInfos(ProprietaryCarKeyCardInfo... cardInfos) {
        List<MifareCardInfo> mifareCardInfos = new ArrayList<>();
        for (ProprietaryCarKeyCardInfo cardInfo : cardInfos) {
            mifareCardInfos.add(cardInfo.transformToMifareCardInfo());
        }
        return mifareCardInfos.toArray(new MifareCardInfo[cardInfos.length]);
    }

    /**
     * Copies the server's door-card record into cardInfo, which the cast requires to be a
     * ProprietaryCarKeyCardInfo. Only with updateAppColdData set does it then run syncCardInfo;
     * issueCard sets it and updateMifareCards does not.
     */
    private void updateCardInfo(Context context, CardInfo cardInfo, String aid, String productId, boolean updateAppColdData) throws IOException, AccountException {
        TsmRpcModels.DoorCardInfo doorCardInfo = sessionApi.queryDoorCard(context, aid, 5, productId);
        fillCardInfo(context, (ProprietaryCarKeyCardInfo) cardInfo, doorCardInfo);
        if (updateAppColdData) {
            syncCardInfo(context, cardInfo);
        }
    }

    /**
     * Runs the card's sync session (when the server has something to sync), as after issuing.
     */
    private void syncCardInfo(Context context, CardInfo cardInfo) throws IOException, AccountException {
        try {
            TsmRpcModels.TsmSessionInfo sessionInfo = startSyncSession(context, cardInfo, null);
            // The shared syncRequired flag is read after the session starts, and the sync runs
            // only when it is true.
            if (BusinessTypeHandler.syncRequired.get()) {
                executeSyncSession(context, cardInfo, sessionInfo, null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and wraps the exception so callers handle it on their
            // IOException path.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * A null record leaves the card untouched. Card art is copied only when the card has none,
     * while the other fields are overwritten. An empty server name becomes the
     * "entrance_card_name_home" string resource for both the UI name and the card name.
     */
    public static void fillCardInfo(Context context, ProprietaryCarKeyCardInfo cardInfo, TsmRpcModels.DoorCardInfo doorCardInfo) {
        if (doorCardInfo != null) {
            cardInfo.mAid = doorCardInfo.getAid();
            if (cardInfo.mCardArt == null) {
                cardInfo.mCardArt = doorCardInfo.getCardArt();
            }
            cardInfo.mVCStatus = doorCardInfo.getVcStatus();
            cardInfo.setVcUid(doorCardInfo.getVcUid());
            cardInfo.setCid(doorCardInfo.getCid());
            cardInfo.setUIName(TextUtils.isEmpty(doorCardInfo.getName()) ? ResourceUtils.getStringByName(context, "entrance_card_name_home") : doorCardInfo.getName());
            cardInfo.mCardName = TextUtils.isEmpty(doorCardInfo.getName()) ? ResourceUtils.getStringByName(context, "entrance_card_name_home") : doorCardInfo.getName();
            cardInfo.mFingerAuthFlag = doorCardInfo.getFingerFlag();
            cardInfo.setProductId(doorCardInfo.getProductId());
            cardInfo.setSupportPersonalArt(doorCardInfo.getSupportPersonalArt());
            cardInfo.setProductName(doorCardInfo.getProductName());
            cardInfo.setCustomizable(doorCardInfo.getCustomizable());
        }
    }

    /**
     * Code 0 carries the proprietary car-key list as data. A failed request takes the response's
     * error code and description, or 3 when there is no response; an IOException gives 2 with its
     * message.
     */
    public ServiceResult queryCardList(Context context) {
        int errorCode;
        String msg = "";
        try {
            CarKeyListRequest listRequest = new CarKeyListRequest(context, "PROPRIETARY");
            CarKeyListRequest.CarKeyListResponse response = RequestManager.from(context).send(listRequest).get();
            if (listRequest.isSuccessful()) {
                return new ServiceResult(0, response.getData().getProprietaryCarKeys());
            }
            if (response != null) {
                errorCode = response.getErrorCode();
                msg = response.getErrorDesc();
            } else {
                errorCode = 3;
            }
        } catch (IOException e) {
            msg = e.getMessage();
            errorCode = 2;
        }
        return new ServiceResult(errorCode, msg);
    }

    /**
     * A null server response gives -1; otherwise the code is the mapped result. With exactly one
     * card, that card is then refreshed from the server whatever the update code was. An exception
     * in either step replaces the code: the exception's own code for AccountException, or 2 for
     * IOException.
     */
    public ServiceResult updateMifareCards(Context context, ProprietaryCarKeyCardInfo... cardInfos) {
        MifareCardInfo[] mifareCardInfos = toMifareCardInfos(cardInfos);
        int errorCode;
        String errorDesc = "";
        try {
            TsmRpcModels.CommonResponse result = sessionApi.updateMifareCardInfo(context, mifareCardInfos);
            if (result == null) {
                errorCode = -1;
            } else {
                errorCode = ErrorCodeMapper.mapErrorCode(result.getResult());
                errorDesc = result.getErrorDesc();
                LogUtil.i("update traditional card info result: " + errorCode);
            }
            if (cardInfos != null && cardInfos.length == 1) {
                ProprietaryCarKeyCardInfo cardInfo = cardInfos[0];
                updateCardInfo(context, cardInfo, cardInfo.mAid, cardInfo.getProductId(), false);
            }
        } catch (AccountException e) {
            LogUtil.e("failed to update mifare card info", e);
            errorCode = e.getErrorCode();
            errorDesc = e.getMessage();
        } catch (IOException e2) {
            LogUtil.e("update failed with an io exception.", e2);
            errorCode = 2;
        }
        return new ServiceResult(errorCode, errorDesc);
    }

    @Override
    public ServiceResult executeCommands(Context context, CardInfo cardInfo, Bundle bundle) {
        long startTime = System.currentTimeMillis();
        // extras only supplies the operation type, defaulting to OUT_EXECUTE; the server calls
        // receive the caller's bundle, which may be null.
        Bundle extras = bundle == null ? new Bundle() : bundle;
        CardOperation.OperationType operationType = (CardOperation.OperationType) extras.getSerializable("extras_key_business_type");
        if (operationType == null) {
            operationType = CardOperation.OperationType.OUT_EXECUTE;
        }
        int errorCode;
        String errorDesc = "";
        ServiceResult result;
        try {
            TsmRpcModels.TsmSessionInfo tsmSessionInfo = createSessionInfoWithFlag(context, cardInfo, operationType, true);
            // An empty response list asks the server for the session's first command.
            final TsmRpcModels.TsmAPDUCommand om = sessionApi.executeCapdu(context, cardInfo, tsmSessionInfo, bundle, new ArrayList());
            if (om == null) {
                result = new ServiceResult(16, TsmErrorMessages.getMessage(context, 16));
                return result;
            }
            IScTerminal terminal = cardInfo.getTerminal();
            try {
                terminal.open();
                result = executeApduCommand(context, cardInfo, terminal, tsmSessionInfo, bundle, om);
            } finally {
                // Closed in finally, so the terminal is not left open when the APDU loop throws.
                terminal.close();
            }
            return result;
        } catch (IOException e) {
            errorCode = 2;
            LogUtil.e("executeCommands failed with an io exception.", e);
        } catch (AccountException e2) {
            errorCode = e2.getErrorCode();
            errorDesc = e2.getMessage();
            LogUtil.e("executeCommands failed with an tsmapi exception.", e2);
        } catch (InterruptedException e3) {
            errorCode = 11;
            LogUtil.e("executeCommands is interrupted.", e3);
            // Sets the interrupt flag again so the calling thread can still see it.
            Thread.currentThread().interrupt();
            // 恢复设置中断状态
        } finally {
            // Runs on every exit, the early return with 16 and the successful return included, so
            // the operation is always released and the elapsed time logged.
            CardOperation.getInstance().release(cardInfo,operationType);
            LogUtil.i("******* executeCommands time:" + (System.currentTimeMillis() - startTime) + " *******");
        }
        return new ServiceResult(errorCode, errorDesc);
    }

    @Override
    public ServiceResult isServiceAvailable(Context context, CardInfo cardInfo, Bundle serviceParams) {
        // Any other card type gets -1 without a server call.
        if (!(cardInfo instanceof ProprietaryCarKeyCardInfo)) {
            return new ServiceResult(-1);
        }
        ProprietaryCarKeyCardInfo carKeyInfo = (ProprietaryCarKeyCardInfo) cardInfo;
        int result = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.CommonResponse response = sessionApi.checkServiceAvailable(context, TsmRpcModels.CardType.MIFARE_CARD, carKeyInfo.getProductId());
            if (response != null) {
                // The server's result is returned without passing through ErrorCodeMapper; a null
                // response keeps -1 and an empty description.
                result = response.getResult();
                errorDesc = response.getErrorDesc();
            }
        } catch (AccountException e) {
            result = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtil.e("failed to check service availability", e);
        }
        LogUtil.i("isServiceAvailable result: " + result + ", msg:" + errorDesc);
        return new ServiceResult(result, errorDesc);
    }

    @Override
    public ServiceResult issueCard(Context context, CardInfo cardInfo, Bundle issueBundle) {
        CardOperation.OperationType operationType = CardOperation.OperationType.INSTALL;
        String doorCardProductId = "";
        String millfareDoorCardIssuerToken = "";
        if (issueBundle != null) {
            doorCardProductId = issueBundle.getString("extra_door_card_product_id");
            millfareDoorCardIssuerToken = issueBundle.getString("extra_mifare_door_card_issuer_token");
        }
        // A missing bundle key yields null, and an empty product id falls back to the card's own.
        if (TextUtils.isEmpty(doorCardProductId)) {
            doorCardProductId = ((ProprietaryCarKeyCardInfo) cardInfo).getProductId();
        }
        int errorCode;
        String errorDesc = "";
        ServiceResult result = null;
        try {
            TsmRpcModels.TsmSessionInfo tsmSessionInfo = createSessionInfo(context, cardInfo, operationType);
            // When the shared preCheckRequired flag is set, an area check runs first, and a
            // failing check is returned before any issue command is sent.
            if (BusinessTypeHandler.preCheckRequired.get()) {
                result = checkAreaInfo(context, cardInfo, tsmSessionInfo, issueBundle);
            }
            if (result != null && !result.isSuccess()) {
                return result;
            }
            final String str = "";
            String businessId = ((ProprietaryCarKeyCardInfo) cardInfo).getBusinessId();
            Bundle bundleParams = new Bundle();
            bundleParams.putString("communityCode", str);
            bundleParams.putString("businessId",businessId);
            bundleParams.putString("ticket",str);
            bundleParams.putBoolean("overWrite",false);
            final TsmRpcModels.TsmAPDUCommand om = sessionApi.createIssueCommand(context, tsmSessionInfo, doorCardProductId, null, 5, millfareDoorCardIssuerToken, str, bundleParams);
            if (om == null) {
                // Sets the flag so the next issue attempt runs the area check; this call returns
                // 16.
                BusinessTypeHandler.preCheckRequired.set(true);
                result = new ServiceResult(16);
            } else {
                int errorCode2 = ErrorCodeMapper.mapErrorCode(om.getResult());
                if (errorCode2 != 0) {
                    throw new AccountException(errorCode2, om.getErrorDesc());
                } else if (om.getApdusList() == null || om.getApdusList().isEmpty()) {
                    updateCardInfo(context, cardInfo, om.getAid(), doorCardProductId, true);
                    result = new ServiceResult(0);
                } else {
                    IScTerminal terminal = cardInfo.getTerminal();
                    try {
                        terminal.open();
                        result = processApdu(context, terminal, tsmSessionInfo, om);
                        // The card is refreshed only on code 0. An exception while refreshing
                        // turns the call into an error result even though the APDUs ran.
                        if (result != null && result.code == 0) {
                            updateCardInfo(context, cardInfo, om.getAid(), doorCardProductId, true);
                        }
                    } finally {
                        terminal.close();
                    }
                }
            }
            return result;
        } catch (NfcEeIOException e) {
            // Maps to 10; the exception's own error code appears only in the log.
            errorCode = 10;
            LogUtil.e("issue failed with an nfc exception. errorCode:" + e.getErrorCode(), e);
        } catch (IOException e2) {
            errorCode = 2;
            LogUtil.e("issue failed with an io exception.", e2);
        } catch (AccountException e3) {
            errorCode = e3.getErrorCode();
            errorDesc = e3.getMessage();
            LogUtil.e("issue failed with an tsmapi exception.", e3);
        } catch (InterruptedException e4) {
            errorCode = 11;
            LogUtil.e("issue is interrupted.", e4);
        } finally {
            // Release is skipped when the caller sets "extras_key_session_not_finish" to true,
            // which leaves the operation open for a later call.
            if (issueBundle == null || !issueBundle.getBoolean("extras_key_session_not_finish")) {
                CardOperation.getInstance().release(cardInfo, operationType);
            }
        }
        return new ServiceResult(errorCode, errorDesc);
    }
}
