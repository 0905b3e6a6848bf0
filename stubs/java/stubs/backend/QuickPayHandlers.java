// Stands in for the wallet/TSM backend: the calls of the quick pay and swiping settings (feature scopes, balances) and the pictures its answers name.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Which feature scopes the server opens to the client: each scope the request names, accessible
 * when the operator opened it (State.openScope). The balances a phone uploads are kept. The card
 * art, vehicle and transit card pictures that the answers name (cdn host, "doorcard/...",
 * "vehicle/..." and "transitcard/...") are PNG placeholders: one solid colour each, taken from the
 * picture's path; other files are not there.
 */
final class QuickPayHandlers {
    static final int ERROR_BAD_REQUEST = 3;

    private QuickPayHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/acl/checkScopesServiceAccess", QuickPayHandlers::scopes);
        server.handle("api/op/transitCard/saveCardBalance", QuickPayHandlers::saveBalances);
        server.handle("doorcard", QuickPayHandlers::picture);
        server.handle("vehicle", QuickPayHandlers::picture);
        server.handle("transitcard", QuickPayHandlers::picture);
    }

    private static Reply picture(Call call) {
        if (!call.path.endsWith(".png")) {
            return Reply.status(404, "no picture " + call.path);
        }
        BufferedImage image = new BufferedImage(48, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((call.path.hashCode() & 0xff) / 256f, 0.6f, 0.8f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Reply.bytes("image/png", png.toByteArray());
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
