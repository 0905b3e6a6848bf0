// Stands in for the wallet/TSM backend: key names, the CCC key tasks the server holds for a phone (ccc/task/list, ccc/task/result/report) and the key sessions that change a key's state.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * A task is what the key's owner or the car's maker asked the server to do to a key on a phone
 * (a test's call): suspend, resume or terminate it. The phone, told by a push, lists the tasks
 * held for its element (CPLC), runs each and reports the result, which ends the task; a reported
 * termination ends the key. A suspend, resume or terminate session changes the state of the key
 * its parameters name; for a key the server does not keep it does not start. An instance CA is
 * made for the element only for a vehicle OEM the server's products name.
 */
public final class CarKeyTaskHandlers {
    private static final String PREFIX = "cccTask/";

    private CarKeyTaskHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/ccc/task/list", CarKeyTaskHandlers::list);
        server.handle("api/%s/ccc/task/result/report", CarKeyTaskHandlers::report);
    }

    /** Holds a task (CCC_SUSPEND_KEY, CCC_RESUME_KEY, CCC_TERMINATE_KEY) for the key on the element; its id. */
    public static String addTask(State state, String cplc, String taskType, String keyId) {
        String taskId = state.nextId("TASK");
        state.putKeyValue(PREFIX + taskId, cplc.toUpperCase(java.util.Locale.ROOT) + "," + taskType + "," + keyId);
        return taskId;
    }

    /** The result a task was reported with (SUCCESS, FAILED), or null while it is held. */
    public static String resultOf(State state, String taskId) {
        return state.getKeyValue(PREFIX + taskId + "/result");
    }

    static Reply list(Call call) {
        String cplc = call.param("cplc", "");
        JsonArray tasks = new JsonArray();
        for (Map.Entry<String, String> e : call.state.keyValuesWithPrefix(PREFIX).entrySet()) {
            String[] task = e.getValue().split(",");
            String taskId = e.getKey().substring(PREFIX.length());
            if (task.length == 3 && task[0].equalsIgnoreCase(cplc) && resultOf(call.state, taskId) == null) {
                JsonObject t = RequestHandlers.obj("taskId", taskId, "taskType", task[1]);
                t.add("taskDetail", RequestHandlers.obj("action", task[1], "keyID", task[2]));
                tasks.add(t);
            }
        }
        JsonObject answer = RequestHandlers.obj("errorCode", 0);
        answer.add("data", RequestHandlers.obj("tasks", tasks));
        return Reply.text(answer.toString());
    }

    static Reply report(Call call) {
        Reply missing = RequestHandlers.need(call, "taskId", "result");
        if (missing != null) {
            return missing;
        }
        String task = call.state.getKeyValue(PREFIX + call.param("taskId"));
        if (task == null || resultOf(call.state, call.param("taskId")) != null) {
            return Reply.error(404, "no such task");
        }
        call.state.putKeyValue(PREFIX + call.param("taskId") + "/result", call.param("result"));
        String[] t = task.split(",");
        State.CarKey key = call.state.getCarKey(t[2]);
        if (key != null && t[1].endsWith("TERMINATE_KEY") && "SUCCESS".equals(call.param("result"))) {
            key.fields.addProperty("status", 105);
        }
        return RequestHandlers.ok();
    }

    /** A key's new name (carKey/updateName), kept for the key lists; 404 for a key the server does not keep. */
    static Reply rename(Call call) {
        Reply missing = RequestHandlers.need(call, "keyId", "carKeyName");
        if (missing != null) {
            return missing;
        }
        State.CarKey key = call.state.getCarKey(call.param("keyId"));
        if (key == null) {
            return Reply.error(404, "no such key");
        }
        for (String field : new String[] {"carKeyName", "name", "friendlyName"}) {
            if (key.fields.has(field)) {
                key.fields.addProperty(field, call.param("carKeyName"));
            }
        }
        return RequestHandlers.ok();
    }

    /**
     * Why the server does not start this session, or null: a suspend, resume or terminate of a key
     * it does not keep, an instance CA for a vehicle OEM none of its CCC products names.
     */
    static String refusal(State state, String actionName, String params, String vehicleOemId) {
        if (actionName.matches(".*_(SUSPEND|RESUME|TERMINATE)_KEY")) {
            return keyOf(state, params) == null ? "no such key" : null;
        }
        if (actionName.equals("CCC_CREATE_INSTANCE_CA") && !offersOem(state, vehicleOemId)) {
            return "no product of this vehicle OEM";
        }
        return null;
    }

    /** Whether a CCC product of the server names this vehicle OEM. */
    static boolean offersOem(State state, String vehicleOemId) {
        for (State.CarKeyProduct p : state.getCarKeyProducts()) {
            if (p.protocolType.equals("CCC") && p.vehicleOEMId.equalsIgnoreCase(vehicleOemId == null ? "" : vehicleOemId)) {
                return true;
            }
        }
        return false;
    }

    /** The key a session's parameters (JSON, keyId) name, or null when the server keeps no such key. */
    static State.CarKey keyOf(State state, String params) {
        try {
            JsonObject o = com.google.gson.JsonParser.parseString(params).getAsJsonObject();
            return o.has("keyId") ? state.getCarKey(o.get("keyId").getAsString()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Ends a suspend, resume or terminate session: the key its parameters name gets its new
     * status (CCC 101, 1, 105; ICCOA 4, 3, 5); its id.
     */
    static String changeKey(State state, State.Session session) {
        State.CarKey key = keyOf(state, session.params);
        boolean ccc = session.actionName.startsWith("CCC");
        int status = session.actionName.endsWith("SUSPEND_KEY") ? (ccc ? 101 : 4)
                : session.actionName.endsWith("RESUME_KEY") ? (ccc ? 1 : 3) : (ccc ? 105 : 5);
        key.fields.addProperty("status", status);
        return key.keyId;
    }
}
