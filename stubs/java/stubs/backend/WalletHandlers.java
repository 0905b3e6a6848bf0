// Stands in for the wallet/TSM backend: the JSON calls of the wallet server (cities, service access, card status, trade orders, car keys).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The wallet server's JSON calls. Each reply is built from the request and what State holds.
 */
final class WalletHandlers {
    private WalletHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/geography/getAllCity", WalletHandlers::allCities);
        server.handle("api/geography/queryMyInfo", WalletHandlers::myPosition);
        server.handle("api/%s/spcard/uploadCardLocation", WalletHandlers::uploadCardLocation);
        server.handle("api/%s/acl/checkServiceAccess", WalletHandlers::serviceAccess);
        server.handle("api/%s/acl/checkServiceAccessable", WalletHandlers::serviceAccess);
        server.handle("api/%s/acl/checkServiceAvailable", WalletHandlers::serviceAccess);
        server.handle("api/%s/returnCard/reason", WalletHandlers::returnReasons);
        server.handle("api/%s/se/queryCardStatus", WalletHandlers::cardStatus);
        server.handle("api/%s/banner/query/byPosition", call -> Reply.data(new JsonArray()));
        server.handle("api/%s/ccc/vehicleOEM/graphic", WalletHandlers::vehicleGraphic);
        server.handle("api/%s/sporder/queryTradeOrders", WalletHandlers::orders);
        server.handle("api/%s/clientConfig/queryGroupConfig", WalletHandlers::groupConfig);
        server.handle("api/%s/op/transitCard/saveHciRecord", WalletHandlers::saveHciRecord);
    }

    /** The known cities ("cities") and those where a card product is offered ("hotCities"). */
    private static Reply allCities(Call call) {
        JsonArray hot = new JsonArray();
        JsonArray all = new JsonArray();
        for (State.City c : call.state.getCities()) {
            all.add(city(c));
            for (State.Product p : call.state.getProducts()) {
                if (c.id.equals(p.cityId)) {
                    hot.add(city(c));
                    break;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("hotCities", hot);
        data.add("cities", all);
        return Reply.data(data);
    }

    private static JsonObject city(State.City c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(c.id));
        o.addProperty("code", c.code);
        o.addProperty("name", c.name);
        o.addProperty("pinyin", c.pinyin);
        o.addProperty("firstLetter", c.firstLetter());
        return o;
    }

    /** The known city nearest to la/lo, with the applets of the transit cards used there. */
    private static Reply myPosition(Call call) {
        if (call.param("la") == null || call.param("lo") == null) {
            return Reply.error(3, "la and lo are required");
        }
        State.City c = CardApiHandlers.cityOf(call);
        if (c == null) {
            return Reply.error(4, "no city near the position");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("errCode", 0);
        reply.addProperty("errDesc", "");
        reply.addProperty("city", c.name);
        reply.addProperty("cityId", c.id);
        JsonArray aids = new JsonArray();
        for (State.Product p : call.state.getProducts()) {
            if (c.id.equals(p.cityId)) {
                aids.add(p.aid);
            }
        }
        reply.add("aids", aids);
        return Reply.text(reply.toString());
    }

    private static Reply uploadCardLocation(Call call) {
        String cityCode = call.param("cityCode");
        if (cityCode == null) {
            return Reply.error(3, "cityCode is required");
        }
        call.state.setCardLocation(call.param("cardName", ""), cityCode);
        return Reply.envelope(0, "", null);
    }

    /** Every service is open on the stand-in. */
    private static Reply serviceAccess(Call call) {
        return Reply.envelope(0, "", null);
    }

    private static Reply returnReasons(Call call) {
        JsonArray reasons = new JsonArray();
        String[][] table = {{"1", "不再使用"}, {"2", "换新手机"}, {"3", "其他原因"}};
        for (String[] r : table) {
            JsonObject o = new JsonObject();
            o.addProperty("code", r[0]);
            o.addProperty("desc", r[1]);
            reasons.add(o);
        }
        return Reply.data(reasons);
    }

    /** cardStatus bit 2 when a card was issued to this CPLC. */
    private static Reply cardStatus(Call call) {
        String cplc = call.param("cplc");
        JsonObject data = new JsonObject();
        data.addProperty("cardStatus", cplc != null && !call.state.getIssued(cplc, null).isEmpty() ? 2 : 0);
        return Reply.data(data);
    }

    private static Reply vehicleGraphic(Call call) {
        String brand = call.param("vehicleBrandId");
        if (brand == null || brand.isEmpty()) {
            return Reply.error(3, "vehicleBrandId is required");
        }
        JsonObject data = new JsonObject();
        data.addProperty("graphicUrl", "https://cdn.tsm.example/vehicle/" + brand + "/" + call.param("graphicId", "default") + ".png");
        return Reply.data(data);
    }

    /**
     * The client configuration set up for the group, by config key: the items of the card named
     * (cardName) and those for every card ("ALL"), or all items when no card is named.
     */
    private static Reply groupConfig(Call call) {
        String groupId = call.param("groupId");
        if (groupId == null) {
            return Reply.error(3, "groupId is required");
        }
        String cardName = call.param("cardName");
        JsonObject data = new JsonObject();
        for (String[] c : call.state.getConfigs(groupId)) {
            if (cardName != null && !cardName.equals(c[1]) && !"ALL".equals(c[1])) {
                continue;
            }
            if (!data.has(c[0])) {
                data.add(c[0], new JsonArray());
            }
            JsonObject item = new JsonObject();
            item.addProperty("cardName", c[1]);
            item.addProperty("content", c[2]);
            data.getAsJsonArray(c[0]).add(item);
        }
        return Reply.data(data);
    }

    private static Reply saveHciRecord(Call call) {
        if (call.param("aid") == null || call.param("hciData") == null) {
            return Reply.error(3, "aid and hciData are required");
        }
        call.state.addHciRecord(call.param("aid"), call.param("hciData"));
        return Reply.envelope(0, "", null);
    }

    private static Reply orders(Call call) {
        JsonArray list = new JsonArray();
        List<State.Order> orders = call.state.getOrders(call.param("cardName"));
        for (State.Order o : orders) {
            list.add(order(o));
        }
        return Reply.data(list);
    }

    private static JsonObject order(State.Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.orderId);
        j.addProperty("cardName", o.cardName);
        j.addProperty("feeId", o.feeId);
        j.addProperty("amount", o.amount);
        j.addProperty("orderType", o.type);
        j.addProperty("status", o.status);
        j.addProperty("createTime", o.createdAt);
        j.addProperty("title", "ISSUE".equals(o.type) ? "开卡" : "充值");
        j.addProperty("time", o.createdTime());
        j.addProperty("statusDesc", CardApiHandlers.statusDesc(o));
        return j;
    }
}
