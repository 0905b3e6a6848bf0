// Stands in for the wallet/TSM backend: the user-protocol versions of the services and the account's agreement to them.
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * Each service (card type) has one current protocol version, with an id of its own. A query says
 * whether the account still has to agree to it (FIRST_CONFIRM); a confirmation of the id records
 * the agreement for the account. Calls name the account (userId), else HTTP 401; a missing
 * parameter is errCode 3, an unknown id 4.
 */
final class VersionControlHandlers {
    private final Map<String, Long> versionIds = new ConcurrentHashMap<>();
    /** account + "/" + version id */
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private VersionControlHandlers() {
    }

    static void register(BackendServer server) {
        VersionControlHandlers h = new VersionControlHandlers();
        server.handle("api/%s/protocol/versionControl/query", call -> withAccount(call, h::query));
        server.handle("api/%s/protocol/versionControl/confirm", call -> withAccount(call, h::confirm));
    }

    private static Reply withAccount(Call call, BackendServer.Handler handler) throws java.io.IOException {
        return call.param("userId") == null ? Reply.status(401, "no account") : handler.handle(call);
    }

    private synchronized long idOf(String service) {
        return versionIds.computeIfAbsent(service, s -> 1001L + versionIds.size());
    }

    private Reply query(Call call) {
        String service = call.param("serviceName");
        if (service == null) {
            return Reply.apiError(3, "serviceName required", null);
        }
        long id = idOf(service);
        boolean needConfirm = !confirmed.contains(call.param("userId") + "/" + id);
        JsonObject d = new JsonObject();
        d.addProperty("versionControlId", id);
        d.addProperty("serviceName", service);
        d.addProperty("needConfirm", needConfirm);
        if (needConfirm) {
            d.addProperty("confirmPhase", "FIRST_CONFIRM");
        }
        State.Product product = call.state.getProduct(service);
        d.addProperty("title", (product != null ? product.name : service) + " 用户协议");
        d.addProperty("content", "https://tsm.example/protocols/" + service.toLowerCase(Locale.ROOT) + ".htm");
        d.addProperty("richText", "请阅读并同意<a href=\"" + d.get("content").getAsString() + "\">《" + d.get("title").getAsString() + "》</a>");
        return Reply.api(d);
    }

    private Reply confirm(Call call) {
        String id = call.param("versionControlId");
        if (id == null) {
            return Reply.apiError(3, "versionControlId required", null);
        }
        if (!versionIds.containsValue(parse(id))) {
            return Reply.apiError(4, "unknown versionControlId " + id, null);
        }
        confirmed.add(call.param("userId") + "/" + parse(id));
        return Reply.api(new JsonObject());
    }

    private static long parse(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
