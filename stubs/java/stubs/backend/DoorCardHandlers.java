// Stands in for the wallet/TSM backend: the door-card calls (products, communities and their apply flow, SMS codes, issue, cloud backup and restore, sector keys, card-data collection).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

import static stubs.backend.RequestHandlers.need;
import static stubs.backend.RequestHandlers.obj;

/**
 * The door-card calls, answered from {@link DoorCardRecords}: the products and communities a
 * test's call offers, and the cards the issue, backup and restore calls create.
 *
 * A door card is issued in an install session (se/createSession): se/issueDoorCard names the
 * product and the card read at the phone, and the server gives the card the next instance of the
 * product's applet; the session installs that AID, and the card is active once the element
 * answered. A backup or restore names its session the same way (the card's own AID, or the new
 * instance of a restored card); the cloud keeps a card only once the element answered.
 *
 * A community application is kept per business id and moves on as the user does each step:
 * VERIFY_ID until the account's identity is known, VERIFY_PHONE until an SMS code sent to the
 * phone is validated, then READ_CARD until the card's data is uploaded, then ISSUE; once the card
 * is created the application is NONE with status ISSUED.
 */
final class DoorCardHandlers {
    /** errCode of a refused call, as RequestHandlers answers one. */
    static final int ERR_PARAM = 3;
    static final int ERR_NOT_FOUND = 4;

    private DoorCardHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/doorCard/product/list", DoorCardHandlers::products);
        server.handle("api/%s/doorCard/issuers", call -> Reply.data(productList(call, 2)));
        server.handle("api/%s/doorCardV2/queryDoorCardProductByCardType", DoorCardHandlers::productsByType);
        server.handle("api/%s/doorCardV2/v2/queryDoorCardProductByCardType", DoorCardHandlers::productsByType);
        server.handle("api/%s/doorCardV2/queryDoorCardProductByProductId", DoorCardHandlers::product);
        server.handle("api/%s/doorCardV2/sendCaptcha", DoorCardHandlers::sendV2Captcha);
        server.handle("api/%s/doorCardV2/validateCaptcha", DoorCardHandlers::validateV2Captcha);
        server.handle("api/%s/doorCard/blankCard/sectorOverwritten", call -> RequestHandlers.ok());
        server.handle("api/%s/v3/communities/query", DoorCardHandlers::communities);
        server.handle("api/%s/v3/flowcontrol/query", DoorCardHandlers::flowControl);
        server.handle("api/%s/v3/captcha/send", DoorCardHandlers::sendCaptcha);
        server.handle("api/%s/v3/captcha/validate", DoorCardHandlers::validateCaptcha);
        server.handle("api/%s/v3/data/upload", DoorCardHandlers::uploadCardData);
        server.handle("api/%s/v3/data/checkIssued", DoorCardHandlers::checkIssued);
        server.handle("api/%s/v3/create", DoorCardHandlers::create);
        // IdentityStatusInfo reads "verified" beside errCode, not under data.
        server.handle("api/%s/identity/verify/isIdentityVerified", call -> Reply.text(obj("errCode", 0, "errDesc", "",
                "verified", call.state.getIdentity() != null).toString()));
        server.handle("api/%s/se/issueDoorCard", DoorCardHandlers::issue);
        server.handle("api/%s/se/updateMifareCardInfo", DoorCardHandlers::updateCards);
        server.handle("api/%s/v2/doorcards/config", DoorCardHandlers::backupSetting);
        server.handle("api/%s/v2/doorcards/backupByCplc", DoorCardHandlers::backup);
        server.handle("api/%s/v2/doorcards/backupByCid", DoorCardHandlers::backup);
        server.handle("api/%s/v2/doorcards/restore", DoorCardHandlers::restore);
        server.handle("api/%s/v2/doorcards", DoorCardHandlers::cloudCards);
        server.handle("api/%s/doorCardPro/getSectorKey", DoorCardHandlers::sectorKeys);
        server.handle("api/%s/doorCardPro/getCollectDataConfig", DoorCardHandlers::collectDataConfig);
        server.handle("api/%s/doorCardPro/checkUserCalTaskAccess", call -> Reply.data(obj("overLimit", false, "errorTip", "")));
    }

    private static JsonObject product(DoorCardRecords.Product p) {
        return obj("productId", p.productId, "productName", p.name, "name", p.name, "cardType", p.cardType,
                "downloadable", false, "openCardUrl", p.openCardUrl);
    }

    private static JsonArray productList(Call call, Integer cardType) {
        JsonArray list = new JsonArray();
        for (DoorCardRecords.Product p : call.state.doorCards().getProducts(cardType)) {
            list.add(product(p));
        }
        return list;
    }

    /** Every product, one group each, as the select screen lists them. */
    private static Reply products(Call call) {
        JsonArray list = new JsonArray();
        for (DoorCardRecords.Product p : call.state.doorCards().getProducts(null)) {
            list.add(obj("product", product(p)));
        }
        return Reply.data(obj("productList", list));
    }

    private static Reply productsByType(Call call) {
        Reply missing = need(call, "cardType");
        if (missing != null) {
            return missing;
        }
        try {
            return Reply.data(productList(call, Integer.parseInt(call.param("cardType"))));
        } catch (NumberFormatException e) {
            return Reply.error(ERR_PARAM, "cardType is a number");
        }
    }

    private static Reply product(Call call) {
        Reply missing = need(call, "productId");
        if (missing != null) {
            return missing;
        }
        DoorCardRecords.Product p = call.state.doorCards().getProduct(call.param("productId"));
        return p == null ? Reply.error(ERR_NOT_FOUND, "no such product") : Reply.data(product(p));
    }

    private static Reply sendV2Captcha(Call call) {
        Reply missing = need(call, "mobile");
        if (missing != null) {
            return missing;
        }
        call.state.sendSmsCode(call.param("mobile"));
        return RequestHandlers.ok();
    }

    /** The code sent to the phone, or errCode 3. */
    private static Reply validateV2Captcha(Call call) {
        String code = call.state.getSmsCode(call.param("mobile", ""));
        if (code == null || !code.equals(call.param("captcha"))) {
            return Reply.error(ERR_PARAM, "wrong captcha");
        }
        return Reply.data(obj("token", call.state.nextId("TK")));
    }

    // ---- communities ----

    /** By keyword: the communities whose name holds it; by place: all, nearest first and recommended. */
    private static Reply communities(Call call) {
        String keyword = call.param("keyword");
        boolean byLocation = call.param("lo") != null && call.param("la") != null;
        if (keyword == null && !byLocation) {
            return Reply.error(ERR_PARAM, "keyword or location required");
        }
        java.util.List<DoorCardRecords.Community> found = call.state.doorCards().getCommunities();
        if (byLocation) {
            double la = Double.parseDouble(call.param("la"));
            double lo = Double.parseDouble(call.param("lo"));
            found.sort((a, b) -> Double.compare(distance(a, la, lo), distance(b, la, lo)));
        } else {
            found.removeIf(c -> keyword.isEmpty() || !c.name.contains(keyword));
        }
        JsonArray list = new JsonArray();
        for (DoorCardRecords.Community c : found) {
            DoorCardRecords.Product p = call.state.doorCards().getProduct(c.productId);
            list.add(obj("aid", p == null ? "" : p.aid, "productId", c.productId, "communityCode", c.code,
                    "communityName", c.name, "recommend", byLocation && list.size() == 0));
        }
        return Reply.data(list);
    }

    private static double distance(DoorCardRecords.Community c, double la, double lo) {
        return (c.latitude - la) * (c.latitude - la) + (c.longitude - lo) * (c.longitude - lo);
    }

    private static String applicationKey(Call call) {
        return "door:apply:" + call.param("businessId");
    }

    private static Reply flowControl(Call call) {
        Reply missing = need(call, "businessId", "productId", "communityCode");
        if (missing != null) {
            return missing;
        }
        if (call.state.doorCards().getCommunity(call.param("communityCode")) == null) {
            return Reply.error(ERR_NOT_FOUND, "no such community");
        }
        String step = call.state.getKeyValue(applicationKey(call));
        if (step == null) {
            step = "VERIFY_PHONE";
            call.state.putKeyValue(applicationKey(call), step);
        }
        if (call.state.getIdentity() == null && !"ISSUED".equals(step)) {
            step = "VERIFY_ID";
        }
        boolean issued = "ISSUED".equals(step);
        return Reply.data(obj("nextStep", issued ? "NONE" : step, "status", issued ? "ISSUED" : "APPLYING",
                "ticket", call.param("businessId"), "url", ""));
    }

    private static Reply sendCaptcha(Call call) {
        Reply missing = need(call, "phoneNumber", "businessId");
        if (missing != null) {
            return missing;
        }
        if (!call.param("phoneNumber").matches("1\\d{10}")) {
            return Reply.error(ERR_PARAM, "invalid phone number");
        }
        call.state.sendSmsCode(call.param("phoneNumber"));
        return RequestHandlers.ok();
    }

    private static Reply validateCaptcha(Call call) {
        Reply missing = need(call, "phoneNumber", "captcha", "businessId");
        if (missing != null) {
            return missing;
        }
        String code = call.state.getSmsCode(call.param("phoneNumber"));
        if (code == null || !code.equals(call.param("captcha"))) {
            return Reply.error(ERR_PARAM, "wrong captcha");
        }
        call.state.putKeyValue(applicationKey(call), "READ_CARD");
        return RequestHandlers.ok();
    }

    private static Reply uploadCardData(Call call) {
        Reply missing = need(call, "cardData", "businessId");
        if (missing != null) {
            return missing;
        }
        call.state.putKeyValue("door:card:" + call.param("businessId"), call.param("cardData"));
        call.state.putKeyValue(applicationKey(call), "ISSUE");
        return RequestHandlers.ok();
    }

    private static Reply create(Call call) {
        Reply missing = need(call, "businessId", "productId", "communityCode");
        if (missing != null) {
            return missing;
        }
        call.state.putKeyValue(applicationKey(call), "ISSUED");
        return RequestHandlers.ok();
    }

    // ---- issue, check, cloud backup and restore ----

    /** Whether the card of this UID is on one of the account's elements, or kept in the cloud. */
    private static Reply checkIssued(Call call) {
        Reply missing = need(call, "uid");
        if (missing != null) {
            return missing;
        }
        String uid = call.param("uid");
        boolean exist = false;
        DoorCardRecords.Card cloud = null;
        for (DoorCardRecords.Card c : call.state.doorCards().getCards(null, null)) {
            exist |= uid.equalsIgnoreCase(c.uid) && "ACTIVE".equals(c.status);
            cloud = uid.equalsIgnoreCase(c.uid) && c.backedUp ? c : cloud;
        }
        return Reply.data(obj("exist", exist, "existCloudCard", cloud != null,
                "cloudCardCid", cloud == null ? null : cloud.cid,
                "decryptSectorCount", cloud == null ? 0 : encryptedSectors(cloud.cardData)));
    }

    private static int encryptedSectors(String cardData) {
        try {
            return JsonParser.parseString(cardData).getAsJsonObject().getAsJsonArray("encryptionSectors").size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The first batch of a door card's issue in its install session: the product must be offered,
     * and a copy (card type 0) names the card read. The card gets the next applet instance.
     */
    private static Reply issue(Call call) {
        State.Session session = call.state.getSession(call.param("sessionId", ""));
        if (session == null) {
            return command(TsmSessionHandlers.RESULT_NO_SESSION, "no such session");
        }
        DoorCardRecords.Product product = call.state.doorCards().getProduct(call.param("productId"));
        if (product == null) {
            return command(TsmSessionHandlers.RESULT_BAD_REQUEST, "no such product");
        }
        if ("0".equals(call.param("cardType")) && call.param("cardUid", "").isEmpty()) {
            return command(TsmSessionHandlers.RESULT_BAD_REQUEST, "a copy needs the card read");
        }
        String cardData = null;
        try {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.parseFrom(call.protoParam("req"));
            cardData = JsonParser.parseString(info.getParams()).getAsJsonObject().get("cardData").getAsString();
        } catch (InvalidProtocolBufferException | RuntimeException e) {
            // a card not read at the phone (blank, smart lock) has no data
        }
        String name = call.param("cardName", "");
        DoorCardRecords.Card card = call.state.doorCards().addCard(call.state.nextId("CID"), session.cplc, product,
                call.param("cardUid"), cardData, name.isEmpty() ? product.name : name);
        return startSession(call, session, card.aid, "install", card.cid);
    }

    /** The names (and art) of the account's door cards, by their AIDs; an unknown AID is refused. */
    private static Reply updateCards(Call call) {
        com.google.gson.JsonArray cards;
        try {
            cards = JsonParser.parseString(call.param("cardInfos", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return common(TsmSessionHandlers.RESULT_BAD_REQUEST, "cardInfos required");
        }
        for (com.google.gson.JsonElement e : cards) {
            JsonObject o = e.getAsJsonObject();
            DoorCardRecords.Card card = null;
            for (DoorCardRecords.Card c : call.state.doorCards().getCards(null, "ACTIVE")) {
                card = o.has("aid") && c.aid.equalsIgnoreCase(o.get("aid").getAsString()) ? c : card;
            }
            if (card == null) {
                return common(TsmSessionHandlers.RESULT_BAD_REQUEST, "no such card");
            }
            if (o.has("name") && !o.get("name").getAsString().isEmpty()) {
                card.name = o.get("name").getAsString();
            }
        }
        return common(TsmSessionHandlers.RESULT_OK, "");
    }

    private static Reply common(int result, String desc) {
        return Reply.proto(TsmRpcModels.CommonResponse.newBuilder().setResult(result).setErrorDesc(desc).build());
    }

    /** Names the session's AID and what its end completes, and sends the first batch. */
    private static Reply startSession(Call call, State.Session session, String aid, String kind, String cids) {
        call.state.putKeyValue("session:aid:" + session.sessionId, aid);
        call.state.putKeyValue("session:door:" + session.sessionId, kind + ":" + cids);
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(TsmSessionHandlers.RESULT_OK)
                .setHasMore(true).setAid(aid)
                .addApdus(TsmSessionHandlers.capdu(0, TsmSessionHandlers.select(TsmSessionHandlers.ISD)))
                .addApdus(TsmSessionHandlers.capdu(1, "80CA9F7F00")).build());
    }

    private static Reply command(int result, String desc) {
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(result).setErrorDesc(desc).build());
    }

    /**
     * Called as a session's last batch was answered: an install makes its card active, a restore
     * moves the backup to the new card, a backup keeps its cards in the cloud, a delete ends the
     * door card of the session's AID. False when the session was no door card's.
     */
    static boolean sessionEnded(State state, State.Session session, String aid) {
        String door = state.getKeyValue("session:door:" + session.sessionId);
        if (door == null) {
            DoorCardRecords.Card card = "DELETE".equals(session.actionName)
                    ? state.doorCards().getCardByAid(session.cplc, aid) : null;
            if (card != null) {
                card.status = "TERMINATED";
            }
            return card != null;
        }
        String[] kindAndCids = door.split(":", 2);
        String[] cids = kindAndCids[1].split(",");
        for (int i = 0; i < cids.length; i++) {
            DoorCardRecords.Card card = state.doorCards().getCard(cids[i]);
            if (card == null) {
                continue;
            }
            if ("backup".equals(kindAndCids[0])) {
                card.backedUp = true;
            } else if (i == 0) {
                card.status = "ACTIVE";
                card.backedUp = "restore".equals(kindAndCids[0]);
            } else {
                card.backedUp = false;
            }
        }
        return true;
    }

    /** The cards of this element as spcard/queryCards lists them. */
    static void addCardsOnElement(State state, String cplc, JsonArray cards) {
        for (DoorCardRecords.Card c : state.doorCards().getCards(cplc, "ACTIVE")) {
            cards.add(obj("cardType", "MIFARE_ENTRANCE", "cardId", c.cid, "status", c.status, "aid", c.aid,
                    "cid", c.cid, "productId", c.product.productId, "productName", c.product.name,
                    "displayName", c.name, "mifareCardType", c.product.cardType, "hasIssue", true,
                    "supportBackup", true, "backedUp", c.backedUp, "customizable", true));
            if (c.product.cardType == 5) {
                cards.get(cards.size() - 1).getAsJsonObject().addProperty("supportKey", true);
                cards.get(cards.size() - 1).getAsJsonObject().add("keyItems", keys(c));
            }
        }
    }

    static JsonArray keys(DoorCardRecords.Card card) {
        JsonArray keys = new JsonArray();
        synchronized (card.keys) {
            for (String[] k : card.keys) {
                keys.add(obj("keyNo", k[0], "keyTitle", k[1]));
            }
        }
        return keys;
    }

    /** The account's cloud backup setting: off until a POST turns it on. */
    private static Reply backupSetting(Call call) {
        if ("POST".equals(call.method)) {
            call.state.putKeyValue("doorcards:backupable", String.valueOf(Boolean.parseBoolean(call.param("backupable"))));
        }
        return Reply.text(obj("errCode", 0, "backupable", Boolean.parseBoolean(call.state.getKeyValue("doorcards:backupable"))).toString());
    }

    /**
     * A backup in the session: of the card the request names (its cid and its own AID) or of every
     * door card on the element; the cloud keeps them once the element answered.
     */
    private static Reply backup(Call call) {
        State.Session session = call.state.getSession(call.param("sessionId", ""));
        if (session == null) {
            return Reply.error(ERR_NOT_FOUND, "no such session");
        }
        StringBuilder cids = new StringBuilder();
        String aid = call.param("aid");
        if (call.param("cid") != null) {
            DoorCardRecords.Card card = call.state.doorCards().getCard(call.param("cid"));
            if (card == null) {
                return Reply.error(ERR_NOT_FOUND, "no such card");
            }
            cids.append(card.cid);
        } else {
            for (DoorCardRecords.Card c : call.state.doorCards().getCards(session.cplc, "ACTIVE")) {
                cids.append(cids.length() == 0 ? "" : ",").append(c.cid);
                aid = aid == null ? c.aid : aid;
            }
        }
        if (aid == null || aid.isEmpty()) {
            return Reply.error(ERR_NOT_FOUND, "no door card to back up");
        }
        return commands(call, session, aid, "backup", cids.toString());
    }

    /** A restore in the install session: the cloud card comes back as a new instance on this element. */
    private static Reply restore(Call call) {
        Reply missing = need(call, "cid", "sessionId");
        if (missing != null) {
            return missing;
        }
        State.Session session = call.state.getSession(call.param("sessionId"));
        DoorCardRecords.Card cloud = call.state.doorCards().getCard(call.param("cid"));
        if (session == null || cloud == null || !cloud.backedUp) {
            return Reply.error(ERR_NOT_FOUND, "no backup for this card");
        }
        DoorCardRecords.Card card = call.state.doorCards().addCard(call.state.nextId("CID"), session.cplc, cloud.product,
                cloud.uid, cloud.cardData, cloud.name);
        return commands(call, session, card.aid, "restore", card.cid + "," + cloud.cid);
    }

    /** The first batch of a backup or restore, as the app's BackupCommandData reads it. */
    private static Reply commands(Call call, State.Session session, String aid, String kind, String cids) {
        call.state.putKeyValue("session:aid:" + session.sessionId, aid);
        call.state.putKeyValue("session:door:" + session.sessionId, kind + ":" + cids);
        JsonArray apdus = new JsonArray();
        apdus.add(obj("index", 0, "apdu", TsmSessionHandlers.select(TsmSessionHandlers.ISD), "expectStatusWordRegex", "9000"));
        apdus.add(obj("index", 1, "apdu", "80CA9F7F00", "expectStatusWordRegex", "9000"));
        return Reply.text(obj("errCode", 0, "aid", aid, "apdus", apdus).toString());
    }

    /** The account's cards kept in the cloud and not on this element; DELETE drops one from the cloud. */
    private static Reply cloudCards(Call call) {
        if ("DELETE".equals(call.method)) {
            DoorCardRecords.Card card = call.state.doorCards().getCard(call.path.substring(call.path.lastIndexOf('/') + 1));
            if (card == null) {
                return Reply.error(ERR_NOT_FOUND, "no such card");
            }
            card.backedUp = false;
            return Reply.text("");
        }
        String cplc = call.param("cplc", "");
        JsonArray cards = new JsonArray();
        for (DoorCardRecords.Card c : call.state.doorCards().getCards(null, null)) {
            if (c.backedUp && !(c.cplc.equals(cplc) && "ACTIVE".equals(c.status))) {
                JsonObject o = product(c.product);
                o.addProperty("cid", c.cid);
                o.addProperty("name", c.name);
                o.addProperty("downloadable", true);
                cards.add(o);
            }
        }
        return Reply.text(obj("errCode", 0, "cloudCards", cards).toString());
    }

    // ---- encrypted cards ----

    /** Keys of the sectors of the card refId names; each sector gets its own key pair. */
    private static Reply sectorKeys(Call call) {
        Reply missing = need(call, "refId");
        if (missing != null) {
            return missing;
        }
        JsonArray keys = new JsonArray();
        for (int sector = 0; sector < 16; sector++) {
            keys.add(obj("sector", sector, "keyA", "FFFFFFFFFFFF", "keyB", "FFFFFFFFFFFF"));
        }
        return Reply.data(keys);
    }

    private static Reply collectDataConfig(Call call) {
        return Reply.data(obj("maxSectors", 16, "groupsOfSector", 2, "samplesOfGroup", 4,
                "distancesNumber", 2, "seVendor", "NXP", "leastKnownKeys", 1));
    }
}
