// Stands in for the wallet/TSM backend: the UnionPay QR bank-card calls that answer in protobuf (base64 text).
package stubs.backend;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.Locale;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Cards are added from a scanned code (a card number after "pan="), kept for the account and
 * listed; the holder's identity is what bindIdentity saved. Card numbers starting with 62 are
 * UnionPay cards; an odd last digit makes a credit card. Nothing is paid: a QR transaction is
 * always unpaid (transStatus "UNPAID").
 */
final class QrBankCardHandlers {
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_REQUEST = 3;
    static final int RESULT_NOT_FOUND = 4;

    private QrBankCardHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/unionPayQr/addCard", QrBankCardHandlers::addCard);
        server.handle("api/%s/unionPayQr/queryPan", QrBankCardHandlers::queryPan);
        server.handle("api/%s/unionPayQr/queryIdentity", QrBankCardHandlers::queryIdentity);
        server.handle("api/%s/unionPayQr/bindIdentity", QrBankCardHandlers::bindIdentity);
        server.handle("api/%s/unionPayQr/sendVerificationCode", QrBankCardHandlers::sendCode);
        server.handle("api/%s/unionPayQr/getBankCardList", QrBankCardHandlers::cardList);
        server.handle("api/%s/unionPayQr/deleteCard", QrBankCardHandlers::deleteCard);
        server.handle("api/%s/se/pb/getUPQrCode", QrBankCardHandlers::qrCode);
        server.handle("api/%s/se/pb/getUPTransStatus", QrBankCardHandlers::transStatus);
        server.handle("api/%s/unionPayQr/inappTransNoNfc", QrBankCardHandlers::inAppTrans);
    }

    private static String panOf(Call call) {
        String pan = call.param("pan", call.param("cardNo", cipherPart(call.param("cipher_card_info"), 0)));
        String qr = call.param("qrCode");
        if (pan == null && qr != null && qr.contains("pan=")) {
            pan = qr.substring(qr.indexOf("pan=") + 4).split("&")[0];
        }
        return pan == null || !pan.matches("\\d{12,19}") ? null : pan;
    }

    /** A part of the add-on's cipher (hex of "pan|phone|..."), or null. */
    private static String cipherPart(String cipher, int index) {
        if (cipher == null || !cipher.matches("([0-9A-Fa-f]{2})+")) {
            return null;
        }
        String[] parts = new String(new java.math.BigInteger("01" + cipher, 16).toByteArray(),
                java.nio.charset.StandardCharsets.UTF_8).substring(1).split("\\|");
        return parts.length > index ? parts[index] : null;
    }

    private static TsmRpcModels.BankCardType typeOf(String pan) {
        return (pan.charAt(pan.length() - 1) - '0') % 2 == 1
                ? TsmRpcModels.BankCardType.CREDIT_CARD : TsmRpcModels.BankCardType.DEBIT_CARD;
    }

    private static TsmRpcModels.CardIssuerInfo issuer(String pan) {
        boolean unionPay = pan.startsWith("62");
        return TsmRpcModels.CardIssuerInfo.newBuilder()
                .setIssuerId("ISS" + pan.substring(0, 6))
                .setBankName(unionPay ? "银联测试银行" : "测试银行")
                .setCardIssueChannel(unionPay ? TsmRpcModels.CardIssueChannel.UNIONPAY
                        : TsmRpcModels.CardIssueChannel.CARD_ISSUE_CHANNEL_UNKNOWN)
                .build();
    }

    private static TsmRpcModels.QrCardInfo card(String[] c) {
        return TsmRpcModels.QrCardInfo.newBuilder()
                .setCardReferenceId(c[0])
                .setLastDigits(c[1])
                .setCardType(TsmRpcModels.BankCardType.forNumber(Integer.parseInt(c[2])))
                .build();
    }

    static Reply addCard(Call call) {
        String pan = panOf(call);
        if (pan == null) {
            return Reply.proto(TsmRpcModels.AddCardForQrResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("no card number in the code").build());
        }
        // A card the holder types in comes with the SMS code sent to its phone (the cipher's last part).
        String cipher = call.param("cipher_card_info");
        String phone = cipherPart(cipher, 1);
        if (cipher != null && (phone == null || !cipherPart(cipher, 5).equals(call.state.getSmsCode(phone)))) {
            return Reply.proto(TsmRpcModels.AddCardForQrResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("wrong verification code").build());
        }
        String[] c = call.state.addQrCard(pan, typeOf(pan).getNumber());
        return Reply.proto(TsmRpcModels.AddCardForQrResponse.newBuilder().setResult(RESULT_OK)
                .setCardInfo(card(c).toBuilder().setIssuerInfo(issuer(pan))).build());
    }

    static Reply queryPan(Call call) {
        String pan = panOf(call);
        if (pan == null) {
            return Reply.proto(TsmRpcModels.QueryPanForQrResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("pan is required").build());
        }
        return Reply.proto(TsmRpcModels.QueryPanForQrResponse.newBuilder().setResult(RESULT_OK)
                .setCardType(typeOf(pan)).setCardIssuerInfo(issuer(pan)).setUserTerms("https://web.tsm.example/terms").build());
    }

    static Reply queryIdentity(Call call) {
        String[] id = call.state.getIdentity();
        if (id == null) {
            return Reply.proto(TsmRpcModels.IdentityResponse.newBuilder()
                    .setResult(RESULT_NOT_FOUND).setErrorDesc("no identity bound").build());
        }
        return Reply.proto(TsmRpcModels.IdentityResponse.newBuilder().setResult(RESULT_OK)
                .setName(id[0]).setIdCardNo(id[1]).setCardType(TsmRpcModels.IdCardType.RESIDENT_ID_CARD).build());
    }

    static Reply bindIdentity(Call call) {
        String name = call.param("name", call.param("fullName"));
        String idNo = call.param("idNo", call.param("idCardNo"));
        if (name == null || idNo == null) {
            return common(RESULT_BAD_REQUEST, "name and idNo are required");
        }
        call.state.setIdentity(name, idNo);
        return common(RESULT_OK, "");
    }

    static Reply sendCode(Call call) {
        String phone = call.param("phone", cipherPart(call.param("cipher_two_element"), 1));
        if (phone == null || !phone.matches("1\\d{10}")) {
            return common(RESULT_BAD_REQUEST, "invalid phone number");
        }
        call.state.sendSmsCode(phone);
        return common(RESULT_OK, "");
    }

    static Reply cardList(Call call) {
        TsmRpcModels.BankCardListForQrResponse.Builder list = TsmRpcModels.BankCardListForQrResponse.newBuilder()
                .setResult(RESULT_OK);
        for (String[] c : call.state.getQrCards()) {
            list.addCardInfoList(card(c));
        }
        return Reply.proto(list.build());
    }

    static Reply deleteCard(Call call) {
        String ref = call.param("vcReferenceId", call.param("cardRef"));
        if (ref == null || !call.state.removeQrCard(ref)) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        return common(RESULT_OK, "");
    }

    static Reply qrCode(Call call) {
        String ref = call.param("cardRef");
        boolean known = false;
        for (String[] c : call.state.getQrCards()) {
            known |= c[0].equals(ref);
        }
        if (!known) {
            return Reply.proto(TsmRpcModels.UpQrCodeResponse.newBuilder()
                    .setResult(RESULT_NOT_FOUND).setErrorDesc("no such card").build());
        }
        return Reply.proto(TsmRpcModels.UpQrCodeResponse.newBuilder().setResult(RESULT_OK)
                .setQrNo("6220" + call.state.nextId("").replaceAll("\\D", "")).build());
    }

    static Reply transStatus(Call call) {
        if (call.param("qrNo") == null) {
            return Reply.proto(TsmRpcModels.UpTransStatusResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("qrNo is required").build());
        }
        return Reply.proto(TsmRpcModels.UpTransStatusResponse.newBuilder().setResult(RESULT_OK)
                .setTransStatus("UNPAID").build());
    }

    static Reply inAppTrans(Call call) {
        String ref = call.param("vcReferenceId");
        String transactionNo = call.param("transactionNo");
        if (ref == null || transactionNo == null) {
            return Reply.proto(TsmRpcModels.TransDataForNonNFCResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("vcReferenceId and transactionNo are required").build());
        }
        return Reply.proto(TsmRpcModels.TransDataForNonNFCResponse.newBuilder().setResult(RESULT_OK)
                .setKeyIndex("01")
                .setQrToken("QRT" + Integer.toHexString(ref.hashCode()).toUpperCase(Locale.ROOT))
                .setSign(Integer.toHexString((ref + transactionNo).hashCode()))
                .build());
    }

    private static Reply common(int result, String desc) {
        return Reply.proto(TsmRpcModels.CommonResponse.newBuilder().setResult(result).setErrorDesc(desc).build());
    }
}
