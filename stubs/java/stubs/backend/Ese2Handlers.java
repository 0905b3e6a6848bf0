// Stands in for the wallet/TSM backend: the secure element tasks it holds per element (CaiTask's JSON calls).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The element tasks the server holds per CPLC (State.addEse2Task), kept as the TSM tasks are: the
 * pending list names them, a task's detail opens a session whose commands select the issuer
 * security domain and read the element's CPLC, and a report whose answers are all 9000 and carry
 * the task's CPLC finishes the task; any other report leaves it held.
 */
final class Ese2Handlers {
    static final int ERROR_BAD_REQUEST = 3;
    static final int ERROR_NO_TASK = 10;
    static final int ERROR_SE = 11;
    private static final String ISD = "A000000151000000";

    private Ese2Handlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/ese2/queryPendingTasks", Ese2Handlers::pendingTasks);
        server.handle("api/%s/ese2/queryTaskDetail", Ese2Handlers::taskDetail);
        server.handle("api/%s/ese2/reportTaskResult", Ese2Handlers::report);
    }

    private static Reply pendingTasks(Call call) {
        Reply missing = need(call, "cplc");
        if (missing != null) {
            return missing;
        }
        JsonArray list = new JsonArray();
        for (String[] t : call.state.getEse2Tasks(call.param("cplc"))) {
            list.add(RequestHandlers.obj("taskId", t[0], "taskCode", t[2]));
        }
        return Reply.data(list);
    }

    private static Reply taskDetail(Call call) {
        Reply missing = need(call, "taskId");
        String[] task = missing == null ? held(call) : null;
        if (task == null) {
            return missing != null ? missing : Reply.error(ERROR_NO_TASK, "no such task");
        }
        State.Session session = call.state.openSession(task[2], task[1], task[0]);
        JsonArray apdus = new JsonArray();
        apdus.add(RequestHandlers.obj("apdu", "00A40400" + String.format("%02X", ISD.length() / 2) + ISD, "expectSw", "9000", "index", 0));
        apdus.add(RequestHandlers.obj("apdu", "80CA9F7F00", "expectSw", "9000", "index", 1));
        return Reply.data(RequestHandlers.obj("sessionId", session.sessionId, "cmdApdus", apdus));
    }

    private static Reply report(Call call) {
        Reply missing = need(call, "taskId");
        if (missing == null) {
            missing = need(call, "sessionId");
        }
        String[] task = missing == null ? held(call) : null;
        State.Session session = call.state.getSession(call.param("sessionId", ""));
        if (task == null || session == null || !task[0].equals(session.params)) {
            return missing != null ? missing : Reply.error(ERROR_NO_TASK, "no such task session");
        }
        call.state.closeSession(session.sessionId);
        boolean done = false;
        for (JsonElement e : JsonParser.parseString(call.param("rapdus", "[]")).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            if (!"9000".equalsIgnoreCase(r.get("sw").getAsString())) {
                return Reply.error(ERROR_SE, "command " + r.get("index") + " answered " + r.get("sw").getAsString());
            }
            done |= r.get("index").getAsInt() == 1 && r.get("data").getAsString().toUpperCase().contains(task[1].toUpperCase());
        }
        if (!done) {
            return Reply.error(ERROR_SE, "the element's CPLC was not read");
        }
        call.state.takeEse2Task(task[0]);
        return RequestHandlers.ok();
    }

    /** The task the request names, if the server holds it for the request's element. */
    private static String[] held(Call call) {
        for (String[] t : call.state.getEse2Tasks(call.param("cplc", ""))) {
            if (t[0].equals(call.param("taskId"))) {
                return t;
            }
        }
        return null;
    }

    /** Null when the request carries the parameter, else the error reply. */
    private static Reply need(Call call, String name) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? Reply.error(ERROR_BAD_REQUEST, name + " missing") : null;
    }
}
