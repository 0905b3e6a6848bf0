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
        server.handle("api/%s/carKey/v2/list", WalletHandlers::carKeys);
        server.handle("api/%s/sporder/queryTradeOrders", WalletHandlers::orders);
        server.handle("api/%s/clientConfig/queryGroupConfig", WalletHandlers::groupConfig);
        server.handle("api/%s/op/transitCard/saveHciRecord", WalletHandlers::saveHciRecord);
    }

    /** The known cities, grouped by the first letter of their pinyin. */
    private static Reply allCities(Call call) {
        JsonObject groups = new JsonObject();
        for (State.City c : call.state.getCities()) {
            String letter = c.firstLetter();
            if (!groups.has(letter)) {
                groups.add(letter, new JsonArray());
            }
            groups.getAsJsonArray(letter).add(city(c));
        }
        return Reply.data(groups);
    }

    private static JsonObject city(State.City c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("code", c.code);
        o.addProperty("name", c.name);
        o.addProperty("pinyin", c.pinyin);
        o.addProperty("firstLetter", c.firstLetter());
        return o;
    }

    /** The known city nearest to la/lo. */
    private static Reply myPosition(Call call) {
        double la;
        double lo;
        try {
            la = Double.parseDouble(call.param("la"));
            lo = Double.parseDouble(call.param("lo"));
        } catch (RuntimeException e) {
            return Reply.error(3, "la and lo are required");
        }
        State.City c = call.state.nearestCity(la, lo);
        JsonObject data = city(c);
        data.addProperty("cityId", c.id);
        data.addProperty("cityCode", c.code);
        data.addProperty("cityName", c.name);
        return Reply.data(data);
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

    /** The car keys issued through TSM sessions, by protocol. */
    private static Reply carKeys(Call call) {
        JsonObject data = new JsonObject();
        data.add("proprietaryProtocolCarKeys", keys(call, "PROPRIETARY"));
        data.add("cccCarKeys", keys(call, "CCC"));
        data.add("bleCarKeys", keys(call, "BLE"));
        data.add("iccoaV2CarKeys", keys(call, "ICCOA_V2"));
        return Reply.data(data);
    }

    private static JsonArray keys(Call call, String kind) {
        JsonArray out = new JsonArray();
        for (State.IssuedCard c : call.state.getIssued(null, kind)) {
            if (!"TERMINATED".equals(c.status)) {
                JsonObject o = new JsonObject();
                o.addProperty("cardId", c.cardId);
                o.addProperty("keyId", c.cardId);
                o.addProperty("status", c.status);
                out.add(o);
            }
        }
        return out;
    }

    /** The stand-in holds no client configuration: every group asked for is empty. */
    private static Reply groupConfig(Call call) {
        if (call.param("groupId") == null) {
            return Reply.error(3, "groupId is required");
        }
        return Reply.data(new JsonObject());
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
        j.addProperty("time", String.valueOf(o.createdAt));
        j.addProperty("statusDesc", "waitingpay".equals(o.status) ? "待支付" : o.status);
        return j;
    }
}
