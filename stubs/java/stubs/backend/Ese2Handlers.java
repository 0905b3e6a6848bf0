// Stands in for the wallet/TSM backend: the secure element tasks it holds per element (CaiTask's JSON calls).
package stubs.backend;

import com.google.gson.JsonArray;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * The server holds no element tasks for any phone: the pending list is empty, a task id is
 * unknown, and a report is taken as received.
 */
final class Ese2Handlers {
    static final int ERROR_BAD_REQUEST = 3;
    static final int ERROR_NO_TASK = 10;

    private Ese2Handlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/ese2/queryPendingTasks", Ese2Handlers::pendingTasks);
        server.handle("api/%s/ese2/queryTaskDetail", call -> need(call, "taskId") == null
                ? Reply.error(ERROR_NO_TASK, "no such task") : Reply.error(ERROR_BAD_REQUEST, "taskId missing"));
        server.handle("api/%s/ese2/reportTaskResult", call -> need(call, "taskId") == null
                ? RequestHandlers.ok() : Reply.error(ERROR_BAD_REQUEST, "taskId missing"));
    }

    private static Reply pendingTasks(Call call) {
        Reply missing = need(call, "cplc");
        return missing != null ? missing : Reply.data(new JsonArray());
    }

    /** Null when the request carries the parameter, else the error reply. */
    private static Reply need(Call call, String name) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? Reply.error(ERROR_BAD_REQUEST, name + " missing") : null;
    }
}
