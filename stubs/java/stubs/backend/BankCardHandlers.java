// Stands in for the wallet/TSM backend: the bank-card calls for cards bound on the phone's secure element (protobuf, base64 text).
package stubs.backend;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * A card number ("pan" or "cardNo", 12 to 19 digits) names its issuer: numbers starting with 62
 * are UnionPay cards, an odd last digit makes a credit card. A token is applied for a card number
 * or issuer; enrolling makes the virtual card of the card the issuer id names, kept per server and
 * listed, and sends its SMS code (kept with it), which verifyOtp checks. In-app payments are
 * signed but never paid.
 */
final class BankCardHandlers {
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_REQUEST = 3;
    static final int RESULT_NOT_FOUND = 4;
    static final int RESULT_WRONG_CODE = 5;

    private static final String PATH = "api/%s/se/bankCard/";

    /**
     * A bound card: its virtual card's reference id, a number standing for the card (the issuer's
     * BIN and the last digits), its type number, and the SMS code last sent for it.
     */
    static final class BoundCard {
        final String referenceId;
        final String pan;
        final int cardType;
        volatile String otp;
        volatile boolean verified;

        BoundCard(String referenceId, String pan, int cardType) {
            this.referenceId = referenceId;
            this.pan = pan;
            this.cardType = cardType;
        }
    }

    private static final Map<State, Map<String, BoundCard>> CARDS = new WeakHashMap<>();

    private BankCardHandlers() {
    }

    static void register(BackendServer server) {
        server.handle(PATH + "queryPan", BankCardHandlers::queryPan);
        server.handle(PATH + "applyToken", BankCardHandlers::applyToken);
        server.handle(PATH + "batchApplyToken", BankCardHandlers::batchApplyToken);
        server.handle(PATH + "bankList", BankCardHandlers::bankList);
        server.handle(PATH + "quickBindList", BankCardHandlers::list);
        server.handle(PATH + "list", BankCardHandlers::list);
        server.handle(PATH + "firstPage", BankCardHandlers::firstPage);
        server.handle(PATH + "enroll", BankCardHandlers::enroll);
        server.handle(PATH + "moreInfo", BankCardHandlers::moreInfo);
        server.handle(PATH + "sendOtp", BankCardHandlers::sendOtp);
        server.handle(PATH + "verifyOtp", BankCardHandlers::verifyOtp);
        server.handle(PATH + "delete", BankCardHandlers::delete);
        server.handle(PATH + "defaultCard", call -> common(RESULT_OK, ""));
        server.handle(PATH + "preparePayApplet", call -> common(RESULT_OK, ""));
        server.handle(PATH + "pullPersonData", BankCardHandlers::known);
        server.handle(PATH + "inAppPay", BankCardHandlers::inAppPay);
        server.handle(PATH + "inAppPayResult", call -> common(RESULT_OK, ""));
    }

    /** The cards bound through the server with this state, by reference id. */
    static synchronized Map<String, BoundCard> cards(State state) {
        return CARDS.computeIfAbsent(state, s -> new LinkedHashMap<>());
    }

    private static String panOf(Call call) {
        String pan = call.param("pan", call.param("cardNo"));
        return pan == null || !pan.matches("\\d{12,19}") ? null : pan;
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
                .setContactNumber("95500")
                .build();
    }

    private static Reply common(int result, String desc) {
        return Reply.proto(TsmRpcModels.CommonResponse.newBuilder().setResult(result).setErrorDesc(desc).build());
    }

    private static BoundCard cardOf(Call call) {
        String ref = call.param("vcReferenceId", call.param("card_reference_id"));
        return ref == null ? null : cards(call.state).get(ref);
    }

    static Reply queryPan(Call call) {
        String pan = panOf(call);
        if (pan == null) {
            return Reply.proto(TsmRpcModels.QueryPanResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("pan is required").build());
        }
        return Reply.proto(TsmRpcModels.QueryPanResponse.newBuilder().setResult(RESULT_OK)
                .setCardType(typeOf(pan)).setCardIssuerInfo(issuer(pan))
                .setUserTerms("https://web.tsm.example/terms").setTokenV2Supported(pan.startsWith("62"))
                .build());
    }

    static Reply applyToken(Call call) {
        String pan = panOf(call);
        if (pan == null && call.param("issuerId") == null) {
            return Reply.proto(TsmRpcModels.ApplyTokenResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("pan or issuerId is required").build());
        }
        String token = "TOKEN-" + call.state.nextId("").replaceAll("\\D", "");
        return Reply.proto(TsmRpcModels.ApplyTokenResponse.newBuilder().setResult(RESULT_OK)
                .setEncryptedData(token).addEncryptedDataList(token).setTokenProdType(call.param("tokenType", "00"))
                .setTrId("TR" + (pan == null ? call.param("issuerId") : pan.substring(0, 6))).build());
    }

    static Reply batchApplyToken(Call call) {
        List<String> tokens = new ArrayList<>();
        for (BoundCard card : cards(call.state).values()) {
            tokens.add("TOKEN-" + card.referenceId);
        }
        return Reply.proto(TsmRpcModels.BatchApplyTokenResponse.newBuilder().setResult(RESULT_OK)
                .addAllEncryptedDataList(tokens).setEncryptedData(tokens.isEmpty() ? "" : tokens.get(0))
                .setTokenProdType(call.param("tokenType", "00")).build());
    }

    private static TsmRpcModels.BankItem bank(String name, String bin) {
        return TsmRpcModels.BankItem.newBuilder().setBankName(name)
                .setDebitIssuerId("ISS" + bin).setCreditIssuerId("ISS" + bin + "C")
                .setDebitSupported(true).setCreditSupported(true).build();
    }

    static Reply bankList(Call call) {
        return Reply.proto(TsmRpcModels.QueryBankListResponse.newBuilder().setResult(RESULT_OK)
                .addBanks(bank("银联测试银行", "622202")).addBanks(bank("测试银行", "436742"))
                .setProtocolSupported(true).build());
    }

    private static TsmRpcModels.QrCardInfo info(BoundCard card) {
        return TsmRpcModels.QrCardInfo.newBuilder().setCardReferenceId(card.referenceId)
                .setLastDigits(card.pan.substring(card.pan.length() - 4))
                .setCardType(TsmRpcModels.BankCardType.forNumber(card.cardType))
                .setIssuerInfo(issuer(card.pan)).build();
    }

    static Reply list(Call call) {
        TsmRpcModels.QueryBankCardInfoResponse.Builder reply =
                TsmRpcModels.QueryBankCardInfoResponse.newBuilder().setResult(RESULT_OK);
        for (BoundCard card : cards(call.state).values()) {
            reply.addBankCardInfoList(info(card));
        }
        return Reply.proto(reply.build());
    }

    static Reply firstPage(Call call) {
        TsmRpcModels.BankCardFirstPageResponse.Builder reply = TsmRpcModels.BankCardFirstPageResponse.newBuilder()
                .setResult(RESULT_OK).addRecommendedBanks(bank("银联测试银行", "622202"))
                .addRecommendedBanks(bank("测试银行", "436742")).setFreeBankCardTotal(2).setDisplayedProtocol(true);
        for (BoundCard card : cards(call.state).values()) {
            reply.addQuickBankCards(info(card));
        }
        return Reply.proto(reply.build());
    }

    /**
     * Makes the virtual card of the card the issuer id names (its BIN after "ISS") and sends its
     * SMS code.
     */
    static Reply enroll(Call call) {
        String issuerId = call.param("issuerId");
        String bin = issuerId == null ? null : issuerId.replaceAll("\\D", "");
        if (bin == null || bin.length() < 6) {
            return Reply.proto(TsmRpcModels.VirtualCardInfoResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("issuerId is required").build());
        }
        String last = call.param("panLastDigits", "0000");
        int type = "2".equals(call.param("bankCardType")) ? TsmRpcModels.BankCardType.CREDIT_CARD.getNumber()
                : TsmRpcModels.BankCardType.DEBIT_CARD.getNumber();
        BoundCard card = new BoundCard("VC" + call.state.nextId("").replaceAll("\\D", ""), bin.substring(0, 6) + "000000" + last, type);
        card.otp = newCode();
        cards(call.state).put(card.referenceId, card);
        return Reply.proto(TsmRpcModels.VirtualCardInfoResponse.newBuilder().setResult(RESULT_OK).build());
    }

    static Reply moreInfo(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return Reply.proto(TsmRpcModels.UpCardMoreInfoResponse.newBuilder()
                    .setResult(RESULT_NOT_FOUND).setErrorDesc("no such card").build());
        }
        return Reply.proto(TsmRpcModels.UpCardMoreInfoResponse.newBuilder().setResult(RESULT_OK)
                .setContactNumber("138****0000").setFakePan("6222 **** **** " + card.pan.substring(card.pan.length() - 4))
                .build());
    }

    static Reply sendOtp(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        card.otp = newCode();
        return common(RESULT_OK, "");
    }

    static Reply verifyOtp(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        if (card.otp == null || !card.otp.equals(call.param("otp"))) {
            return common(RESULT_WRONG_CODE, "wrong verification code");
        }
        card.verified = true;
        return common(RESULT_OK, "");
    }

    static Reply delete(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        cards(call.state).remove(card.referenceId);
        return common(RESULT_OK, "");
    }

    static Reply known(Call call) {
        return cardOf(call) == null ? common(RESULT_NOT_FOUND, "no such card") : common(RESULT_OK, "");
    }

    /** Signs the in-app order for a bound card; the payment itself never happens here. */
    static Reply inAppPay(Call call) {
        if (cardOf(call) == null || call.param("transactionNo") == null) {
            return Reply.proto(TsmRpcModels.TransDataForNonNFCResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("bound card and transactionNo are required").build());
        }
        String sign = Integer.toHexString((call.param("transactionNo") + call.param("payAmount", "0")).hashCode());
        return Reply.proto(TsmRpcModels.TransDataForNonNFCResponse.newBuilder().setResult(RESULT_OK)
                .setKeyIndex("1").setQrToken("QT" + call.state.nextId("").replaceAll("\\D", ""))
                .setSign(sign.toUpperCase(Locale.ROOT)).build());
    }

    private static String newCode() {
        return String.format(Locale.ROOT, "%06d", ThreadLocalRandom.current().nextInt(1000000));
    }
}
