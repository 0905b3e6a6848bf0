// Stands in for the wallet/TSM backend: the car-key calls (products, the phone's keys, certificates, policy, key sharing sessions, key tracking, kv data, key names, BLE keys) and the key-sharing relay (mailboxes).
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
 *
 * The products are the ones State holds (its operator adds them); the keys are the ones the key
 * tracking server was told of (ccc/key/track: an owner key is usable at once, a friend's key once
 * activated) and the BLE keys the issuer apps saved, each for the secure element (CPLC) that
 * registered it. A key's status numbers are the CCC ones the app reads: 1 active, 14 not yet
 * activated, 105 terminated.
 */
final class CarKeyHandlers {
    static final String RELAY_HOST = "evreza.wallet-api.example";
    static final String MAILBOX_PATH = "relay-mailbox/";

    /** The access profiles of the CCC protocol an owner may give a friend's key: value and text. */
    private static final String[][] ACCESS_PROFILES = {{"1", "可解锁、启动车辆"}, {"2", "仅可解锁车门"}};

    /** The access profile with this value, as the key's entitlement; the first one for an unknown value. */
    static JsonObject accessProfile(String value) {
        String[] found = ACCESS_PROFILES[0];
        for (String[] profile : ACCESS_PROFILES) {
            if (profile[0].equals(value)) {
                found = profile;
            }
        }
        return RequestHandlers.obj("value", found[0], "description", found[1]);
    }

    /** How many friends' keys one owner key may have. */
    static final int SHAREABLE_KEYS = 5;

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
        server.handle("api/%s/ccc/key/track", h::keyTracking);
        server.handle("api/%s/ccc/key/track/result/report", call -> RequestHandlers.ok());
        server.handle("api/%s/carKey/v2/list", CarKeyHandlers::keyList);
        server.handle("api/%s/ccc/key/share/list", CarKeyHandlers::sharedKeys);
        server.handle("api/%s/ccc/key/shareInvitation/list", h::shareInvitations);
        server.handle("api/%s/ccc/key/share/cancelSession", call -> need(call, "keyId"));
        server.handle("api/%s/ccc/key/share/redeemSession", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/terminateShareKey", CarKeyHandlers::terminateSharedKey);
        server.handle("api/%s/ccc/key/shareInvitation/delete", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/shareInvitation/update", call -> RequestHandlers.ok());
        server.handle("api/%s/ccc/key/active", CarKeyHandlers::activate);
        server.handle("api/%s/iccoa/v2/key/activate", call -> RequestHandlers.ok());
        server.handle("api/%s/iccoa/v2/key/event/notify", call -> RequestHandlers.ok());
        server.handle("api/%s/common/kvdata/get", call -> call.param("key") == null
                ? RequestHandlers.need(call, "key") : Reply.data(call.state.getKeyValue(call.param("key"))));
        server.handle("api/%s/carKey/product/list", CarKeyHandlers::productSummary);
        server.handle("api/%s/carKey/updateName", CarKeyTaskHandlers::rename);
        server.handle("api/%s/carKey/ble/save", CarKeyHandlers::saveBleKey);
        server.handle("api/%s/carKey/ble/delete", CarKeyHandlers::deleteBleKey);
    }

    private static Reply need(Call call, String... names) {
        Reply missing = RequestHandlers.need(call, names);
        return missing != null ? missing : RequestHandlers.ok();
    }

    /**
     * The key a finished TSM session put on the element. An ICCOA owner key (ICCOA_V2_CREATE_KEY)
     * is kept for the vehicle its action data names, active (ICCOA status 3), under a hex id
     * derived from the session; other sessions get a plain id.
     */
    static String sessionKey(State state, State.Session session) {
        if (!"ICCOA_V2_CREATE_KEY".equals(session.actionName)) {
            return state.nextId("KEY");
        }
        JsonObject params = session.params == null || session.params.isEmpty() ? new JsonObject()
                : com.google.gson.JsonParser.parseString(session.params).getAsJsonObject();
        String keyId = sha256Hex("iccoa:" + session.sessionId + ":" + session.cplc).substring(0, 32);
        State.CarKeyProduct product = productOf(state, "ICCOA_V2", text(params, "vehicleBrandId"),
                text(params, "vehicleOEMId"));
        String name = text(params, "friendlyName");
        JsonObject f = RequestHandlers.obj("keyId", keyId, "name", name, "friendlyName", name, "keyType", "OWNER",
                "status", 3, "vehicleOEMId", text(params, "vehicleOEMId"), "vehicleBrandId", text(params, "vehicleBrandId"),
                "vehicleId", text(params, "vehicleId"), "createdAt", String.valueOf(System.currentTimeMillis()));
        if (params.has("vehicleWirelessCapabilities")) {
            f.add("vehicleWirelessCapabilities", params.get("vehicleWirelessCapabilities"));
        }
        if (product != null) {
            f.addProperty("vehicleBrandName", product.vehicleBrandName);
            f.add("product", RequestHandlers.obj("productName", product.productName, "cardArt", "",
                    "supportUWB", product.uwb, "showKeyName", true, "supportRename", true));
        }
        state.putCarKey("ICCOA_V2", keyId, session.cplc, f);
        return keyId;
    }

    /** Every product at once, and no door-card car keys. */
    static Reply productSummary(Call call) {
        JsonArray list = new JsonArray();
        for (State.CarKeyProduct p : call.state.getCarKeyProducts()) {
            list.add(product(p));
        }
        JsonObject data = RequestHandlers.obj("products", list);
        data.add("doorCards", new JsonArray());
        return Reply.data(data);
    }

    /** Keeps a BLE key the issuer app added under its key id, with what the app sent of it. */
    static Reply saveBleKey(Call call) {
        Reply missing = RequestHandlers.need(call, "bleKeyId");
        if (missing != null) {
            return missing;
        }
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> e : call.params.entrySet()) {
            fields.addProperty(e.getKey(), e.getValue());
        }
        call.state.putCarKey("BLE", call.param("bleKeyId"), call.param("cplc"), fields);
        return RequestHandlers.ok();
    }

    /** Ends one BLE key (deleteType KEY_ID) or every key of an issuer app (PACKAGE_NAME). */
    static Reply deleteBleKey(Call call) {
        boolean byPackage = "PACKAGE_NAME".equals(call.param("deleteType"));
        String match = byPackage ? call.param("issuerPackageName") : call.param("bleKeyId");
        if (match == null) {
            return RequestHandlers.need(call, byPackage ? "issuerPackageName" : "bleKeyId");
        }
        for (State.CarKey k : call.state.getCarKeys(null, "BLE")) {
            if (match.equals(byPackage ? k.fields.get("issuerPackageName").getAsString() : k.keyId)) {
                k.fields.addProperty("status", "TERMINATED");
            }
        }
        return RequestHandlers.ok();
    }

    /**
     * The products of the protocol the query type names (every one for an empty type) whose
     * brand and OEM match the ids and brand name the query gives.
     */
    static Reply products(Call call) {
        String type = call.param("queryType", "");
        JsonArray list = new JsonArray();
        for (State.CarKeyProduct p : call.state.getCarKeyProducts()) {
            boolean ccc = p.protocolType.equals("CCC");
            if (!type.isEmpty() && !type.startsWith(p.protocolType)) {
                continue;
            }
            String brand = call.param(ccc ? "cccVehicleBrandId" : "iccoaV2VehicleBrandId");
            String oem = call.param(ccc ? "cccVehicleOEMId" : "iccoaV2VehicleOEMId");
            String brandName = call.param("cccVehicleBrandName");
            if (matches(brand, p.vehicleBrandId) && matches(oem, p.vehicleOEMId)
                    && (!ccc || brandName == null || brandName.isEmpty() || brandName.equals(p.vehicleBrandName))) {
                list.add(product(p));
            }
        }
        return Reply.data(RequestHandlers.obj("products", list));
    }

    /** An id the query leaves out matches any; ids are hex or names, compared without case. */
    private static boolean matches(String asked, String id) {
        return asked == null || asked.isEmpty() || asked.equalsIgnoreCase(id);
    }

    private static JsonObject product(State.CarKeyProduct p) {
        JsonObject o = RequestHandlers.obj("protocolType", p.protocolType, "vehicleBrandId", p.vehicleBrandId,
                "vehicleBrandName", p.vehicleBrandName, "vehicleOEMId", p.vehicleOEMId, "productName", p.productName,
                "appPkgName", p.appPkgName, "seqNo", p.protocolType + "-" + p.vehicleBrandId, "cardArt", "",
                "appLowestVersion", p.appLowestVersion);
        o.add("pairingChannel", RequestHandlers.obj("UWB", p.uwb));
        o.add("appConfig", RequestHandlers.obj("appPairingLink", p.appPairingLink, "enableNewTask", false));
        JsonArray hosts = new JsonArray();
        hosts.add(RELAY_HOST);
        o.add("supportedRelayServerHost", hosts);
        return o;
    }

    private static State.CarKeyProduct productOf(State state, String protocol, String brandId, String oemId) {
        for (State.CarKeyProduct p : state.getCarKeyProducts()) {
            if (p.protocolType.equals(protocol) && (matches(brandId, p.vehicleBrandId) && matches(oemId, p.vehicleOEMId))) {
                return p;
            }
        }
        return null;
    }

    /**
     * The keys kept for the phone's element (its CPLC): those of the protocol the query type
     * names (every protocol for ALL), narrowed by the OEM, brand or key id it gives, terminated
     * ones left out. Door-card (proprietary) car keys are the TSM-issued ones.
     */
    static Reply keyList(Call call) {
        String type = call.param("queryType", "ALL");
        String cplc = call.param("cplc");
        JsonObject data = new JsonObject();
        data.add("cccCarKeys", keys(call, cplc, "CCC", type, "cccVehicleOEMId", "cccVehicleBrandId", "cccKeyId"));
        data.add("iccoaV2CarKeys", keys(call, cplc, "ICCOA_V2", type, "iccoaV2VehicleOEMId", null, "iccoaV2KeyId"));
        data.add("bleCarKeys", keys(call, cplc, "BLE", type, null, null, null));
        JsonArray proprietary = new JsonArray();
        if (type.equals("ALL")) {
            for (State.IssuedCard c : call.state.getIssued(cplc, "PROPRIETARY")) {
                if (!"TERMINATED".equals(c.status)) {
                    proprietary.add(RequestHandlers.obj("cardId", c.cardId, "keyId", c.cardId, "status", c.status));
                }
            }
        }
        data.add("proprietaryProtocolCarKeys", proprietary);
        return Reply.data(data);
    }

    private static JsonArray keys(Call call, String cplc, String protocol, String type, String oemParam,
                                  String brandParam, String keyParam) {
        JsonArray out = new JsonArray();
        if (!type.equals("ALL") && !type.startsWith(protocol)) {
            return out;
        }
        for (State.CarKey k : call.state.getCarKeys(cplc, protocol)) {
            JsonObject f = k.fields;
            String status = f.has("status") ? f.get("status").getAsString() : "";
            if ("TERMINATED".equals(status) || "105".equals(status)
                    || !matches(oemParam == null ? null : call.param(oemParam), text(f, "vehicleOEMId"))
                    || !matches(brandParam == null ? null : call.param(brandParam), text(f, "vehicleBrandId"))
                    || !matches(keyParam == null ? null : call.param(keyParam), k.keyId)) {
                continue;
            }
            out.add(answered(f));
        }
        return out;
    }

    /** A kept key as the server answers it: with the UI configuration of this moment (its current time). */
    private static JsonObject answered(JsonObject fields) {
        JsonObject o = fields.deepCopy();
        o.add("uiConfig", RequestHandlers.obj("currentTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ROOT).format(new java.util.Date()), "showValidityPeriod", true));
        return o;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** The friends' keys shared from an owner key, and how many more it may share. */
    static Reply sharedKeys(Call call) {
        State.CarKey owner = call.state.getCarKey(call.param("keyId"));
        if (owner == null) {
            return Reply.error(404, "no such key");
        }
        JsonArray shared = new JsonArray();
        for (State.CarKey k : call.state.getCarKeys(null, "CCC")) {
            if (owner.keyId.equalsIgnoreCase(text(k.fields, "ownerKeyId")) && !"105".equals(text(k.fields, "status"))) {
                shared.add(answered(k.fields));
            }
        }
        JsonObject data = new JsonObject();
        data.add("sharedKeys", shared);
        data.addProperty("sharedKeyNumber", String.valueOf(shared.size()));
        data.addProperty("shareableKeyNumber", String.valueOf(Math.max(0, SHAREABLE_KEYS - shared.size())));
        return Reply.data(data);
    }

    /** The invitations of an owner key whose mailbox nobody has redeemed yet. */
    Reply shareInvitations(Call call) {
        String keyId = call.param("keyId");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : mailboxes.entrySet()) {
            JsonObject box = e.getValue();
            if (keyId != null && keyId.equalsIgnoreCase(text(box, "keyId")) && !box.has("relinquished")) {
                JsonObject invitation = RequestHandlers.obj("keyId", "", "friendlyName", text(box, "friendlyName"),
                        "mailboxId", e.getKey(), "keyType", "SHARED", "validFrom", text(box, "keyValidFrom"),
                        "validTo", text(box, "keyValidTo"));
                invitation.add("entitlement", accessProfile(text(box, "right")));
                list.add(answered(invitation));
            }
        }
        JsonObject data = new JsonObject();
        data.add("shareInvitations", list);
        return Reply.data(data);
    }

    /** The owner ends a friend's key shared from it. */
    static Reply terminateSharedKey(Call call) {
        Reply missing = RequestHandlers.need(call, "keyId", "shareKeyId");
        if (missing != null) {
            return missing;
        }
        State.CarKey shared = call.state.getCarKey(call.param("shareKeyId"));
        if (shared == null || !call.param("keyId").equalsIgnoreCase(text(shared.fields, "ownerKeyId"))) {
            return Reply.error(404, "no such shared key");
        }
        shared.fields.addProperty("status", 105);
        return RequestHandlers.ok();
    }

    /** A key that was not yet activated becomes usable. */
    static Reply activate(Call call) {
        State.CarKey key = call.state.getCarKey(call.param("keyId"));
        if (key == null) {
            return Reply.error(404, "no such key");
        }
        key.fields.addProperty("status", 1);
        return RequestHandlers.ok();
    }

    /** One certificate per requested type, derived from the OEM id and the type, for an OEM the products name. */
    static Reply certificates(Call call) {
        Reply missing = RequestHandlers.need(call, "vehicleOEMId", "certTypes");
        if (missing != null) {
            return missing;
        }
        if (!CarKeyTaskHandlers.offersOem(call.state, call.param("vehicleOEMId"))) {
            return Reply.error(404, "no product of this vehicle OEM");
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

    /** The mailbox a relay link points at, or null. */
    private JsonObject mailboxAt(String link) {
        int at = link.indexOf(MAILBOX_PATH);
        return at < 0 ? null : mailboxes.get(link.substring(at + MAILBOX_PATH.length()));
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

    /**
     * Registers the key with the tracking server, for the element that sent it: its vehicle,
     * name and type, the product of its brand, an owner key usable at once, a friend's key (SHARED,
     * its sharing session the owner key) once activated. The UI bundle carries the server's
     * signature. 400 without a key id or a vehicle brand the server offers.
     */
    Reply keyTracking(Call call) {
        String keyId = call.param("keyId", "");
        String brandId = call.param("vehicleBrandId", "");
        State.CarKeyProduct product = productOf(call.state, "CCC", brandId, call.param("vehicleOEMId"));
        if (keyId.isEmpty() || product == null) {
            return Reply.error(400, "keyId and an offered vehicleBrandId are required");
        }
        boolean owner = !"SHARED".equals(call.param("keyType"));
        JsonObject box = owner ? null : mailboxAt(call.param("shareLink", ""));
        if (!owner && box == null) {
            return Reply.error(400, "a shared key needs the shareLink of its invitation");
        }
        String name = call.param("friendlyName", "");
        JsonObject f = RequestHandlers.obj("keyId", keyId, "name", name, "friendlyName", name,
                "keyType", owner ? "OWNER" : "SHARED", "status", owner ? 1 : 14, "vehicleId", call.param("vehicleId", ""),
                "vehicleOEMId", product.vehicleOEMId, "vehicleBrandId", product.vehicleBrandId,
                "vehicleBrandName", product.vehicleBrandName, "userAuthenticationPolicy", "dk_user_auth_policy_off",
                "sharingSupport", owner, "createdAt", String.valueOf(System.currentTimeMillis()),
                "deviceModel", call.param("deviceModel", ""), "deviceType", call.param("deviceType", ""));
        f.add("entitlement", accessProfile(owner ? ACCESS_PROFILES[0][0] : text(box, "right")));
        if (owner && product.wearAppPkg != null) {
            f.add("sharingConfig", RequestHandlers.obj("shareableToWearable", true, "wearableAppPkgName", product.wearAppPkg,
                    "wearableAppLink", product.wearAppLink, "activationRequired", false));
        }
        if (owner) {
            JsonArray profiles = new JsonArray();
            for (String[] profile : ACCESS_PROFILES) {
                profiles.add(accessProfile(profile[0]));
            }
            f.add("supportedEntitlements", RequestHandlers.obj("entitlements", profiles));
        } else {
            f.addProperty("ownerKeyId", text(box, "keyId"));
            f.addProperty("validFrom", text(box, "keyValidFrom"));
            f.addProperty("validTo", text(box, "keyValidTo"));
        }
        f.add("product", RequestHandlers.obj("productName", product.productName, "cardArt", "",
                "supportUWB", product.uwb, "showKeyName", true, "supportRename", true));
        call.state.putCarKey("CCC", keyId, call.param("cplc"), f);
        JsonObject data = new JsonObject();
        data.add("uiBundle", RequestHandlers.obj("ktsSignature", sha256Hex("kts:" + call.params)));
        data.add("vehicleMobilizationData", RequestHandlers.obj("keyId", keyId));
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
