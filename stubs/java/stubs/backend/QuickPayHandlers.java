// Stands in for the wallet/TSM backend: the calls of the quick pay and swiping settings (feature scopes).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Which feature scopes the server opens to the client: each scope the request names, accessible
 * when the operator opened it (State.openScope). The balances a phone uploads are kept.
 */
final class QuickPayHandlers {
    static final int ERROR_BAD_REQUEST = 3;

    private QuickPayHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/acl/checkScopesServiceAccess", QuickPayHandlers::scopes);
        server.handle("api/op/transitCard/saveCardBalance", QuickPayHandlers::saveBalances);
    }

    /** The balances of the element's transit cards, kept per CPLC and card type ("cardBalance.cplc.type"). */
    private static Reply saveBalances(Call call) {
        JsonElement cards;
        try {
            cards = JsonParser.parseString(call.param("cardsInfo", ""));
        } catch (RuntimeException e) {
            cards = null;
        }
        String cplc = call.param("cplc");
        if (cplc == null || cards == null || !cards.isJsonArray()) {
            return Reply.error(ERROR_BAD_REQUEST, "cplc and a list of cards are needed");
        }
        for (JsonElement card : cards.getAsJsonArray()) {
            JsonObject c = card.getAsJsonObject();
            call.state.putKeyValue("cardBalance." + cplc + "." + c.get("cardType").getAsString(),
                    c.get("cardBalance").getAsString());
        }
        call.state.addUploads("cardBalance", cards.getAsJsonArray().size());
        return RequestHandlers.ok();
    }

    private static Reply scopes(Call call) {
        String asked = call.param("controlScopes");
        JsonElement names;
        try {
            names = asked == null ? null : JsonParser.parseString(asked);
        } catch (RuntimeException e) {
            names = null;
        }
        if (names == null || !names.isJsonArray()) {
            return Reply.error(ERROR_BAD_REQUEST, "controlScopes is not a list");
        }
        JsonArray list = new JsonArray();
        for (JsonElement name : names.getAsJsonArray()) {
            list.add(RequestHandlers.obj("controlScope", name.getAsString(),
                    "accessible", call.state.isScopeOpen(name.getAsString())));
        }
        return Reply.data(list);
    }
}
