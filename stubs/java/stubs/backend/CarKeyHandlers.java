// Stands in for the wallet/TSM backend: the car-key calls (products, certificates, policy, key sharing sessions, key tracking, kv data, key names, BLE keys) and the key-sharing relay (mailboxes).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Wallet calls answer in the plain envelope (errCode 0). The relay calls (mailboxes, notification
 * token, mailbox configuration) answer with an HTTP-style code in errCode, 200 or 201 on success,
 * as the app reads them. Mailboxes live in memory: a created mailbox gets a link on the relay host
 * the CCC product names, which the app then reads, updates and relinquishes.
 */
final class CarKeyHandlers {
    static final String RELAY_HOST = "relay.dalmedor.example";
    static final String MAILBOX_PATH = "relay-mailbox/";

    private final Map<String, JsonObject> mailboxes = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
        CarKeyHandlers h = new CarKeyHandlers();
        server.handle("api/%s/carKey/v1/products", CarKeyHandlers::products);
        server.handle("api/%s/carKey/v2/products", CarKeyHandlers::products);
        server.handle("api/%s/ccc/certificate/list", CarKeyHandlers::certificates);
        server.handle("api/%s/ccc/policy", call -> Reply.data(RequestHandlers.obj("version", 1,
                "userAuthentication", "DEVICE_UNLOCKED")));
        server.handle("api/%s/ccc/relay/m", h::createMailbox);
        server.handle("api/%s/ccc/relay/m/notificationToken", CarKeyHandlers::notificationToken);
        server.handle("api/%s/ccc/relay/m/config", CarKeyHandlers::mailboxConfig);
        server.handle("relay-mailbox", h::mailbox);
        server.handle("api/%s/ccc/key/share/generateSession", CarKeyHandlers::generateSession);
        server.handle("api/%s/ccc/key/track", CarKeyHandlers::keyTracking);
        server.handle("api/%s/ccc/key/track/result/report", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/share/cancelSession", call -> need(call, "keyId"));
        server.handle("api/%s/ccc/key/share/redeemSession", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/terminateShareKey", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/shareInvitation/delete", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/shareInvitation/update", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/active", call -> RequestHandlers.ok());
        server.handle("api/%s/iccoa/v2/key/activate", call -> RequestHandlers.ok());
        server.handle("api/%s/iccoa/v2/key/event/notify", call -> RequestHandlers.ok());
        server.handle("api/%s/common/kvdata/get", call -> call.param("key") == null
                ? RequestHandlers.need(call, "key") : Reply.data(call.state.getKeyValue(call.param("key"))));
        server.handle("api/%s/carKey/product/list", CarKeyHandlers::productSummary);
        server.handle("api/%s/carKey/updateName", call -> need(call, "keyId", "carKeyName"));
        server.handle("api/%s/carKey/ble/save", CarKeyHandlers::saveBleKey);
        server.handle("api/%s/carKey/ble/delete", CarKeyHandlers::deleteBleKey);
    }

    private static Reply need(Call call, String... names) {
        Reply missing = RequestHandlers.need(call, names);
        return missing != null ? missing : RequestHandlers.ok();
    }

    /** Every product at once: the digital keys of both protocols, and no door-card car keys. */
    static Reply productSummary(Call call) {
        JsonArray list = new JsonArray();
        list.add(product("CCC", "ccc-brand-1", "ccc-oem-1", "示例汽车", "com.example.carapp"));
        list.add(product("ICCOA_V2", "iccoa-brand-1", "iccoa-oem-1", "示例汽车 ICCOA", "com.example.iccoaapp"));
        JsonObject data = RequestHandlers.obj("products", list);
        data.add("doorCards", new JsonArray());
        return Reply.data(data);
    }

    /** Keeps a BLE key the issuer app added, under its key id and the issuer's package. */
    static Reply saveBleKey(Call call) {
        Reply missing = RequestHandlers.need(call, "bleKeyId");
        if (missing != null) {
            return missing;
        }
        call.state.addIssued(call.param("cplc"), "BLE", call.param("bleKeyId"), "save",
                call.param("issuerPackageName", ""));
        return RequestHandlers.ok();
    }

    /** Ends one BLE key (deleteType KEY_ID) or every key of an issuer app (PACKAGE_NAME). */
    static Reply deleteBleKey(Call call) {
        boolean byPackage = "PACKAGE_NAME".equals(call.param("deleteType"));
        String match = byPackage ? call.param("issuerPackageName") : call.param("bleKeyId");
        if (match == null) {
            return RequestHandlers.need(call, byPackage ? "issuerPackageName" : "bleKeyId");
        }
        for (State.IssuedCard c : call.state.getIssued(null, "BLE")) {
            if (match.equals(byPackage ? c.params : c.cardId)) {
                c.status = "TERMINATED";
            }
        }
        return RequestHandlers.ok();
    }

    /**
     * One CCC and one ICCOA product; the query type picks the protocol, and a brand id, when
     * given, must match.
     */
    static Reply products(Call call) {
        String type = call.param("queryType", "");
        JsonArray list = new JsonArray();
        if (type.startsWith("CCC") || type.isEmpty()) {
            if (brandMatches(call.param("cccVehicleBrandId"), "ccc-brand-1")) {
                JsonObject p = product("CCC", "ccc-brand-1", "ccc-oem-1", "示例汽车", "com.example.carapp");
                JsonArray hosts = new JsonArray();
                hosts.add(RELAY_HOST);
                p.add("supportedRelayServerHost", hosts);
                list.add(p);
            }
        }
        if (type.startsWith("ICCOA_V2") || type.isEmpty()) {
            if (brandMatches(call.param("iccoaV2VehicleBrandId"), "iccoa-brand-1")
                    && brandMatches(call.param("iccoaV2VehicleOEMId"), "iccoa-oem-1")) {
                list.add(product("ICCOA_V2", "iccoa-brand-1", "iccoa-oem-1", "示例汽车 ICCOA", "com.example.iccoaapp"));
            }
        }
        return Reply.data(RequestHandlers.obj("products", list));
    }

    private static boolean brandMatches(String asked, String id) {
        return asked == null || asked.isEmpty() || asked.equals(id);
    }

    private static JsonObject product(String protocol, String brandId, String oemId, String name, String pkg) {
        JsonObject p = RequestHandlers.obj("protocolType", protocol, "vehicleBrandId", brandId,
                "vehicleBrandName", name, "vehicleOEMId", oemId, "productName", name + "数字钥匙",
                "appPkgName", pkg, "seqNo", protocol + "-1", "cardArt", "", "appLowestVersion", "1");
        p.add("pairingChannel", RequestHandlers.obj("UWB", false));
        p.add("appConfig", RequestHandlers.obj("appPairingLink", "", "enableNewTask", false));
        return p;
    }

    /** One certificate per requested type, derived from the OEM id and the type. */
    static Reply certificates(Call call) {
        Reply missing = RequestHandlers.need(call, "vehicleOEMId", "certTypes");
        if (missing != null) {
            return missing;
        }
        JsonArray list = new JsonArray();
        for (String t : call.param("certTypes").split(",")) {
            if (!t.trim().isEmpty()) {
                list.add(RequestHandlers.obj("certificateType", t.trim(),
                        "certificate", sha256Hex(call.param("vehicleOEMId") + ":" + t.trim())));
            }
        }
        return Reply.data(list);
    }

    /** A token for the phone's element (its CPLC) and the device type asked for. */
    static Reply notificationToken(Call call) {
        String seed = call.param("cplc", "") + ":" + call.param("deviceType", "");
        JsonObject token = RequestHandlers.obj("type", "WALLET_PUSH", "tokenData", sha256Hex(seed));
        JsonObject data = new JsonObject();
        data.add("notificationToken", token);
        return Reply.envelope(200, "", data);
    }

    static Reply mailboxConfig(Call call) {
        JsonObject data = new JsonObject();
        data.add("displayInformation", RequestHandlers.obj("deviceModel", call.param("deviceModel", ""),
                "relayHost", RELAY_HOST));
        data.add("mailboxConfiguration", RequestHandlers.obj("maxMailboxSize", 4096, "validityDays", 7));
        return Reply.envelope(200, "", data);
    }

    /** Creates a mailbox for a shared key; 400 without the payload or the key. */
    Reply createMailbox(Call call) {
        if (call.param("payloadData") == null || call.param("keyId") == null) {
            return Reply.envelope(400, "payloadData and keyId are required", null);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject box = RequestHandlers.obj("keyId", call.param("keyId"),
                "friendlyName", call.param("friendlyName", ""), "right", call.param("right", "0"),
                "keyValidFrom", call.param("keyValidFrom", ""), "keyValidTo", call.param("keyValidTo", ""));
        box.add("payload", RequestHandlers.obj("payloadType", call.param("payloadType", ""),
                "payloadData", call.param("payloadData")));
        mailboxes.put(id, box);
        String name = "mailbox-" + id.substring(0, 8);
        box.addProperty("mailboxName", name);
        return Reply.envelope(201, "", RequestHandlers.obj("urlLink",
                "https://" + RELAY_HOST + "/" + MAILBOX_PATH + id, "mailboxName", name));
    }

    /**
     * The mailbox at its link: POST reads it (and its payload), PUT replaces its token and
     * payload, PATCH relinquishes it, DELETE removes it. An unknown mailbox is 404.
     */
    Reply mailbox(Call call) {
        String path = call.path.startsWith("/") ? call.path.substring(1) : call.path;
        String id = path.substring(path.indexOf(MAILBOX_PATH) + MAILBOX_PATH.length());
        JsonObject box = mailboxes.get(id);
        if (box == null) {
            return Reply.envelope(404, "no such mailbox", null);
        }
        switch (call.method.toUpperCase(Locale.ROOT)) {
            case "POST": {
                JsonObject reply = new JsonObject();
                reply.addProperty("errCode", 200);
                reply.add("data", box);
                reply.add("payloadInfo", RequestHandlers.obj("payload", box.get("payload").toString()));
                return Reply.text(reply.toString());
            }
            case "PUT": {
                JsonObject body = call.body == null || call.body.isEmpty() ? new JsonObject() : call.json();
                if (body.has("notificationToken")) {
                    box.add("notificationToken", body.get("notificationToken"));
                }
                if (body.has("payload")) {
                    box.add("payload", body.get("payload"));
                }
                return Reply.envelope(200, "", null);
            }
            case "PATCH":
                box.addProperty("relinquished", true);
                return RequestHandlers.ok();
            case "DELETE":
                mailboxes.remove(id);
                return RequestHandlers.ok();
            default:
                return Reply.status(405, "method not allowed");
        }
    }

    /** A sharing session for the key, with its invitation link on the relay host. */
    static Reply generateSession(Call call) {
        Reply missing = RequestHandlers.need(call, "keyId");
        if (missing != null) {
            return missing;
        }
        String sessionId = UUID.randomUUID().toString();
        return Reply.data(RequestHandlers.obj("sessionId", sessionId,
                "inviteLink", "https://" + RELAY_HOST + "/share?session=" + sessionId));
    }

    /** Registers the key with the tracking server: the UI bundle carries the server's signature. */
    static Reply keyTracking(Call call) {
        String seed = call.params.toString();
        JsonObject data = new JsonObject();
        data.add("uiBundle", RequestHandlers.obj("ktsSignature", sha256Hex("kts:" + seed)));
        data.add("vehicleMobilizationData", RequestHandlers.obj("keyId", call.param("keyId", "")));
        return Reply.data(data);
    }

    static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format(Locale.ROOT, "%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
