// Stands in for the wallet/TSM backend: the TSM card APIs for the signed-in account (errCode 200 is success).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The calls the card API client sends (products, the user's cards, orders and refunds, the refund
 * of a returned card, deduct contracts, pay strings, SMS codes, uploads). Every call must name the
 * account (userId, which the client adds), else HTTP 401. A missing parameter is errCode 3 with
 * errInfo naming it; an unknown order 4. Orders stay unpaid (waitingpay): the stand-in takes no
 * payment, so nothing paid can be refunded either.
 */
final class CardApiHandlers {
    static final int ERR_PARAM = 3;
    static final int ERR_NOT_FOUND = 4;
    static final int ERR_NOT_ALLOWED = 5;

    private CardApiHandlers() {
    }

    /** The applet AID of the card product, or one derived from the card type for other cards. */
    static String aidOf(State state, String cardType) {
        State.Product p = state.getProduct(cardType);
        return p != null ? p.aid : "F0" + String.format("%014X", Math.abs((long) cardType.hashCode()));
    }

    /** The amount of the product's fee, or null when the card has no such fee. */
    static Integer feeOf(State state, String cardType, String feeId) {
        State.Product p = state.getProduct(cardType);
        return p == null ? null : p.fees.get(feeId);
    }

    /**
     * The city a request is about: the one it names (cityId), else the one nearest to its la/lo,
     * else null.
     */
    static State.City cityOf(Call call) {
        if (call.param("cityId") != null) {
            return call.state.getCity(call.param("cityId"));
        }
        try {
            return call.state.nearestCity(Double.parseDouble(call.param("la")), Double.parseDouble(call.param("lo")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void register(BackendServer server) {
        api(server, "api/%s/spcard/v2/queryCardProduct", CardApiHandlers::cardProducts);
        api(server, "api/%s/appVersion/query", CardApiHandlers::appVersions);
        api(server, "api/%s/spcard/queryCards", CardApiHandlers::cardsOnElement);
        api(server, "api/%s/afterSale/query/byUserAndCplc", CardApiHandlers::accountTransitCards);
        api(server, "api/%s/returnCard/queryUncompletedMoveOuts", CardApiHandlers::uncompletedMoveOuts);
        api(server, "api/%s/cardArt/queryUpdate", CardApiHandlers::updatedArt);
        api(server, "api/%s/sporder/v2/create", CardApiHandlers::createOrder);
        api(server, "api/%s/sporder/queryOrder", CardApiHandlers::queryOrder);
        api(server, "api/%s/sporder/queryByUserId", CardApiHandlers::ordersOfUser);
        api(server, "api/%s/sporder/queryOrderDetail", CardApiHandlers::orderDetail);
        api(server, "api/%s/sporder/refund", CardApiHandlers::refundOrder);
        api(server, "api/%s/returnCard/queryRefundChannels", CardApiHandlers::refundChannels);
        api(server, "api/%s/returnCard/saveRefundAccount", CardApiHandlers::saveRefundAccount);
        api(server, "api/%s/returnCard/queryAuthorization", CardApiHandlers::refundAuthorization);
        api(server, "api/%s/returnCard/bindAuthorization", CardApiHandlers::bindAuthorization);
        api(server, "api/%s/merchantDeduct/queryContract", CardApiHandlers::deductContract);
        api(server, "api/%s/merchantDeduct/queryDeductResult", CardApiHandlers::deductContract);
        api(server, "api/%s/merchantDeduct/createOrder", CardApiHandlers::deductOrder);
        api(server, "api/%s/pay/checkPayString", CardApiHandlers::checkPayString);
        api(server, "api/%s/pay/addUserAuthCode", CardApiHandlers::addUserAuthCode);
        api(server, "api/%s/pay/verifyOrder", CardApiHandlers::verifyOrder);
        api(server, "api/%s/spcard/sendSmsCaptcha", CardApiHandlers::sendSms);
        api(server, "api/%s/transitCard/uploadTradeLogs", call -> upload(call, "tradeLogs"));
        api(server, "api/%s/swipe/uploadErrorInfo", call -> upload(call, "errorInfo"));
        api(server, "api/%s/op/transitCard/uploadHciTradeInfo", call -> upload(call, "tradeInfo"));
        api(server, "api/%s/activity/common/handleBizEvent", CardApiHandlers::bizEvent);
        server.handle("api/%s/transitCard/querySiteInfo", CardApiHandlers::siteInfo);
    }

    /**
     * The station of a transit tap: the subway station ("site/NAME" = "lat,lon") within 500 m of
     * the request's location. A card's first tap at a station enters it (consumption type 00) and
     * is kept; its next tap leaves (02) at this station from the kept one. A tap away from any
     * station is of unknown traffic.
     */
    private static Reply siteInfo(Call call) {
        String aid = call.param("aid");
        if (aid == null || call.param("tradeId") == null) {
            return Reply.error(ERR_PARAM, "aid, tradeId required");
        }
        String site = null;
        if (call.param("la") != null && call.param("lo") != null) {
            double la = Double.parseDouble(call.param("la"));
            double lo = Double.parseDouble(call.param("lo"));
            for (Map.Entry<String, String> e : call.state.keyValuesWithPrefix("site/").entrySet()) {
                String[] at = e.getValue().split(",");
                double dy = (Double.parseDouble(at[0]) - la) * 111_000;
                double dx = (Double.parseDouble(at[1]) - lo) * 111_000 * Math.cos(Math.toRadians(la));
                if (Math.hypot(dx, dy) < 500) {
                    site = e.getKey().substring("site/".length());
                }
            }
        }
        JsonObject trip = new JsonObject();
        if (site == null) {
            trip.addProperty("trafficType", "00");
            return Reply.data(trip);
        }
        String key = "trip/" + aid;
        String entered = call.state.getKeyValue(key);
        trip.addProperty("trafficType", "01");
        trip.addProperty("consumptionType", entered == null ? "00" : "02");
        trip.addProperty("startSiteName", entered == null ? site : entered);
        if (entered != null) {
            trip.addProperty("endSiteName", site);
        }
        call.state.putKeyValue(key, entered == null ? site : null);
        return Reply.data(trip);
    }

    /** No campaign runs on the stand-in: the event gets an activity with no page and no banners. */
    private static Reply bizEvent(Call call) {
        if (call.param("eventType") == null) {
            return missing("eventType");
        }
        JsonObject d = new JsonObject();
        d.add("bannerList", new JsonArray());
        return Reply.api(d);
    }

    /** Every card API call names the account. */
    private static void api(BackendServer server, String prefix, BackendServer.Handler handler) {
        server.handle(prefix, call -> call.param("userId") == null
                ? Reply.status(401, "no account") : handler.handle(call));
    }

    private static Reply missing(String... names) {
        JsonObject info = new JsonObject();
        JsonArray list = new JsonArray();
        for (String n : names) {
            list.add(n);
        }
        info.add("missing", list);
        return Reply.apiError(ERR_PARAM, String.join(", ", names) + " required", info);
    }

    // ---- products and cards ----

    /**
     * Group 1 (transit) offers the products set up on the server; the other groups none. The
     * products of the request's city (cityOf) are recommended there (groupType 1, local), the
     * others are listed under more (groupType 2). A product issued to the request's element is
     * "issued", its fees have no issue fee; its paid orders that no session finished are listed.
     */
    private static Reply cardProducts(Call call) {
        JsonArray products = new JsonArray();
        String group = call.param("cardGroupId");
        if (group == null || "1".equals(group)) {
            State.City city = cityOf(call);
            List<String> issued = new ArrayList<>();
            for (State.IssuedCard c : call.state.getIssued(call.param("cplc", ""), "TRANSIT")) {
                if (c.onElement()) {
                    issued.add(c.cardId);
                }
            }
            for (State.Product p : call.state.getProducts()) {
                boolean local = city != null && city.id.equals(p.cityId);
                JsonObject o = product(p, issued.contains(p.cardType));
                JsonArray unfinished = new JsonArray();
                for (State.Order order : call.state.getOrders(p.cardType)) {
                    if (retryable(order) && call.param("cplc", "").equalsIgnoreCase(order.cplc)) {
                        unfinished.add(order(order));
                    }
                }
                o.add("unfinishedOrders", unfinished);
                o.addProperty("groupType", local ? 1 : 2);
                o.addProperty("subGroupType", local ? 1 : 2);
                o.addProperty("serviceStatus", issued.contains(p.cardType) ? "issued"
                        : p.serviceStatus != null ? p.serviceStatus : "available");
                products.add(o);
            }
        }
        return Reply.api(products);
    }

    /**
     * A product as the card classes read it: type, name, applet, group, fees (id, amounts in fen;
     * no issue fee for a card on the element).
     */
    static JsonObject product(State.Product p, boolean onElement) {
        JsonObject o = new JsonObject();
        o.addProperty("cardType", p.cardType);
        o.addProperty("cardName", p.cardType);
        o.addProperty("displayName", p.name);
        o.addProperty("aid", p.aid);
        o.addProperty("cardGroupId", 1);
        o.addProperty("issueFee", p.issueFee);
        if (p.extra != null) {
            o.addProperty("extra", p.extra);
        }
        if (p.hasChildren) {
            o.addProperty("hasChildren", true);
        }
        uwb(o, p);
        o.add("uiInfo", uiInfo(p.cardType));
        JsonArray fees = new JsonArray();
        for (Map.Entry<String, Integer> f : p.fees.entrySet()) {
            JsonObject fee = new JsonObject();
            fee.addProperty("id", Integer.parseInt(f.getKey()));
            fee.addProperty("rechargeFee", f.getValue());
            fee.addProperty("issueFee", onElement ? 0 : p.issueFee);
            fees.add(fee);
        }
        o.add("fees", fees);
        return o;
    }

    /** The card's picture, served by the stand-in: one solid colour per card type. */
    static String pictureOf(String cardType) {
        return "https://cdn.tsm.example/transitcard/" + cardType + ".png";
    }

    /** The card's pictures as the card classes read them: its picture in the list of issued cards. */
    private static JsonObject uiInfo(String cardType) {
        JsonObject ui = new JsonObject();
        ui.addProperty("cardIssuedListBgHdUrl", pictureOf(cardType));
        return ui;
    }

    /** A UWB card's fields, when the operator's product takes UWB gates. */
    private static void uwb(JsonObject o, State.Product p) {
        if (p != null && p.supportUwb) {
            o.addProperty("supportUwb", true);
            o.addProperty("firaAppletSuccess", p.firaAppletSuccess);
        }
    }

    /** The latest release of each package published to the stand-in (none until one is published). */
    private static Reply appVersions(Call call) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> e : call.state.getReleases().entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("packageName", e.getKey());
            o.addProperty("versionCode", Integer.parseInt(e.getValue()[0]));
            o.addProperty("versionName", e.getValue()[1]);
            list.add(o);
        }
        return Reply.api(list);
    }

    /** What TSM sessions put on the element with this CPLC; its transit cards as the app reads cards. */
    private static Reply cardsOnElement(Call call) {
        String cplc = call.param("cplc");
        if (cplc == null) {
            return missing("cplc");
        }
        JsonArray cards = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(cplc, null)) {
            if (!c.onElement()) {
                continue;
            }
            JsonObject o = new JsonObject();
            boolean transit = "TRANSIT".equals(c.kind);
            o.addProperty("cardType", transit ? c.cardId : c.kind);
            o.addProperty("cardId", c.cardId);
            o.addProperty("status", c.status);
            if (transit) {
                State.Product p = call.state.getProduct(c.cardId);
                o.addProperty("displayName", p != null ? p.name : c.cardId);
                o.addProperty("aid", c.params);
                o.addProperty("hasIssue", true);
                afterSale(o, c, true);
                uwb(o, p);
                o.add("uiInfo", uiInfo(c.cardId));
            }
            cards.add(o);
        }
        DoorCardHandlers.addCardsOnElement(call.state, cplc, cards);
        return Reply.api(cards);
    }

    /** The account's transit cards: those issued to any element; onThisPhone for the request's CPLC, the others grouped as cloud cards. */
    private static Reply accountTransitCards(Call call) {
        String cplc = call.param("cplc", "");
        JsonArray cards = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(null, "TRANSIT")) {
            if ("MOVED".equals(c.status)) {
                continue; // moved from the cloud onto a phone: that phone's card stands for it
            }
            JsonObject o = new JsonObject();
            o.addProperty("cardName", c.cardId);
            o.add("uiInfo", uiInfo(c.cardId));
            State.Product p = call.state.getProduct(c.cardId);
            if (p != null) {
                o.addProperty("displayName", p.name);
                o.addProperty("aid", p.aid);
            }
            o.addProperty("status", c.status);
            o.addProperty("cplc", c.cplc);
            boolean onThisPhone = c.cplc.equalsIgnoreCase(cplc) && !"CLOUD".equals(c.status);
            o.addProperty("onThisPhone", onThisPhone);
            if (!onThisPhone) {
                o.addProperty("groupName", "云端卡片"); // the card list's title over the cards it may move in
            }
            o.addProperty("deviceModel", call.state.getKeyValue("device/" + c.cplc));
            if ("CLOUD".equals(c.status)) {
                o.addProperty("lastUsedDeviceModel", call.state.getKeyValue("device/" + c.cplc));
                if (p != null) {
                    o.add("fees", product(p, false).get("fees"));
                }
                String balance = call.state.getKeyValue("balance/" + c.cplc + "/" + c.cardId);
                if (balance != null) {
                    o.addProperty("transferOutBalance", Integer.parseInt(balance));
                    o.addProperty("cardBalanceTitle", String.format(java.util.Locale.ROOT, "余额 %.2f 元", Integer.parseInt(balance) / 100.0));
                }
                State.Order shiftIn = call.state.getOrder(String.valueOf(call.state.getKeyValue("cloudOrder/" + c.cplc + "/" + c.cardId)));
                if (shiftIn != null) {
                    o.addProperty("cloudCardOrderId", shiftIn.orderId);
                    JsonArray orders = new JsonArray();
                    orders.add(order(shiftIn));
                    o.add("unfinishedOrders", orders);
                }
            }
            o.addProperty("inAfterSale", false);
            afterSale(o, c, c.cplc.equalsIgnoreCase(cplc));
            cards.add(o);
        }
        return Reply.api(cards);
    }

    /**
     * What the account may do with its card (owner, transferExtra): an active card on this phone
     * may be moved to the cloud or returned; one on another phone only through after-sale (its
     * balance claimed back); a terminated one may be deleted.
     */
    private static void afterSale(JsonObject o, State.IssuedCard c, boolean onThisPhone) {
        boolean active = "ACTIVE".equals(c.status);
        JsonObject extra = new JsonObject();
        extra.addProperty("transferable", active && onThisPhone);
        extra.addProperty("returnable", active && onThisPhone);
        extra.addProperty("supportAfterSale", active && !onThisPhone);
        extra.addProperty("deletable", "TERMINATED".equals(c.status));
        if (active && !onThisPhone) {
            extra.addProperty("untransportableDesc", "卡片在其他设备上，可申请退款");
        }
        o.addProperty("owner", true);
        o.add("transferExtra", extra);
    }

    /** Cards being moved out: the transit cards issued to this element whose status is MOVING_OUT. */
    private static Reply uncompletedMoveOuts(Call call) {
        JsonArray list = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(call.param("cplc"), "TRANSIT")) {
            if ("MOVING_OUT".equals(c.status) && (call.param("cardName") == null || call.param("cardName").equals(c.cardId))) {
                JsonObject o = new JsonObject();
                o.addProperty("cardName", c.cardId);
                list.add(o);
            }
        }
        return Reply.api(list);
    }

    /** The art picked for the card (cardInfo/update), if it differs from the one the phone shows. */
    private static Reply updatedArt(Call call) {
        String content = call.param("content");
        if (content == null) {
            return missing("content");
        }
        JsonObject c = JsonParser.parseString(content).getAsJsonObject();
        String aid = c.has("aid") ? c.get("aid").getAsString() : "";
        String shown = c.has("cardArt") ? c.get("cardArt").getAsString() : "";
        String art = call.state.getCardArt(aid);
        if (art == null || art.equals(shown)) {
            return Reply.api(null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("aid", aid);
        data.addProperty("cardArt", art);
        return Reply.api(data);
    }

    // ---- orders ----

    /**
     * An order for a fee of the card product, or the free card of a gift (fee 0 with activityType
     * GIVE_CARD). A card not issued to the request's element is issued by the order (ISSUE, the
     * issue fee added); else it is recharged (RECHARGE). It stays unpaid, unless there is nothing
     * to pay (as a move-in's order): then it is paid.
     */
    private static Reply createOrder(Call call) {
        String cardName = call.param("cardName");
        String feeId = call.param("feeId");
        if (cardName == null || feeId == null) {
            return missing("cardName", "feeId");
        }
        State.Product product = call.state.getProduct(cardName);
        boolean gift = "0".equals(feeId) && "GIVE_CARD".equals(call.param("activityType"));
        Integer amount = gift && product != null ? Integer.valueOf(0) : feeOf(call.state, cardName, feeId);
        if (amount == null) {
            return Reply.apiError(ERR_NOT_FOUND, "no such fee: " + feeId, null);
        }
        boolean issued = false;
        for (State.IssuedCard c : call.state.getIssued(call.param("cplc", ""), "TRANSIT")) {
            issued |= c.cardId.equals(cardName) && !"TERMINATED".equals(c.status);
        }
        if (!issued && !gift) {
            amount += product.issueFee;
        }
        State.Order o = call.state.addOrder(cardName, call.param("cplc"), feeId, amount, issued ? "RECHARGE" : "ISSUE");
        o.status = amount == 0 ? "paid" : o.status;
        return Reply.api(order(o));
    }

    private static Reply queryOrder(Call call) {
        State.Order o = call.state.getOrder(call.param("orderId", ""));
        return o == null ? Reply.apiError(ERR_NOT_FOUND, "no such order", null) : Reply.api(order(o));
    }

    /** The account's orders, newest first. */
    private static Reply ordersOfUser(Call call) {
        JsonArray list = new JsonArray();
        List<State.Order> orders = call.state.getOrders(null);
        for (int i = orders.size() - 1; i >= 0; i--) {
            list.add(order(orders.get(i)));
        }
        return Reply.api(list);
    }

    private static Reply orderDetail(Call call) {
        State.Order o = call.state.getOrder(call.param("orderId", ""));
        if (o == null) {
            return Reply.apiError(ERR_NOT_FOUND, "no such order", null);
        }
        JsonObject d = new JsonObject();
        d.addProperty("orderId", o.orderId);
        d.addProperty("spOrderId", "SP" + o.orderId);
        d.addProperty("orderType", o.type);
        d.addProperty("orderStatus", "finished".equals(o.status) ? "SUCCESS" : o.status);
        d.addProperty("statusDesc", statusDesc(o));
        d.addProperty("canRefund", false);
        d.addProperty("canRetry", retryable(o));
        d.add("actionTokens", order(o).get("actionTokens"));
        d.addProperty("syncBeforeRefund", false);
        d.addProperty("rechargeAmount", o.amount);
        JsonArray flows = new JsonArray();
        JsonObject created = new JsonObject();
        created.addProperty("key", "created");
        created.addProperty("title", "订单已创建");
        created.addProperty("time", o.createdTime());
        created.addProperty("amount", o.amount);
        flows.add(created);
        d.add("orderFlows", flows);
        return Reply.api(d);
    }

    /** Only a paid order can be refunded, and the stand-in takes no payment. */
    private static Reply refundOrder(Call call) {
        State.Order o = call.state.getOrder(call.param("orderId", ""));
        if (o == null) {
            return Reply.apiError(ERR_NOT_FOUND, "no such order", null);
        }
        if (!"paid".equals(o.status)) {
            return Reply.apiError(ERR_NOT_ALLOWED, "order not paid", null);
        }
        o.refundStatus = "REFUNDING";
        JsonObject d = new JsonObject();
        d.addProperty("responseCode", "0");
        d.addProperty("responseDesc", "退款申请已提交");
        return Reply.api(d);
    }

    static JsonObject order(State.Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.orderId);
        j.addProperty("cardName", o.cardName);
        j.addProperty("feeId", o.feeId);
        j.addProperty("amount", o.amount);
        j.addProperty("orderType", o.type);
        j.addProperty("orderStatus", o.status);
        j.addProperty("statusDesc", statusDesc(o));
        j.addProperty("needPay", "waitingpay".equals(o.status));
        j.addProperty("createTime", o.createdAt);
        if (retryable(o)) {
            // The token of the step the order still owes: its issue or recharge.
            JsonArray tokens = new JsonArray();
            JsonObject token = new JsonObject();
            token.addProperty("token", o.orderId);
            token.addProperty("type", o.type.toLowerCase(java.util.Locale.ROOT));
            tokens.add(token);
            j.add("actionTokens", tokens);
        }
        return j;
    }

    /** A paid issue or recharge that no TSM session finished yet. */
    static boolean retryable(State.Order o) {
        return "paid".equals(o.status) && ("ISSUE".equals(o.type) || "RECHARGE".equals(o.type));
    }

    /** The words the order lists and the detail show for an order's state. */
    static String statusDesc(State.Order o) {
        switch (o.status) {
            case "waitingpay": return "待支付";
            case "paid": return "已支付";
            case "payfailed": return "扣款失败";
            case "finished": return "已完成";
            default: return o.status;
        }
    }

    // ---- the refund of a returned card ----

    private static Reply refundChannels(Call call) {
        if (call.param("cardName") == null) {
            return missing("cardName");
        }
        State.Product product = call.state.getProduct(call.param("cardName"));
        if (product != null && product.refundChannels != null) {
            return Reply.api(JsonParser.parseString(product.refundChannels));
        }
        JsonArray list = new JsonArray();
        list.add(channel("ACCOUNT", "BANK", "退至银行账户"));
        list.add(channel("AUTH", "ALIPAY", "退至支付宝"));
        return Reply.api(list);
    }

    private static JsonObject channel(String mode, String name, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", mode);
        o.addProperty("name", name);
        o.addProperty("desc", desc);
        return o;
    }

    /** An account (name, payAccount, phone) or a bound channel (channelName, authResult). */
    private static Reply saveRefundAccount(Call call) {
        String cardName = call.param("cardName");
        if (cardName == null) {
            return missing("cardName");
        }
        boolean byAccount = call.param("payAccount") != null && call.param("name") != null;
        boolean byChannel = call.param("channelName") != null && call.param("authResult") != null;
        if (!byAccount && !byChannel) {
            return missing("payAccount", "name");
        }
        Map<String, String> account = new LinkedHashMap<>(call.params);
        account.remove("userId");
        call.state.saveRefundAccount(cardName, account);
        return Reply.api(null);
    }

    private static Reply refundAuthorization(Call call) {
        String channel = call.param("channelName");
        if (channel == null) {
            return missing("channelName");
        }
        JsonObject d = new JsonObject();
        d.addProperty("authorizationInfo", "channel=" + channel + "&user=" + call.param("userId")
                + "&card=" + call.param("cardName", "") + "&nonce=" + call.state.nextId("A"));
        return Reply.api(d);
    }

    private static Reply bindAuthorization(Call call) {
        String cardName = call.param("cardName");
        String authCode = call.param("authCode");
        if (cardName == null || authCode == null) {
            return missing("cardName", "authCode");
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("channelName", call.param("channelName", ""));
        account.put("authResult", authCode);
        call.state.saveRefundAccount(cardName, account);
        return Reply.api(null);
    }

    // ---- deduct (automatic recharge) ----

    /**
     * The contract saved for the card (merchantDeduct/saveContract), with the account it deducts
     * from once signed (bankShortName, cardTailNum), or an unsigned one. Its status is OPEN while in
     * force and CLOSED once signed and switched off; no contract, or a pending one never signed, has none.
     */
    private static Reply deductContract(Call call) {
        String cardName = call.param("cardName");
        if (cardName == null) {
            return missing("cardName");
        }
        Map<String, String> c = call.state.getContract(cardName);
        JsonObject d = new JsonObject();
        d.addProperty("serviceAvailable", true);
        if (c != null && RequestHandlers.signed(c)) {
            d.addProperty("status", "true".equals(c.get("valid")) ? "OPEN" : "CLOSED");
        }
        String channel = c == null ? call.param("deductChannel", "") : c.getOrDefault("deductChannel", "");
        d.addProperty("deductChannel", channel);
        // The channel's title as the server lists it, and the merchant the contract is signed with.
        d.addProperty("deductChannelChs", RequestHandlers.channelTitle(channel));
        d.addProperty("merchantName", RequestHandlers.DEDUCT_MERCHANT);
        d.addProperty("balanceThreshold", c == null ? 0 : parseInt(c.get("threshold")));
        d.addProperty("feeId", c == null ? 0 : parseInt(c.get("feeId")));
        Integer amount = c == null ? null : feeOf(call.state, cardName, c.get("feeId"));
        d.addProperty("deductAmount", amount == null ? 0 : amount);
        if (c != null && c.containsKey("bankShortName")) {
            d.addProperty("bankShortName", c.get("bankShortName"));
            d.addProperty("cardTailNum", c.get("cardTailNum"));
        }
        return Reply.api(d);
    }

    /** An order for the contract's fee, unpaid: the deduct is a payment, which only a test's own call makes. */
    private static Reply deductOrder(Call call) {
        String cardName = call.param("cardName");
        String feeId = call.param("feeId");
        if (cardName == null || feeId == null) {
            return missing("cardName", "feeId");
        }
        Integer amount = feeOf(call.state, cardName, feeId);
        if (amount == null) {
            return Reply.apiError(ERR_NOT_FOUND, "no such fee: " + feeId, null);
        }
        return Reply.api(order(call.state.addOrder(cardName, call.param("cplc"), feeId, amount, "DEDUCT")));
    }

    // ---- payments handed over by the wallet app ----

    /** The pay string, signed for the account; the stand-in takes no payment. */
    private static Reply checkPayString(Call call) {
        String payString = call.param("payString");
        if (payString == null) {
            return missing("payString");
        }
        JsonObject d = new JsonObject();
        d.addProperty("payString", payString + "&payType=" + call.param("payType", "")
                + "&sign=" + Integer.toHexString((payString + call.param("userId")).hashCode()));
        return Reply.api(d);
    }

    private static Reply addUserAuthCode(Call call) {
        String url = call.param("payUrl");
        if (url == null) {
            return missing("payUrl");
        }
        JsonObject d = new JsonObject();
        d.addProperty("payUrl", url + (url.contains("?") ? "&" : "?") + "authCode=" + call.state.nextId("AC"));
        return Reply.api(d);
    }

    /** An order the server created (its id, or a JSON text with orderId). */
    private static Reply verifyOrder(Call call) {
        String order = call.param("order");
        if (order == null) {
            return missing("order");
        }
        String orderId = order;
        if (order.trim().startsWith("{")) {
            JsonObject o = JsonParser.parseString(order).getAsJsonObject();
            orderId = o.has("orderId") ? o.get("orderId").getAsString() : "";
        }
        JsonObject d = new JsonObject();
        d.addProperty("verifyResult", call.state.getOrder(orderId) != null);
        return Reply.api(d);
    }

    // ---- SMS codes and uploads ----

    private static Reply sendSms(Call call) {
        String phone = call.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return Reply.apiError(ERR_PARAM, "invalid phone number", null);
        }
        call.state.sendSmsCode(phone);
        return Reply.api(null);
    }

    /** A JSON list (or object) of records; the stand-in counts them. */
    private static Reply upload(Call call, String param) {
        String text = call.param(param);
        if (text == null) {
            return missing(param);
        }
        int count = JsonParser.parseString(text).isJsonArray() ? JsonParser.parseString(text).getAsJsonArray().size() : 1;
        call.state.addUploads(param, count);
        return Reply.api(null);
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
