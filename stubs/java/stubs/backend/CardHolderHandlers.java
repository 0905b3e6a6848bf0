// Stands in for the wallet/TSM backend: the card holder's card lists (cards on this phone, cards kept in the cloud).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The card holder's lists. Cards come from State: a card issued to a CPLC with status ACTIVE is on
 * that phone; one with status CLOUD (moved off its phone) is kept in the account's cloud.
 */
final class CardHolderHandlers {
    /** State.IssuedCard status of a card that was moved off its phone into the cloud. */
    static final String STATUS_CLOUD = "CLOUD";

    private CardHolderHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/cardHolder/queryDeviceCards", CardHolderHandlers::deviceCards);
        server.handle("api/%s/cardHolder/queryCloudCards", CardHolderHandlers::cloudCards);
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

    private static JsonObject holderCard(State state, State.IssuedCard c) {
        State.Product p = state.getProduct(c.cardId);
        JsonObject o = new JsonObject();
        o.addProperty("aid", p != null ? p.aid : c.cardId);
        o.addProperty("cardId", c.cardId);
        o.addProperty("title", p != null ? p.name : c.cardId);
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
                JsonObject o = holderCard(call.state, c);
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
                    cards.add(holderCard(call.state, c));
                }
            }
        }
        JsonObject data = listData(cards);
        data.addProperty("size", total);
        return Reply.data(data);
    }
}
