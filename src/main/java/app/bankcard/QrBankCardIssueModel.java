/*
 * Drives the issuing of a QR bank card as a CardOperationCallback. Each callback turns an event
 * into a service call, then calls sendResult with one of the MODEL_ codes and a bundle holding
 * model_result_code plus, on failure, a message. onCardIssued has to come first, because it stores
 * the card that the SMS steps, onWarning and onDestroy read. onWarning encrypts a code through the
 * TSM manager singleton and keeps the cipher text. onCardInfoLoaded then sends that cipher text
 * with the card to addCardForNonfcRequest. Service-manager calls run inside execute, while the TSM
 * manager answers through its own callbacks.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.ui.CardOperationCallback;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.List;

import app.bankcard2.UnionPayTsmManager;

public class QrBankCardIssueModel extends CardOperationCallback {

    /**
     * These values tell the receiver of sendResult or sendCode which step a result belongs to.
     */
    private static final int MODEL_REQUEST_VERIFICATION_CODE = 1;
    private static final int MODEL_VALIDATE_SMS_CODE = 2;
    private static final int MODEL_INIT_MODULE = 4;
    private static final int MODEL_ENCRYPT_CARD_INFO = 5;
    private static final int MODEL_ISSUE_QR_BANK_CARD = 6;

    private BankCardInfo cardInfo;
    private DalmeDorServiceManager model;
    /**
     * Cipher text set by onWarning; it stays null until an encryption succeeds, and in that case
     * onCardInfoLoaded sends null under cipher_card_info.
     */
    private String encryptedData;

    @Override
    protected void init() {
        super.init();
        model = new DalmeDorServiceManager(getContext());
    }

    @Override
    public void onDestroy() {
        // The TSM manager service is released only for QR cards; for other bank cards only the
        // service manager is released.
        if (cardInfo.isQrBankCard()) {
            UnionPayTsmManager.getInstance(getContext()).releaseService();
        }
        model.release();
    }

    @Override
    public void onRetry() {
        // Both callbacks share one bundle and report under MODEL_INIT_MODULE: the code is -1 with
        // the detail text on failure, and 1 with no message on success.
        final Bundle bundle = new Bundle();
        UnionPayTsmManager.getInstance(getContext()).postInit(new UnionPayTsmManager.InitCallback() {
            @Override
            public void onInitError(String failure, String detail) {
                bundle.putInt("model_result_code", -1);
                bundle.putString("model_result_message", detail);
                QrBankCardIssueModel.this.sendResult(MODEL_INIT_MODULE, bundle);
            }

            @Override
            public void onInitSuccess() {
                bundle.putInt("model_result_code", 1);
                QrBankCardIssueModel.this.sendResult(MODEL_INIT_MODULE, bundle);
            }
        });
    }

    @Override
    public void onWarning(String code) {
        // only cards issued through channel 1 have their data encrypted here
        if (cardInfo.mIssuerChannel == 1 && code != null) {
            // The code is wrapped as a one-element list. encryptData answers through its callback
            // rather than returning a value, so the result arrives later.
            EncryptDataRequestParams requestParams = new EncryptDataRequestParams();
            List<String> data = new ArrayList<>();
            data.add(code);
            requestParams.setData(data);
            UnionPayTsmManager.getInstance(getContext()).encryptData(requestParams, new UnionPayTsmManager.ResultCallback() {
                @Override
                public void onError(String failure, String detail) {
                    Bundle detailBundle = new Bundle();
                    detailBundle.putInt("model_result_code", -1);
                    detailBundle.putString("model_result_message", failure + ", " + detail);
                    QrBankCardIssueModel.this.sendResult(MODEL_ENCRYPT_CARD_INFO, detailBundle);
                }

                @Override
                public void onResult(Bundle resultBundle) {
                    EncryptDataResult result = resultBundle.getParcelable("result");
                    // Only the first element of the encrypted list is kept. A missing result
                    // leaves encryptedData null and sends a -1 code with no message.
                    encryptedData = result == null ? null : result.getEncryptData().get(0);
                    if (encryptedData != null) {
                        Logger.debug("encrypt data successfully");
                        QrBankCardIssueModel.this.sendCode(MODEL_ENCRYPT_CARD_INFO);
                    } else {
                        Bundle detailBundle = new Bundle();
                        detailBundle.putInt("model_result_code", -1);
                        QrBankCardIssueModel.this.sendResult(MODEL_ENCRYPT_CARD_INFO, detailBundle);
                    }
                }
            });
        }
    }

    @Override
    public void onCardIssued(CardInfo card) {
        // A QR card must be a QrBankCardInfo and any other card a BankCardInfo, or the cast
        // throws; either way the stored type is BankCardInfo.
        if (card.isQrBankCard()) {
            cardInfo = (QrBankCardInfo)card;
        } else {
            cardInfo = (BankCardInfo)card;
        }
    }

    @Override
    public void onCardInfoLoaded(final CardInfo cardInfo, final Bundle bundle) {
        // The cipher text is added to the caller's bundle itself, so the service receives it
        // together with the card fields the caller already put there.
        bundle.putString("cipher_card_info", encryptedData);
        execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult result = model.addCardForNonfcRequest(cardInfo, bundle);
                Bundle resultBundle = new Bundle();
                if (result.isSuccess()) {
                    // The reference id from the first returned QrBankCardInfo is copied onto the
                    // stored card; this is the field that QrBankCardService.delete sends as
                    // card_reference_id.
                    QrBankCardIssueModel.this.cardInfo.mVCReferenceId = ((QrBankCardInfo)result.data[0]).mVCReferenceId;
                    resultBundle.putInt("model_result_code", result.code);
                } else {
                    Logger.debug("issue qr bank card fail");
                    resultBundle.putInt("model_result_code", result.code);
                    resultBundle.putString("model_result_message", result.message);
                }
                QrBankCardIssueModel.this.sendResult(MODEL_ISSUE_QR_BANK_CARD, resultBundle);
            }
        });
    }

    @Override
    public void onSmsCodeSent(String bankCardUuid, String smsCodeServerId, final Bundle smsParams) {
        // Without a card from onCardIssued there is nothing to request a code for, so the method
        // returns and no result is sent.
        if (cardInfo == null) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult result;
                // requestVerificationCode is chosen when the caller set isSupportToken2 or the
                // user is logged in. For example, with the flag false and no login, the
                // QR-specific request is used.
                if (smsParams.getBoolean("isSupportToken2", false) || AppEnvironment.isLoggedIn()) {
                    result = model.requestVerificationCode(cardInfo, smsParams);
                } else {
                    result = model.requestVerificationCodeForQr(cardInfo, smsParams);
                }
                Bundle bundle = new Bundle();
                if (result.isSuccess()) {
                    bundle.putInt("model_result_code", result.code);
                } else if (result.code == 3011) {
                    // error 3011 is reported as result code 0
                    bundle.putInt("model_result_code", 0);
                } else {
                    bundle.putInt("model_result_code", result.code);
                    bundle.putString("model_result_message", result.message);
                }
                QrBankCardIssueModel.this.sendResult(MODEL_REQUEST_VERIFICATION_CODE, bundle);
            }
        });
    }

    @Override
    public void onValidateSmsResult(String bankCardUuid, final String verificationCode) {
        // As in onSmsCodeSent, no stored card means no verification is made and no result is sent.
        if (cardInfo == null) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                ServiceResult result = model.verifyVerificationCode(cardInfo, verificationCode);
                if (result.isSuccess()) {
                    bundle.putInt("model_result_code", result.code);
                    QrBankCardIssueModel.this.sendResult(MODEL_VALIDATE_SMS_CODE, bundle);
                } else {
                    if (result.code == 3011) {
                        // error 3011 is reported as result code 0
                        bundle.putInt("model_result_code", 0);
                    } else {
                        bundle.putInt("model_result_code", result.code);
                        bundle.putString("model_result_message", result.message);
                    }
                    QrBankCardIssueModel.this.sendResult(MODEL_REQUEST_VERIFICATION_CODE, bundle);
                }
            }
        });
    }
}
