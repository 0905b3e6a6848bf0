// Stands in for the wallet/TSM backend: the door-card calls (products, communities and their apply flow, SMS codes, sector keys, card-data collection).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The door-card calls. The products offered are one per way of adding a door card (copy a
 * physical card, a blank card, a smart-lock card, a community card). Communities come from a
 * small catalogue; a search by keyword returns those whose name holds it, a search by location
 * returns all of them with the first one recommended.
 *
 * A community application is kept per business id and moves on as the user does each step:
 * VERIFY_PHONE until an SMS code sent to the phone is validated, then READ_CARD until the card's
 * data is uploaded, then ISSUE; once the card is created the application is NONE with status
 * ISSUED. An application without a business id or community is refused.
 */
final class DoorCardHandlers {
    /** errCode of a refused call, as RequestHandlers answers one. */
    static final int ERR_PARAM = 3;

    private static final String[][] COMMUNITIES = {
            // aid, productId, communityCode, communityName
            {"A00000000386980701", "DOOR_COMMUNITY", "C0001", "阳光花园"},
            {"A00000000386980701", "DOOR_COMMUNITY", "C0002", "滨江小区"},
            {"A00000000386980701", "DOOR_COMMUNITY", "C0003", "科技园公寓"},
    };

    private DoorCardHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/doorCard/product/list", DoorCardHandlers::products);
        server.handle("api/%s/v3/communities/query", DoorCardHandlers::communities);
        server.handle("api/%s/v3/flowcontrol/query", DoorCardHandlers::flowControl);
        server.handle("api/%s/v3/captcha/send", DoorCardHandlers::sendCaptcha);
        server.handle("api/%s/v3/captcha/validate", DoorCardHandlers::validateCaptcha);
        server.handle("api/%s/v3/data/upload", DoorCardHandlers::uploadCardData);
        server.handle("api/%s/v3/data/checkIssued", call -> Reply.data(RequestHandlers.obj("exist", false,
                "existCloudCard", false, "decryptSectorCount", 0)));
        server.handle("api/%s/v3/create", DoorCardHandlers::create);
        server.handle("api/%s/doorCardPro/getSectorKey", DoorCardHandlers::sectorKeys);
        server.handle("api/%s/doorCardPro/getCollectDataConfig", DoorCardHandlers::collectDataConfig);
        server.handle("api/%s/doorCardPro/checkUserCalTaskAccess", call -> Reply.data(RequestHandlers.obj("overLimit", false, "errorTip", "")));
    }

    private static JsonObject product(String productId, String name, String subtitle, int cardType) {
        JsonObject p = RequestHandlers.obj("productId", productId, "productName", name, "name", name, "subtitle", subtitle,
                "cardType", cardType, "cardArt", "https://cdn.tsm.example/doorcard/" + productId + ".png", "downloadable", false);
        return RequestHandlers.obj("product", p);
    }

    private static Reply products(Call call) {
        JsonArray list = new JsonArray();
        list.add(product("DOOR_COPY", "复制门卡", "读取实体门禁卡并复制到手机", 0));
        list.add(product("DOOR_BLANK", "空白门卡", "生成空白卡，在门禁处写入", 1));
        list.add(product("DOOR_SMART_LOCK", "智能门锁", "添加智能门锁门卡", 2));
        list.add(product("DOOR_COMMUNITY", "小区门卡", "搜索小区并在线开通", 3));
        return Reply.data(RequestHandlers.obj("productList", list));
    }

    private static JsonObject community(String[] c, boolean recommend) {
        return RequestHandlers.obj("aid", c[0], "productId", c[1], "communityCode", c[2], "communityName", c[3],
                "recommend", recommend);
    }

    private static Reply communities(Call call) {
        String keyword = call.param("keyword");
        boolean byLocation = call.param("lo") != null && call.param("la") != null;
        if (keyword == null && !byLocation) {
            return Reply.error(ERR_PARAM, "keyword or location required");
        }
        JsonArray list = new JsonArray();
        for (String[] c : COMMUNITIES) {
            if (byLocation) {
                list.add(community(c, list.size() == 0));
            } else if (!keyword.isEmpty() && c[3].contains(keyword)) {
                list.add(community(c, false));
            }
        }
        return Reply.data(list);
    }

    private static String applicationKey(Call call) {
        return "door:apply:" + call.param("businessId");
    }

    /** Refuses a call that names no business id or community. */
    private static Reply needApplication(Call call) {
        return RequestHandlers.need(call, "businessId", "productId", "communityCode");
    }

    private static Reply flowControl(Call call) {
        Reply missing = needApplication(call);
        if (missing != null) {
            return missing;
        }
        String step = call.state.getKeyValue(applicationKey(call));
        if (step == null) {
            step = "VERIFY_PHONE";
            call.state.putKeyValue(applicationKey(call), step);
        }
        boolean issued = "ISSUED".equals(step);
        return Reply.data(RequestHandlers.obj("nextStep", issued ? "NONE" : step, "status", issued ? "ISSUED" : "APPLYING",
                "ticket", call.param("businessId"), "url", ""));
    }

    private static Reply sendCaptcha(Call call) {
        Reply missing = RequestHandlers.need(call, "phoneNumber", "businessId");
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
        Reply missing = RequestHandlers.need(call, "phoneNumber", "captcha", "businessId");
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
        Reply missing = RequestHandlers.need(call, "cardData", "businessId");
        if (missing != null) {
            return missing;
        }
        call.state.putKeyValue("door:card:" + call.param("businessId"), call.param("cardData"));
        call.state.putKeyValue(applicationKey(call), "ISSUE");
        return RequestHandlers.ok();
    }

    private static Reply create(Call call) {
        Reply missing = needApplication(call);
        if (missing != null) {
            return missing;
        }
        call.state.putKeyValue(applicationKey(call), "ISSUED");
        return RequestHandlers.ok();
    }

    /** Keys of the sectors of the card refId names; each sector gets its own key pair. */
    private static Reply sectorKeys(Call call) {
        Reply missing = RequestHandlers.need(call, "refId");
        if (missing != null) {
            return missing;
        }
        JsonArray keys = new JsonArray();
        for (int sector = 0; sector < 16; sector++) {
            keys.add(RequestHandlers.obj("sector", sector, "keyA", "FFFFFFFFFFFF", "keyB", "FFFFFFFFFFFF"));
        }
        return Reply.data(keys);
    }

    private static Reply collectDataConfig(Call call) {
        return Reply.data(RequestHandlers.obj("maxSectors", 16, "groupsOfSector", 2, "samplesOfGroup", 4,
                "distancesNumber", 2, "seVendor", "NXP", "leastKnownKeys", 1));
    }
}
