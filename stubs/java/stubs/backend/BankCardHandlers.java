// Stands in for the wallet/TSM backend: the bank-card calls for cards bound on the phone's secure element (protobuf, base64 text).
package stubs.backend;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * A card number ("pan" or "cardNo", 12 to 19 digits) names its issuer by its first six digits
 * (BIN): numbers starting with 62 are UnionPay cards, an odd last digit makes a credit card. The
 * server learns the account's cards from the numbers the account gives (queryPan, a cipher the
 * add-on made) and offers their banks and those not yet bound for one-step binding. A token is
 * applied for a card number or issuer; enrolling a tokened card makes its virtual card and sends
 * the SMS code (kept with it), which a second enrolment with the code or verifyOtp checks; a card
 * handed over as the add-on's cipher (number and phone) is bound at once. In-app payments are
 * signed but never paid. A card's pay applet is an instance of the PBOC applet on the phone's
 * element, put there and taken away by the card's TSM sessions (createSession, cardType BANKCARD).
 */
final class BankCardHandlers {
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_REQUEST = 3;
    static final int RESULT_NOT_FOUND = 4;
    static final int RESULT_WRONG_CODE = 5;

    private static final String PATH = "api/%s/se/bankCard/";

    /**
     * A card enrolled on the phone: its virtual card's reference id, its number, its type number,
     * the SMS code last sent for it, whether that code was given back (bound) and the AID of its
     * personalised applet instance on the element.
     */
    static final class BoundCard {
        final String referenceId;
        final String pan;
        final int cardType;
        volatile String otp;
        volatile boolean verified;
        volatile String aid;

        BoundCard(String referenceId, String pan, int cardType) {
            this.referenceId = referenceId;
            this.pan = pan;
            this.cardType = cardType;
        }
    }

    /**
     * What the server keeps for the phone: its enrolled cards, the numbers it gave, the tokens, and
     * by element (CPLC) the applet instance prepared there for the next card.
     */
    static final class Book {
        final Map<String, BoundCard> cards = new LinkedHashMap<>();
        final Set<String> pans = new LinkedHashSet<>();
        final Map<String, String> tokens = new LinkedHashMap<>();
        final Map<String, String> prepared = new LinkedHashMap<>();
    }

    private static final Map<State, Book> BOOKS = new WeakHashMap<>();

    private BankCardHandlers() {
    }

    static void register(BackendServer server) {
        server.handle(PATH + "queryPan", BankCardHandlers::queryPan);
        server.handle(PATH + "applyToken", BankCardHandlers::applyToken);
        server.handle(PATH + "batchApplyToken", BankCardHandlers::batchApplyToken);
        server.handle(PATH + "bankList", BankCardHandlers::bankList);
        server.handle(PATH + "quickBindList", BankCardHandlers::quickBindList);
        server.handle(PATH + "list", BankCardHandlers::list);
        server.handle(PATH + "firstPage", BankCardHandlers::firstPage);
        server.handle(PATH + "enroll", BankCardHandlers::enroll);
        server.handle(PATH + "moreInfo", BankCardHandlers::moreInfo);
        server.handle(PATH + "sendOtp", BankCardHandlers::sendOtp);
        server.handle(PATH + "verifyOtp", BankCardHandlers::verifyOtp);
        server.handle(PATH + "delete", BankCardHandlers::delete);
        server.handle(PATH + "defaultCard", call -> common(RESULT_OK, ""));
        server.handle(PATH + "preparePayApplet", BankCardHandlers::preparePayApplet);
        server.handle(PATH + "pullPersonData", BankCardHandlers::known);
        server.handle(PATH + "inAppPay", BankCardHandlers::inAppPay);
        server.handle(PATH + "inAppPayResult", call -> common(RESULT_OK, ""));
    }

    static synchronized Book book(State state) {
        return BOOKS.computeIfAbsent(state, s -> new Book());
    }

    /** The cards bound through the server with this state (their SMS code given back), by reference id. */
    static synchronized Map<String, BoundCard> cards(State state) {
        Map<String, BoundCard> bound = new LinkedHashMap<>();
        for (BoundCard card : book(state).cards.values()) {
            if (card.verified) {
                bound.put(card.referenceId, card);
            }
        }
        return bound;
    }

    private static String panOf(Call call) {
        String pan = call.param("pan", call.param("cardNo"));
        return pan == null || !pan.matches("\\d{12,19}") ? null : pan;
    }

    private static TsmRpcModels.BankCardType typeOf(String pan) {
        return (pan.charAt(pan.length() - 1) - '0') % 2 == 1
                ? TsmRpcModels.BankCardType.CREDIT_CARD : TsmRpcModels.BankCardType.DEBIT_CARD;
    }

    /** The issuer of a card number, named by its BIN. */
    private static TsmRpcModels.CardIssuerInfo issuer(String pan) {
        String bin = pan.substring(0, 6);
        return TsmRpcModels.CardIssuerInfo.newBuilder()
                .setIssuerId("ISS" + bin)
                .setBankName("发卡行 " + bin)
                .setCardIssueChannel(pan.startsWith("62") ? TsmRpcModels.CardIssueChannel.UNIONPAY
                        : TsmRpcModels.CardIssueChannel.CARD_ISSUE_CHANNEL_UNKNOWN)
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
        synchronized (BankCardHandlers.class) {
            book(call.state).pans.add(pan);
        }
        return Reply.proto(TsmRpcModels.QueryPanResponse.newBuilder().setResult(RESULT_OK)
                .setCardType(typeOf(pan)).setCardIssuerInfo(issuer(pan))
                .setUserTerms("https://web.tsm.example/terms").setTokenV2Supported(pan.startsWith("62"))
                .build());
    }

    /** The card number the account gave of this issuer ("ISS" and its BIN), and of this type (1 debit, 2 credit) when asked. */
    private static synchronized String panOfIssuer(State state, String issuerId, String type) {
        String bin = issuerId == null ? "" : issuerId.replaceAll("\\D", "");
        for (String pan : book(state).pans) {
            if (bin.length() >= 6 && pan.startsWith(bin.substring(0, 6))
                    && (type == null || type.equals(String.valueOf(typeOf(pan).getNumber())))) {
                return pan;
            }
        }
        return null;
    }

    private static synchronized String newToken(State state, String pan) {
        String token = "TOKEN-" + state.nextId("").replaceAll("\\D", "");
        book(state).tokens.put(token, pan);
        return token;
    }

    /** A token for the card number, or for the account's card of the issuer. */
    static Reply applyToken(Call call) {
        String pan = panOf(call);
        if (pan == null) {
            pan = panOfIssuer(call.state, call.param("issuerId"), call.param("bankCardType"));
        }
        if (pan == null) {
            return Reply.proto(TsmRpcModels.ApplyTokenResponse.newBuilder().setResult(RESULT_BAD_REQUEST)
                    .setErrorDesc("pan, or an issuer of the account's cards, is required").build());
        }
        String token = newToken(call.state, pan);
        return Reply.proto(TsmRpcModels.ApplyTokenResponse.newBuilder().setResult(RESULT_OK)
                .setEncryptedData(token).addEncryptedDataList(token).setTokenProdType(call.param("tokenType", "00"))
                .setTrId("TR" + pan.substring(0, 6)).build());
    }

    /** The account's card numbers that are not bound yet. */
    private static synchronized List<String> unbound(State state) {
        List<String> pans = new ArrayList<>(book(state).pans);
        for (BoundCard card : cards(state).values()) {
            pans.remove(card.pan);
        }
        return pans;
    }

    static Reply batchApplyToken(Call call) {
        List<String> tokens = new ArrayList<>();
        for (String pan : unbound(call.state)) {
            tokens.add(newToken(call.state, pan));
        }
        return Reply.proto(TsmRpcModels.BatchApplyTokenResponse.newBuilder().setResult(RESULT_OK)
                .addAllEncryptedDataList(tokens).setEncryptedData(tokens.isEmpty() ? "" : tokens.get(0))
                .setTokenProdType(call.param("tokenType", "00")).build());
    }

    /** The banks of the account's card numbers, one per BIN. */
    private static synchronized List<TsmRpcModels.BankItem> banks(State state) {
        Map<String, TsmRpcModels.BankItem> banks = new LinkedHashMap<>();
        for (String pan : book(state).pans) {
            String bin = pan.substring(0, 6);
            banks.computeIfAbsent(bin, b -> TsmRpcModels.BankItem.newBuilder().setBankName(issuer(pan).getBankName())
                    .setDebitIssuerId("ISS" + b).setCreditIssuerId("ISS" + b)
                    .setDebitSupported(true).setCreditSupported(true).build());
        }
        return new ArrayList<>(banks.values());
    }

    static Reply bankList(Call call) {
        return Reply.proto(TsmRpcModels.QueryBankListResponse.newBuilder().setResult(RESULT_OK)
                .addAllBanks(banks(call.state)).setProtocolSupported(true).build());
    }

    private static TsmRpcModels.QrCardInfo info(String referenceId, String pan) {
        TsmRpcModels.QrCardInfo.Builder info = TsmRpcModels.QrCardInfo.newBuilder()
                .setLastDigits(pan.substring(pan.length() - 4)).setCardType(typeOf(pan)).setIssuerInfo(issuer(pan));
        return referenceId == null ? info.build() : info.setCardReferenceId(referenceId).build();
    }

    static Reply list(Call call) {
        TsmRpcModels.QueryBankCardInfoResponse.Builder reply =
                TsmRpcModels.QueryBankCardInfoResponse.newBuilder().setResult(RESULT_OK);
        for (BoundCard card : cards(call.state).values()) {
            reply.addBankCardInfoList(info(card.referenceId, card.pan));
        }
        return Reply.proto(reply.build());
    }

    /** The account's cards that bind in one step: those it gave and has not bound. */
    static Reply quickBindList(Call call) {
        TsmRpcModels.QueryBankCardInfoResponse.Builder reply =
                TsmRpcModels.QueryBankCardInfoResponse.newBuilder().setResult(RESULT_OK);
        for (String pan : unbound(call.state)) {
            reply.addBankCardInfoList(info(null, pan));
        }
        return Reply.proto(reply.build());
    }

    static Reply firstPage(Call call) {
        List<TsmRpcModels.BankItem> banks = banks(call.state);
        TsmRpcModels.BankCardFirstPageResponse.Builder reply = TsmRpcModels.BankCardFirstPageResponse.newBuilder()
                .setResult(RESULT_OK).addAllRecommendedBanks(banks).setFreeBankCardTotal(banks.size())
                .setDisplayedProtocol(true);
        for (String pan : unbound(call.state)) {
            reply.addQuickBankCards(info(null, pan));
        }
        return Reply.proto(reply.build());
    }

    /**
     * The card to enrol: the number and phone in the add-on's cipher (hex of "pan|phone"), the
     * card a token was applied for, or the account's card of the issuer; {pan, phone}, or null.
     */
    private static String[] cardToEnroll(Call call) {
        String cipher = call.param("cipher_card_info");
        if (cipher != null) {
            if (!cipher.matches("([0-9A-Fa-f]{2})+")) {
                return null;
            }
            byte[] bytes = new byte[cipher.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
            }
            String[] parts = new String(bytes, StandardCharsets.UTF_8).split("\\|");
            return parts[0].matches("\\d{12,19}") ? new String[] {parts[0], parts.length > 1 ? parts[1] : null} : null;
        }
        String pan;
        synchronized (BankCardHandlers.class) {
            pan = book(call.state).tokens.get(call.param("encryptedData", ""));
        }
        if (pan == null) {
            pan = panOfIssuer(call.state, call.param("issuerId"), null);
        }
        return pan == null ? null : new String[] {pan, null};
    }

    private static Reply enrolled(BoundCard card, String phone, boolean sent) {
        TsmRpcModels.VirtualCardInfoResponse.Builder reply = TsmRpcModels.VirtualCardInfoResponse.newBuilder()
                .setResult(RESULT_OK).setVcReferenceId(card.referenceId).setVcStatus(card.verified ? 0 : 1)
                .setPanLastDigits(card.pan.substring(card.pan.length() - 4))
                .setNeedOtp(!card.verified).setSendOtpSuccess(sent);
        if (phone != null && phone.length() >= 4) {
            reply.setPhoneLastDigits(phone.substring(phone.length() - 4));
        }
        return Reply.proto(reply.build());
    }

    /**
     * Enrols the card: a cipher's card is bound at once; a tokened card gets its virtual card and
     * an SMS code, and is bound when a later enrolment brings that code (otpValue).
     */
    static Reply enroll(Call call) {
        String[] card = cardToEnroll(call);
        if (card == null) {
            return Reply.proto(TsmRpcModels.VirtualCardInfoResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("card info is required").build());
        }
        String pan = card[0];
        String otp = call.param("otpValue");
        synchronized (BankCardHandlers.class) {
            Book book = book(call.state);
            book.pans.add(pan);
            BoundCard pending = null;
            for (BoundCard c : book.cards.values()) {
                if (c.pan.equals(pan) && !c.verified) {
                    pending = c;
                }
            }
            if (otp != null) {
                if (pending == null || !otp.equals(pending.otp)) {
                    return Reply.proto(TsmRpcModels.VirtualCardInfoResponse.newBuilder()
                            .setResult(RESULT_WRONG_CODE).setErrorDesc("wrong verification code").build());
                }
                pending.verified = true;
                return enrolled(pending, null, false);
            }
            BoundCard made = new BoundCard("VC" + call.state.nextId("").replaceAll("\\D", ""), pan, typeOf(pan).getNumber());
            book.cards.put(made.referenceId, made);
            if (card[1] != null) {
                made.verified = true;
                return enrolled(made, card[1], false);
            }
            made.otp = call.state.sendSmsCode(made.referenceId);
            return enrolled(made, null, true);
        }
    }

    static Reply moreInfo(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return Reply.proto(TsmRpcModels.UpCardMoreInfoResponse.newBuilder()
                    .setResult(RESULT_NOT_FOUND).setErrorDesc("no such card").build());
        }
        return Reply.proto(TsmRpcModels.UpCardMoreInfoResponse.newBuilder().setResult(RESULT_OK)
                .setFakePan(card.pan.substring(0, 4) + " **** **** " + card.pan.substring(card.pan.length() - 4))
                .build());
    }

    /** Sends a new SMS code for the enrolled card that waits for one. */
    static Reply sendOtp(Call call) {
        BoundCard card = pendingOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        card.otp = call.state.sendSmsCode(card.referenceId);
        return common(RESULT_OK, "");
    }

    static Reply verifyOtp(Call call) {
        BoundCard card = pendingOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        if (card.otp == null || !card.otp.equals(call.param("otp"))) {
            return common(RESULT_WRONG_CODE, "wrong verification code");
        }
        card.verified = true;
        return common(RESULT_OK, "");
    }

    private static synchronized BoundCard pendingOf(Call call) {
        String ref = call.param("vcReferenceId", call.param("card_reference_id"));
        return ref == null ? null : book(call.state).cards.get(ref);
    }

    static Reply delete(Call call) {
        BoundCard card = cardOf(call);
        if (card == null) {
            return common(RESULT_NOT_FOUND, "no such card");
        }
        synchronized (BankCardHandlers.class) {
            book(call.state).cards.remove(card.referenceId);
        }
        return common(RESULT_OK, "");
    }

    static Reply known(Call call) {
        return cardOf(call) == null ? common(RESULT_NOT_FOUND, "no such card") : common(RESULT_OK, "");
    }

    /** Readies the pay applet; for an issuer named, only when the account has a card of it. */
    static Reply preparePayApplet(Call call) {
        String issuerId = call.param("issuerId");
        if (issuerId != null && panOfIssuer(call.state, issuerId, null) == null) {
            return common(RESULT_NOT_FOUND, "no card of issuer " + issuerId);
        }
        return common(RESULT_OK, "");
    }

    /**
     * Opens a session of a card's pay applet on the element: INSTALL for a bound card (the params
     * name its reference id) installs its instance, or takes the one prepared, and personalises it
     * with the card's number; INSTALL for no bound card prepares an instance for the next card;
     * INTERNAL_RETURN deletes the bound card's instance.
     */
    static Reply createSession(Call call, String purpose, String cplc, String referenceId) {
        TsmRpcModels.TsmSessionInfo.Builder info = TsmRpcModels.TsmSessionInfo.newBuilder().setErrorDesc("");
        if (!"INSTALL".equals(purpose)
                && (!"INTERNAL_RETURN".equals(purpose) || !cards(call.state).containsKey(referenceId))) {
            return Reply.proto(info.setResult(RESULT_NOT_FOUND).setErrorDesc("no " + purpose + " for card " + referenceId).build());
        }
        State.Session session = call.state.openSession("BANKCARD", cplc, purpose + "," + referenceId);
        return Reply.proto(info.setResult(RESULT_OK).setSessionId(session.sessionId).build());
    }

    /**
     * The batch of a pay-applet session, through the issuer security domain; none when the card's
     * instance is there already (or gone, for a delete) or the element has one prepared. The
     * answers, all 9000, finish it: the instance is the card's, or the element's prepared one, or gone.
     */
    static Reply process(Call call, State.Session session, TsmRpcModels.SeAPDUResponse response) {
        for (TsmRpcModels.SeAPDUResponseItem item : response.getResponseList()) {
            if (!"9000".equalsIgnoreCase(item.getSw())) {
                call.state.closeSession(session.sessionId);
                return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(TsmSessionHandlers.RESULT_SE_ERROR)
                        .setErrorDesc("APDU " + item.getIndex() + " answered " + item.getSw()).build());
            }
        }
        String[] purposeAndCard = session.params.split(",", 2);
        boolean delete = "INTERNAL_RETURN".equals(purposeAndCard[0]);
        BoundCard card = cards(call.state).get(purposeAndCard[1]);
        Book book = book(call.state);
        String prepared;
        synchronized (BankCardHandlers.class) {
            prepared = book.prepared.get(session.cplc);
        }
        String key = "session:aid:" + session.sessionId;
        session.round++;
        if (session.round == 1 && (delete ? card != null && card.aid != null : card == null ? prepared == null : card.aid == null)) {
            String aid = delete ? card.aid : prepared != null ? prepared
                    : "A000000333010101" + String.format(Locale.ROOT, "%08d", Long.parseLong(call.state.nextId("")));
            call.state.putKeyValue(key, aid);
            TsmRpcModels.TsmAPDUCommand.Builder next = TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(RESULT_OK)
                    .setHasMore(true).setAid(aid).addApdus(TsmSessionHandlers.capdu(0, TsmSessionHandlers.select(TsmSessionHandlers.ISD)));
            String lv = String.format("%02X", aid.length() / 2) + aid;
            if (delete) {
                next.addApdus(TsmSessionHandlers.capdu(1, TsmSessionHandlers.delete(aid)));
            } else if (!aid.equals(prepared)) {
                // INSTALL [for install and make selectable]: the PBOC load file and module, the instance's AID.
                String body = "07A000000333010107A0000003330101" + lv + "0100" + "02C900" + "00";
                next.addApdus(TsmSessionHandlers.capdu(1, "80E60C00" + String.format("%02X", body.length() / 2) + body));
            }
            if (card != null && !delete) {
                // INSTALL [for personalization], then STORE DATA of the card's record (DGI 0101: tag 5A, the number).
                String pan = card.pan + (card.pan.length() % 2 == 1 ? "F" : "");
                String record = "70" + String.format("%02X", pan.length() / 2 + 2) + "5A" + String.format("%02X", pan.length() / 2) + pan;
                String dgi = "0101" + String.format("%02X", record.length() / 2) + record;
                next.addApdus(TsmSessionHandlers.capdu(next.getApdusCount(), "80E62000" + String.format("%02X", lv.length() / 2 + 5) + "0000" + lv + "000000"));
                next.addApdus(TsmSessionHandlers.capdu(next.getApdusCount(), "80E28800" + String.format("%02X", dgi.length() / 2) + dgi));
            }
            return Reply.proto(next.build());
        }
        call.state.closeSession(session.sessionId);
        String aid = call.state.getKeyValue(key);
        synchronized (BankCardHandlers.class) {
            if (aid != null && card != null) {
                card.aid = delete ? null : aid;
                book.prepared.remove(session.cplc, aid);
            } else if (aid != null && !delete) {
                book.prepared.put(session.cplc, aid);
            }
        }
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(RESULT_OK).setHasMore(false).build());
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

    /** The UnionPay id of the account on the element with this CPLC. */
    static String unionPayId(String cplc) {
        return "UP" + Integer.toHexString(cplc.hashCode()).toUpperCase(Locale.ROOT);
    }

    /**
     * The account's standing with UnionPay, by its element's CPLC: real-named (3) once the app
     * told of a passed real-name check for it, else authorized (2), which asks for that check.
     */
    static Reply authorizationStatus(Call call) {
        String cplc = call.param("cplc");
        if (cplc == null) {
            return RequestHandlers.need(call, "cplc");
        }
        boolean realName = call.state.getKeyValue("realName/" + cplc) != null;
        return Reply.data(RequestHandlers.obj("status", realName ? 3 : 2, "showMsg", realName ? "已实名" : "未实名",
                "accountId", unionPayId(cplc)));
    }

    /** Records that the account on the element with this CPLC passed the real-name check. */
    static Reply realNameDone(Call call) {
        String cplc = call.param("cplc");
        if (cplc == null) {
            return RequestHandlers.need(call, "cplc");
        }
        call.state.putKeyValue("realName/" + cplc, unionPayId(cplc));
        return RequestHandlers.ok();
    }

    /** The holder's name and id number the account bound, if it bound them. */
    static Reply identifyInfo(Call call) {
        String[] identity = call.state.getIdentity();
        return Reply.data(identity == null ? new com.google.gson.JsonObject()
                : RequestHandlers.obj("fullName", identity[0], "idNo", identity[1]));
    }
}
