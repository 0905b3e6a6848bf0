// Stands in for the wallet/TSM backend: the wallet server's JSON calls of the app's request classes (configs, banners, bulletins, deduct, door cards, car-key shares, UnionPay, identity).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Replies in the wallet envelope ({"errCode": 0, ...}), built from the request and State. A
 * required parameter that is missing is errCode 3. Nothing here takes a payment: paying a
 * UnionPay QR order is refused and its result stays unpaid (errCode 6).
 */
final class RequestHandlers {
    static final int ERR_PARAM = 3;
    static final int ERR_UNPAID = 6;
    static final int ERR_NOT_TRUSTED = 20;
    /** The merchant the auto-recharge contracts are signed with, and named by. */
    static final String DEDUCT_MERCHANT = "交通卡自动充值";

    private RequestHandlers() {
    }

    static void register(BackendServer server) {
        // configs, banners, bulletins, tips
        server.handle("api/%s/clientConfig/queryConfig", RequestHandlers::clientConfig);
        server.handle("api/%s/banner/query/batch", RequestHandlers::bannerBatch);
        server.handle("api/%s/message/query/bulletins", call -> Reply.data(new JsonArray()));
        server.handle("api/%s/nfcConfigs", call -> Reply.data(obj("keepActivatedAids", new JsonArray())));
        server.handle("api/%s/swipe/query/tip", call -> Reply.data(obj("autoEnable", false, "contentChs", "请将手机背面靠近读卡器",
                "contentCht", "請將手機背面靠近讀卡器", "contentEn", "Hold the back of the phone near the reader")));
        server.handle("api/%s/paymentTool/query/paymentTools", RequestHandlers::paymentTools);
        server.handle("api/%s/paymentTool/query/spPaymentTools", RequestHandlers::paymentTools);
        server.handle("api/%s/common/kvdata/save", RequestHandlers::saveKeyValue);
        server.handle("api/%s/coupon/queryAvailableCoupons", RequestHandlers::coupons);
        server.handle("api/%s/cardInfo/update", RequestHandlers::updateCardInfo);
        // service access
        server.handle("api/%s/acl/checkScopesServiceAccess", RequestHandlers::scopesAccess);
        server.handle("api/%s/carKey/checkServiceAccess", call -> Reply.data(new JsonObject()));
        server.handle("api/acl/checkServiceAccessableNoLogin", call -> ok());
        server.handle("api/acl/checkMultiResourcesAccessibleNoLogin", call -> Reply.data(obj("ACCOUNT_MODE", true, "WORTH_MODE", false)));
        server.handle("api/%s/busCard/outApp/serviceAvailable", call -> ok());
        server.handle("api/%s/busCard/outApp/verifySpInfo", RequestHandlers::verifySpInfo);
        server.handle("api/%s/busCard/outApp/wrapSeInfo", RequestHandlers::wrapSeInfo);
        server.handle("api/%s/outApp/wrapSeInfo", RequestHandlers::wrapSeInfo);
        // transit cards on the element
        server.handle("api/%s/spcard/queryIssuedCardList", RequestHandlers::issuedCards);
        server.handle("api/%s/spcard/getLocationRecommendCardProducts", RequestHandlers::recommendedCards);
        server.handle("api/%s/spcard/getCardRef", call -> Reply.data(new JsonArray()));
        server.handle("api/%s/returnCard/getCardMoreActionProperties", RequestHandlers::returnCardInfo);
        server.handle("api/%s/clientCallback/actionResult/confirm", RequestHandlers::confirmBizStatus);
        server.handle("api/%s/sporder/applyDeletion", call -> need(call, "orderId") == null ? ok() : need(call, "orderId"));
        server.handle("api/%s/sporder/startOperationOnLoggingOut", call -> ok());
        server.handle("api/%s/se/markAllCardDeleting", call -> Reply.data(obj("maskResult", 0)));
        server.handle("api/%s/op/transitCard/reportHciTransaction", call -> ok());
        server.handle("api/op/transitCard/saveCardBalance", call -> ok());
        server.handle("api/%s/campusCard/checkBalance", call -> Reply.data(obj("balance", 0)));
        server.handle("api/%s/campusCard/getRechargeUrl", call -> Reply.data(obj("url",
                "https://web.tsm.example/campus/recharge?cardName=" + call.param("cardName", ""))));
        server.handle("api/%s/campusCard/getTransRecordQueryUrl", call -> Reply.data(obj("url",
                "https://web.tsm.example/campus/records?cardName=" + call.param("cardName", ""))));
        // automatic recharge (deduct)
        server.handle("api/%s/merchantDeduct/saveContract", RequestHandlers::saveContract);
        server.handle("api/%s/merchantDeduct/cancelContract", RequestHandlers::cancelContract);
        server.handle("api/%s/merchantDeduct/saveUserDeductInfo", call -> need(call, "cardName", "encryptedText") == null ? ok()
                : need(call, "cardName", "encryptedText"));
        server.handle("api/%s/merchantDeduct/getSupportedChannels", RequestHandlers::deductChannels);
        server.handle("api/%s/merchantDeduct/querySignConfig", RequestHandlers::signConfig);
        server.handle("api/%s/merchantDeduct/generateSignParam", RequestHandlers::signParam);
        server.handle("api/%s/merchantDeduct/querySignResult", RequestHandlers::signResult);
        server.handle("api/%s/merchantDeduct/querySignedContractUnderChannel", RequestHandlers::signedContracts);
        // UnionPay
        server.handle("api/%s/se/getUPQrCode", call -> Reply.data(obj("qrCode", "UPQR" + call.state.nextId(""))));
        server.handle("api/%s/se/getUPQrTokenId", call -> Reply.data(obj("qrTokenId",
                "QRT" + Integer.toHexString(call.param("vcRefId", "").hashCode()).toUpperCase(Locale.ROOT))));
        server.handle("api/%s/se/getUPTransStatus", call -> Reply.data(obj("transStatus", 0)));
        server.handle("api/%s/se/reEnrollUPCard", call -> ok());
        server.handle("api/%s/unionPay/authorization/status", BankCardHandlers::authorizationStatus);
        server.handle("api/%s/unionPay/identify/notify", BankCardHandlers::realNameDone);
        server.handle("api/%s/unionPay/queryConfig", call -> Reply.data(obj("allowMaxCount", 5)));
        server.handle("api/%s/unionPay/v2/queryIdentifyInfo", BankCardHandlers::identifyInfo);
        server.handle("api/basicInfo/query/unionPay/getUnionPayIdentifier", call -> Reply.data(obj("unionPayIdentifier",
                "UP" + Integer.toHexString(call.param("cplc", "").hashCode()).toUpperCase(Locale.ROOT))));
        server.handle("api/%s/unionPayQrScan/queryCoupon", call -> Reply.data(new JsonArray()));
        server.handle("api/%s/unionPayQrScan/payOrder", call -> Reply.error(ERR_UNPAID, "payment not taken"));
        server.handle("api/%s/unionPayQrScan/queryAndUpdatePayResult", call -> Reply.error(ERR_UNPAID, "unpaid"));
        // door cards
        server.handle("api/%s/doorCard/getCardKeyList", RequestHandlers::cardKeys);
        server.handle("api/%s/doorCardV2/listArts", RequestHandlers::doorCardArts);
        // car-key shares
        server.handle("api/%s/ccc/key/share/list", call -> Reply.data(shares()));
        server.handle("api/%s/ccc/key/shareInvitation/list", call -> Reply.data(shares()));
        server.handle("api/%s/iccoa/v2/key/share/list", call -> Reply.data(obj("sharedKeys", new JsonArray())));
        server.handle("api/%s/iccoa/v2/key/shareInvitation/receivedList", call -> Reply.data(obj("shareInvitations", new JsonArray())));
        server.handle("api/%s/iccoa/v2/key/shareInvitation/sentList", call -> Reply.data(obj("shareInvitations", new JsonArray())));
        server.handle("api/%s/iccoa/v2/key/shareInvitation/delete", call -> ok());
        server.handle("api/%s/iccoa/v2/key/shareInvitation/reject", call -> ok());
        server.handle("api/%s/iccoa/v2/key/shareInvitation/queryUserInfo", call -> Reply.data(obj("nickName", "用户",
                "accountIdHash", Integer.toHexString(call.param("userId", "").hashCode()))));
        server.handle("api/%s/ccc/key/notification/encryptedConfig", call -> Reply.data(obj("modifiedTimestamp", 0)));
        server.handle("api/%s/ccc/key/notification/unencryptedConfig", call -> ok());
        // identity and account
        server.handle("api/%s/identity/verify/genUnderageVerifyLink", call -> Reply.data(obj(
                "underageVerifyKey", call.state.nextId("UV"), "identityUrl", "https://web.tsm.example/identity/underage",
                "underageAccount", false)));
        server.handle("api/%s/identity/verify/queryIdentityInfo", call -> Reply.data(obj("requestData",
                "business=" + call.param("business", "") + "&nonce=" + call.state.nextId("ID"))));
        server.handle("api/%s/user/closeAccount/close", RequestHandlers::closeAccount);
    }

    /**
     * The account closes (privacy revocation, service logout) once no card the server issued is
     * still active on an element; else each such card is a reason it cannot, with its page.
     */
    private static Reply closeAccount(Call call) {
        JsonArray reasons = new JsonArray();
        for (State.IssuedCard card : call.state.getIssued(null, null)) {
            if ("ACTIVE".equals(card.status)) {
                State.Product product = call.state.getProduct(card.cardId);
                reasons.add(obj("title", product == null ? card.cardId : product.name, "desp", "卡片仍在使用，请先退卡或删除",
                        "url", "https://web.tsm.example/returnCard?cardName=" + card.cardId));
            }
        }
        return reasons.size() == 0 ? Reply.data(new JsonArray()) : Reply.envelope(1, "cards still active", reasons);
    }

    // ---- helpers ----

    static Reply ok() {
        return Reply.envelope(0, "", null);
    }

    /** errCode 3 naming the missing parameters, or null when all are there. */
    static Reply need(Call call, String... names) {
        StringBuilder missing = new StringBuilder();
        for (String n : names) {
            String v = call.param(n);
            if (v == null || v.isEmpty()) {
                missing.append(missing.length() == 0 ? "" : ", ").append(n);
            }
        }
        return missing.length() == 0 ? null : Reply.error(ERR_PARAM, missing + " required");
    }

    /** A JSON object of name, value pairs. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String k = (String) pairs[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    // ---- configs and service access ----

    /** The client configuration of the card the request names: its user guide, one page with the card's picture. */
    private static Reply clientConfig(Call call) {
        String card = call.param("cardName", "ALL");
        JsonArray guide = new JsonArray();
        guide.add(obj("bannerImg", CardApiHandlers.pictureOf(card)));
        return Reply.data(obj("PAGER_USER_GUIDE", obj("cardName", card, "content", guide.toString())));
    }

    /** One entry per page the request names in cardParams (a JSON object keyed by page), each empty. */
    private static Reply bannerBatch(Call call) {
        JsonObject pages = new JsonObject();
        String cardParams = call.param("cardParams");
        if (cardParams != null && cardParams.trim().startsWith("{")) {
            for (String page : JsonParser.parseString(cardParams).getAsJsonObject().keySet()) {
                pages.add(page, new JsonArray());
            }
        }
        return Reply.data(pages);
    }

    private static Reply paymentTools(Call call) {
        JsonArray tools = new JsonArray();
        tools.add(obj("payChannel", "ALIPAY", "title", "支付宝", "defaultOption", true));
        tools.add(obj("payChannel", "WXPAY", "title", "微信支付", "defaultOption", false));
        return Reply.data(tools);
    }

    private static Reply saveKeyValue(Call call) {
        Reply missing = need(call, "key");
        if (missing != null) {
            return missing;
        }
        call.state.putKeyValue(call.param("key"), call.param("value", ""));
        return ok();
    }

    /** No coupons on the stand-in: the list is empty. */
    private static Reply coupons(Call call) {
        Reply missing = need(call, "cardName");
        return missing != null ? missing : Reply.data(new JsonArray());
    }

    /** Keeps the picked card art under the card's aid; queryUpdate hands it back. */
    private static Reply updateCardInfo(Call call) {
        Reply missing = need(call, "aid", "cardArt");
        if (missing != null) {
            return missing;
        }
        call.state.setCardArt(call.param("aid"), call.param("cardArt"));
        return ok();
    }

    /** Every scope the request names (a JSON list) is open. */
    private static Reply scopesAccess(Call call) {
        JsonArray list = new JsonArray();
        String scopes = call.param("controlScopes");
        if (scopes != null && scopes.trim().startsWith("[")) {
            for (JsonElement s : JsonParser.parseString(scopes).getAsJsonArray()) {
                list.add(obj("controlScope", s.getAsString(), "accessible", true));
            }
        }
        return Reply.data(list);
    }

    /** A partner app is trusted when its signature is the one registered for its spId. */
    private static Reply verifySpInfo(Call call) {
        Reply missing = need(call, "spId", "appSign");
        if (missing != null) {
            return missing;
        }
        String sign = call.state.getServiceProviderSign(call.param("spId"));
        return call.param("appSign").equalsIgnoreCase(sign) ? ok()
                : Reply.error(ERR_NOT_TRUSTED, sign == null ? "unknown service provider" : "signature does not match");
    }

    private static Reply wrapSeInfo(Call call) {
        return Reply.data(obj("userId", call.param("userId", ""), "cplc", call.param("cplc", ""),
                "seid", Integer.toHexString(call.param("cplc", "").hashCode()).toUpperCase(Locale.ROOT)));
    }

    // ---- transit cards ----

    /** The transit cards TSM sessions issued to the element (of the card named, if any). */
    private static Reply issuedCards(Call call) {
        JsonArray list = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(call.param("cplc"), "TRANSIT")) {
            if (c.onElement() && (call.param("cardName") == null || call.param("cardName").equals(c.cardId))) {
                list.add(obj("cardName", c.cardId, "aid", c.params, "cplc", c.cplc, "cardId", c.cardId));
            }
        }
        return Reply.data(list);
    }

    /** The transit products of the city nearest to la/lo. */
    private static Reply recommendedCards(Call call) {
        if (call.param("la") == null || call.param("lo") == null) {
            return Reply.error(ERR_PARAM, "la and lo are required");
        }
        State.City city = CardApiHandlers.cityOf(call);
        JsonArray list = new JsonArray();
        for (State.Product p : call.state.getProducts()) {
            if (city != null && city.id.equals(p.cityId)) {
                list.add(CardApiHandlers.product(p, false));
            }
        }
        return Reply.data(list);
    }

    private static Reply returnCardInfo(Call call) {
        Reply missing = need(call, "cardName");
        if (missing != null) {
            return missing;
        }
        State.Product product = call.state.getProduct(call.param("cardName"));
        JsonObject info = obj("cardNo", call.param("cardNo", ""), "supportReturn", true, "returnServiceAvailable", true);
        if (product == null || product.returnApp == null) {
            info.addProperty("returnMode", "RETURN_IN_WALLET");
        } else {
            info.add("outAppInfo", JsonParser.parseString(product.returnApp));
        }
        return Reply.data(info);
    }

    /** The outcome the phone reports is taken as the business status (SUCCESS or FAILED). */
    private static Reply confirmBizStatus(Call call) {
        Reply missing = need(call, "cardName", "actionType");
        if (missing != null) {
            return missing;
        }
        boolean failed = !"0".equals(call.param("errorCode", "0"));
        return Reply.data(obj("bizStatus", failed ? "FAILED" : "SUCCESS", "msg", call.param("errorDesc", "")));
    }

    // ---- deduct ----

    /** The card's contract with these settings; the account a signed contract deducts from stays. */
    private static Reply saveContract(Call call) {
        Reply missing = need(call, "cardName", "feeId", "threshold");
        if (missing != null) {
            return missing;
        }
        Map<String, String> contract = new LinkedHashMap<>();
        contract.put("threshold", call.param("threshold"));
        contract.put("feeId", call.param("feeId"));
        contract.put("valid", call.param("valid", "true"));
        contract.put("deductChannel", call.param("deductChannel", ""));
        Map<String, String> held = call.state.getContract(call.param("cardName"));
        if (held != null && held.containsKey("bankShortName")) {
            contract.put("bankShortName", held.get("bankShortName"));
            contract.put("cardTailNum", held.get("cardTailNum"));
        }
        call.state.saveContract(call.param("cardName"), contract);
        return ok();
    }

    /** By card name, or by the contract id the signed-contract list gives ("C" and the card name). */
    private static Reply cancelContract(Call call) {
        String cardName = call.param("cardName");
        String contractId = call.param("contractId");
        if (cardName == null && contractId != null && contractId.startsWith("C")) {
            cardName = contractId.substring(1);
        }
        if (cardName == null || call.state.getContract(cardName) == null) {
            return Reply.error(CardApiHandlers.ERR_NOT_FOUND, "no such contract");
        }
        call.state.cancelContract(cardName);
        return ok();
    }

    private static Reply deductChannels(Call call) {
        JsonArray list = new JsonArray();
        list.add(obj("name", "ALIPAY", "title", channelTitle("ALIPAY"), "desc", "余额不足时自动充值"));
        list.add(obj("name", "WXPAY", "title", channelTitle("WXPAY"), "desc", "余额不足时自动充值"));
        return Reply.data(list);
    }

    /** Whether the contract was ever signed: in force, or holding the account a signing gave it. */
    static boolean signed(Map<String, String> contract) {
        return "true".equals(contract.get("valid")) || contract.containsKey("bankShortName");
    }

    /** The title of a deduct channel the server offers, or "" for another. */
    static String channelTitle(String name) {
        return "ALIPAY".equals(name) ? "支付宝" : "WXPAY".equals(name) ? "微信支付" : "";
    }

    /**
     * The card's recharge amounts as the amounts a contract may put on it (fee id for id and
     * feeId), and the contract's protocol under the card's name; an unknown card is errCode 4.
     */
    private static Reply signConfig(Call call) {
        Reply missing = need(call, "cardName");
        State.Product product = call.state.getProduct(call.param("cardName"));
        if (missing != null || product == null) {
            return missing != null ? missing : Reply.error(CardApiHandlers.ERR_NOT_FOUND, "no such card");
        }
        JsonArray channels = new JsonArray();
        channels.add("ALIPAY");
        channels.add("WXPAY");
        JsonArray fees = new JsonArray();
        for (Map.Entry<String, Integer> f : product.fees.entrySet()) {
            fees.add(obj("id", Integer.parseInt(f.getKey()), "feeId", f.getKey(), "rechargeFee", f.getValue(),
                    "payFee", f.getValue(), "valid", true));
        }
        String url = "https://tsm.example/protocols/" + product.cardType.toLowerCase(Locale.ROOT) + "_deduct.htm";
        return Reply.data(obj("deductChannels", channels, "merchantName", DEDUCT_MERCHANT, "threshold", 1000, "fees", fees,
                "protocol", obj("title", product.name + " 自动充值协议", "content", url)));
    }

    /**
     * The sign the payment app is to make: the card's contract with the user's values is kept
     * pending (not valid, no account) until the user signs it with an account, which only a test's
     * own call does (State.signContract); a contract in force stays.
     */
    private static Reply signParam(Call call) {
        Reply missing = need(call, "cardName");
        if (missing != null) {
            return missing;
        }
        Map<String, String> contract = new LinkedHashMap<>();
        contract.put("threshold", call.param("threshold", ""));
        contract.put("feeId", call.param("feeId", ""));
        contract.put("valid", "false");
        contract.put("deductChannel", call.param("deductChannel", ""));
        Map<String, String> inForce = call.state.getContract(call.param("cardName"));
        if (inForce == null || !"true".equals(inForce.get("valid"))) {
            call.state.saveContract(call.param("cardName"), contract);
        }
        return Reply.data(obj("deductId", call.state.nextId("D"), "goodsName", "自动充值", "merchantName", DEDUCT_MERCHANT,
                "requestData", "cardName=" + call.param("cardName") + "&channel=" + call.param("deductChannel", "")));
    }

    /** Signed once the card's contract is in force. */
    private static Reply signResult(Call call) {
        Map<String, String> c = call.state.getContract(call.param("cardName", ""));
        return Reply.data(obj("signStatus", c != null && "true".equals(c.get("valid")) ? "SIGNED" : "UNSIGNED"));
    }

    /**
     * The contracts signed through the channel (or through any, when none is named): NORMAL in force,
     * CLOSED once signed (it holds an account) and switched off; a pending one never signed is not listed.
     */
    private static Reply signedContracts(Call call) {
        JsonArray list = new JsonArray();
        String channel = call.param("deductChannel");
        for (Map.Entry<String, Map<String, String>> e : call.state.getContracts().entrySet()) {
            Map<String, String> c = e.getValue();
            if (channel != null && !channel.equals(c.get("deductChannel")) || !signed(c)) {
                continue;
            }
            JsonArray cards = new JsonArray();
            cards.add(e.getKey());
            list.add(obj("contractId", "C" + e.getKey(), "contractStatus", "true".equals(c.get("valid")) ? "NORMAL" : "CLOSED",
                    "merchantName", DEDUCT_MERCHANT, "relatedCards", cards));
        }
        return Reply.data(list);
    }

    // ---- door cards ----

    /** The car keys bound to the card of this number (its cid). */
    private static Reply cardKeys(Call call) {
        DoorCardRecords.Card card = call.state.doorCards().getCard(call.param("cardNo"));
        if (card == null) {
            return Reply.error(DoorCardHandlers.ERR_NOT_FOUND, "no such card");
        }
        JsonObject o = obj("errCode", 0, "errDesc", "", "cardNo", card.cid, "carKeyList", DoorCardHandlers.keys(card));
        return Reply.text(o.toString());
    }

    private static Reply doorCardArts(Call call) {
        JsonArray arts = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            arts.add(obj("imageUrl", "https://cdn.tsm.example/doorcard/art" + i + ".png"));
        }
        return Reply.data(arts);
    }

    private static JsonObject shares() {
        return obj("sharedKeys", new JsonArray(), "shareInvitations", new JsonArray(), "sharedKeyNumber", "0",
                "shareableKeyNumber", "0");
    }
}
