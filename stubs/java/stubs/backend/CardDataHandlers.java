// Stands in for the wallet/TSM backend: the card data calls (card holder lists, page resources, configs, car-key access, return-card options).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The card data the models and repositories read. Cards come from State: a card issued to a CPLC
 * with status ACTIVE is on that phone; one with status CLOUD (moved off its phone) is kept in the
 * account's cloud.
 */
final class CardDataHandlers {
    /** State.IssuedCard status of a card that was moved off its phone into the cloud. */
    static final String STATUS_CLOUD = "CLOUD";

    private CardDataHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/cardHolder/queryDeviceCards", CardDataHandlers::deviceCards);
        server.handle("api/%s/cardHolder/queryCloudCards", CardDataHandlers::cloudCards);
        server.handle("api/%s/banner/query/batch", CardDataHandlers::pageResources);
        server.handle("api/%s/clientConfig/queryConfig", CardDataHandlers::config);
        server.handle("api/%s/carKey/checkServiceAccess", CardDataHandlers::carKeyAccess);
        server.handle("api/%s/swipe/query/tip", call -> Reply.envelope(0, "", null));
        server.handle("api/%s/returnCard/getCardMoreActionProperties", CardDataHandlers::returnCardProperties);
    }

    /** The card kinds of State as the card holder names them. */
    static String cardType(String kind) {
        switch (kind) {
            case "CCC":
            case "ICCOA_V2":
            case "PROPRIETARY":
            case "BLE":
                return "CAR_KEY";
            case "TRANSIT":
                return "BUS_CARD";
            case "DOOR":
                return "DOOR_CARD";
            case "BANK":
                return "BANK_CARD";
            default:
                return kind;
        }
    }

    private static JsonObject holderCard(State.IssuedCard c) {
        JsonObject o = new JsonObject();
        o.addProperty("aid", c.cardId);
        o.addProperty("cardId", c.cardId);
        o.addProperty("title", c.kind + " " + c.cardId);
        o.addProperty("cardType", cardType(c.kind));
        return o;
    }

    private static JsonObject listData(JsonArray cards) {
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        data.addProperty("size", cards.size());
        return data;
    }

    /** The cards on the phone whose CPLC the request names. */
    private static Reply deviceCards(Call call) {
        String cplc = call.param("cplc");
        if (cplc == null || cplc.isEmpty()) {
            return Reply.error(3, "cplc is required");
        }
        JsonArray cards = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(cplc, null)) {
            if ("ACTIVE".equals(c.status)) {
                JsonObject o = holderCard(c);
                o.addProperty("cardStatus", "NORMAL");
                cards.add(o);
            }
        }
        return Reply.data(listData(cards));
    }

    /** The account's cards kept in the cloud; without queryAll only the first. */
    private static Reply cloudCards(Call call) {
        boolean all = Boolean.parseBoolean(call.param("queryAll", "false"));
        JsonArray cards = new JsonArray();
        int total = 0;
        for (State.IssuedCard c : call.state.getIssued(null, null)) {
            if (STATUS_CLOUD.equals(c.status)) {
                total++;
                if (all || cards.size() == 0) {
                    cards.add(holderCard(c));
                }
            }
        }
        JsonObject data = listData(cards);
        data.addProperty("size", total);
        return Reply.data(data);
    }

    /**
     * cardParams maps page keys to the resources asked for ({"PAGE":[{"key":"RES"}]}): each page
     * gets one resource per key.
     */
    private static Reply pageResources(Call call) {
        JsonObject pages;
        try {
            JsonElement parsed = JsonParser.parseString(call.param("cardParams", ""));
            if (!parsed.isJsonObject()) {
                return Reply.error(3, "cardParams must be an object");
            }
            pages = parsed.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            return Reply.error(3, "cardParams is not JSON");
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> page : pages.entrySet()) {
            JsonArray resources = new JsonArray();
            if (page.getValue().isJsonArray()) {
                for (JsonElement wanted : page.getValue().getAsJsonArray()) {
                    if (wanted.isJsonObject() && wanted.getAsJsonObject().has("key")) {
                        String key = wanted.getAsJsonObject().get("key").getAsString();
                        JsonObject r = new JsonObject();
                        r.addProperty("subtitleChs", key);
                        r.addProperty("subtitleEn", key);
                        r.addProperty("linkUrl", "https://web.tsm.example/page/" + key);
                        resources.add(r);
                    }
                }
            }
            data.add(page.getKey(), resources);
        }
        return Reply.data(data);
    }

    /** The stand-in holds no client configuration: every card's config is empty. */
    private static Reply config(Call call) {
        if (call.param("cardName") == null) {
            return Reply.error(3, "cardName is required");
        }
        return Reply.data(new JsonObject());
    }

    /** Car-key service is open to every scope the request names. */
    private static Reply carKeyAccess(Call call) {
        if (!"CAR_KEY".equals(call.param("target")) || call.param("controlScope") == null) {
            return Reply.error(3, "target CAR_KEY and controlScope are required");
        }
        return Reply.envelope(0, "", null);
    }

    /** A card issued through the stand-in can be returned in the wallet. */
    private static Reply returnCardProperties(Call call) {
        String cardName = call.param("cardName");
        if (cardName == null) {
            return Reply.error(3, "cardName is required");
        }
        JsonObject data = new JsonObject();
        data.addProperty("supportReturn", true);
        data.addProperty("returnServiceAvailable", true);
        data.addProperty("returnMode", "RETURN_IN_WALLET");
        return Reply.data(data);
    }
}
