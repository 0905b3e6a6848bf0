package cai;

import android.content.Context;

import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.response.ScResponse;
import com.google.gson.Gson;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ese2.request.Ese2PendingTaskResponse;
import com.miui.dalmedor.ese2.request.TaskInfo;
import com.miui.dalmedor.ese2.request.TsmAPDUCommandItem;
import com.miui.dalmedor.ese2.request.TsmAPDUResponseItem;
import com.miui.dalmedor.ese2.request.TsmAPDUTaskDetail;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import network.RequestManager;
import request.GsonRequest;
import response.BaseResponse;

/**
 * One run of the secure element tasks the server holds for this phone (CAIWorker runs it weekly):
 * it asks which tasks are pending for the element (by its CPLC), and for each one fetches its
 * command APDUs, sends them to the element in index order and posts the answers back. A status
 * word other than the expected one ends that task's commands; the answers so far are still posted.
 */
public class CaiTask {
    private static final Gson GSON = new Gson();

    public void start(Context context) {
        IScTerminal terminal = new CardInfo("DUMMY").getTerminal();
        try {
            terminal.open();
            String cplc = terminal.getCPLC();
            RequestManager manager = RequestManager.getInstance(context);
            Ese2PendingTaskResponse pending = manager.newCall(new GsonRequest<>("GET",
                    "api/%s/ese2/queryPendingTasks", Ese2PendingTaskResponse.class).addParam("cplc", cplc)).execute();
            if (pending == null || !pending.isSuccess() || pending.getData() == null) {
                Logger.info("cai task: no pending task list " + pending);
                return;
            }
            for (TaskInfo task : pending.getData()) {
                runTask(manager, terminal, cplc, task);
            }
        } catch (IOException e) {
            Logger.error("cai task failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.error("cai task interrupted", e);
        } finally {
            terminal.close();
        }
    }

    private void runTask(RequestManager manager, IScTerminal terminal, String cplc, TaskInfo task)
            throws IOException, InterruptedException {
        TsmAPDUTaskDetail detail = manager.newCall(new GsonRequest<>("GET", "api/%s/ese2/queryTaskDetail",
                TsmAPDUTaskDetail.class).addParam("cplc", cplc).addParam("taskId", task.getTaskId())
                .addParam("taskCode", task.getTaskCode())).execute();
        if (detail == null || !detail.isSuccess() || detail.getData() == null) {
            Logger.info("cai task " + task.getTaskId() + ": no commands " + detail);
            return;
        }
        List<TsmAPDUCommandItem> commands = new ArrayList<>(detail.getData().getCmdApdus());
        commands.sort(Comparator.comparingInt(TsmAPDUCommandItem::getIndex));
        List<TsmAPDUResponseItem> answers = new ArrayList<>();
        for (TsmAPDUCommandItem command : commands) {
            ScResponse response = terminal.transmit(Coder.hexStringToBytes(command.getApdu()));
            String sw = Coder.bytesToHexString(response.getStatus());
            answers.add(new TsmAPDUResponseItem(Coder.bytesToHexString(response.getData().toBytes()), sw, command.getIndex()));
            if (command.getExpectSw() != null && !command.getExpectSw().isEmpty()
                    && !command.getExpectSw().equalsIgnoreCase(sw)) {
                Logger.info("cai task " + task.getTaskId() + ": command " + command.getIndex() + " answered " + sw);
                break;
            }
        }
        BaseResponse result = manager.newCall(new GsonRequest<>("POST", "api/%s/ese2/reportTaskResult",
                BaseResponse.class).addParam("cplc", cplc).addParam("taskId", task.getTaskId())
                .addParam("sessionId", detail.getData().getSessionId()).addParam("rapdus", GSON.toJson(answers))).execute();
        Logger.info("cai task " + task.getTaskId() + " reported: " + result);
    }
}
