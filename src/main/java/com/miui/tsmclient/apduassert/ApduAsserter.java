/*
 * Implements the ExtAppConfigResponse hooks so that a thread sending APDUs can be paused at chosen
 * points while a user steps through the commands in system dialogs. The sender calls
 * assertApduListStart, which takes listLock, then assertApduStart and assertApduEnd for each APDU,
 * with assertApduResponseStart and assertApduResponseEnd around the response, and finally
 * assertApduListEnd, which releases the lock. Each pausing hook creates a new CountDownLatch,
 * posts a dialog to the main thread and blocks on await. The dialog callbacks count the latch down
 * after setting interceptStep or aborted, and the hook turns aborted into an InterruptedException.
 * The hooks must run off the main thread, because the main looper has to stay free to show the
 * dialog that releases them.
 */
package com.miui.tsmclient.apduassert;

import android.os.Handler;
import android.os.Looper;

import apdu.ExtAppConfigResponse;

import com.miui.tsmclient.R;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ApduAsserter implements ExtAppConfigResponse {

    private Handler mainHandler;
    private ApduDialogHelper dialogHelper;
    private List<TsmRpcModels.TsmCAPDU> apduList;

    /**
     * Index from which assertApduStart pauses again. APDUs at lower indexes pass without a dialog,
     * and -1 means stop.
     */
    private int interceptStep;
    /**
     * Position of the current APDU in the copied list, or -1 when indexOf does not find it.
     */
    private int currentIndex;
    private TsmRpcModels.TsmCAPDU currentApdu;

    /**
     * A new latch is made for each pause, and callbacks count down whichever latch is current when
     * they fire.
     */
    private CountDownLatch stepLatch;

    private boolean aborted;
    private boolean skipResponseAssert;

    /**
     * Held from assertApduListStart to assertApduListEnd, so a second list waits for the first to
     * finish. Because a ReentrantLock must be unlocked by the thread that locked it, both calls
     * must come from the same thread.
     */
    private Lock listLock;

    public ApduAsserter() {
        mainHandler = new Handler(Looper.getMainLooper());
        listLock = new ReentrantLock();
    }

    @Override
    public void assertApduEnd(TsmRpcModels.TsmCAPDU apdu) throws InterruptedException {
        if (apduList == null) {
            return;
        }
        stepLatch = null;
        currentIndex = 0;
        currentApdu = null;
    }

    @Override
    public void assertApduListEnd() throws InterruptedException {
        Logger.log("assertApduListEnd");

        if (apduList != null) {
            apduList.clear();
            apduList = null;
        }
        // Resetting interceptStep to 0 makes the next list pause on its first APDU.
        interceptStep = 0;
        stepLatch = null;
        listLock.unlock();
    }

    @Override
    public void assertApduResponseEnd() throws InterruptedException {
        Logger.log("assertApduResponseEnd");
        stepLatch = null;
        if (skipResponseAssert) {
            aborted = false;
            return;
        }
        stepLatch = new CountDownLatch(1);
        postShowDialog(3);
        stepLatch.await();
        if (aborted) {
            throw new InterruptedException();
        }
    }

    @Override
    public void assertApduResponseStart() throws InterruptedException {
        stepLatch = new CountDownLatch(1);
        Logger.log("assertApduResponseStart");
        postShowDialog(2);
        stepLatch.await();
        if (aborted) {
            throw new InterruptedException();
        }
    }

    @Override
    public void assertApduListStart(List<TsmRpcModels.TsmCAPDU> apduList, boolean skipResponseAssert) throws InterruptedException {
        listLock.lock();
        Logger.log("assertApduListStart " + skipResponseAssert);
        this.skipResponseAssert = skipResponseAssert;
        this.interceptStep = 0;
        this.aborted = false;
        this.apduList = new ArrayList<>();
        if (CollectionUtils.isListEmpty(apduList)) {
            return;
        }
        this.apduList.addAll(apduList);
    }

    @Override
    public void assertApduStart(TsmRpcModels.TsmCAPDU apdu) throws InterruptedException {
        if (apduList == null) {
            return;
        }
        stepLatch = new CountDownLatch(1);
        currentApdu = apdu;
        currentIndex = apduList.indexOf(apdu);
        if (currentIndex < interceptStep) {
            return;
        }
        postShowDialog(1);
        stepLatch.await();
        if (aborted) {
            throw new InterruptedException();
        }
    }

    /**
     * An empty map just resumes the sender. "show_apdu_list_view" swaps to the list dialog without
     * counting down, so the sender stays blocked. Without "next_intercept_step" the previous
     * interceptStep is kept, and a value of -1 marks the run as aborted.
     */
    private ApduDialogHelper.ApduCallback operationCallback = new ApduDialogHelper.ApduCallback() {
        @Override
        public void onResult(HashMap<String, Object> map) {
            dialogHelper.dismissDialog();
            if (CollectionUtils.isMapEmpty(map)) {
                stepLatch.countDown();
                return;
            }
            if (map.containsKey("show_apdu_list_view")) {
                postShowDialog(4);
                return;
            }
            if (map.containsKey("next_intercept_step")) {
                interceptStep = (int) map.get("next_intercept_step");
            }
            if (interceptStep == -1) {
                aborted = true;
            }

            stepLatch.countDown();
        }
    };

    /**
     * The list view's dismiss button reports "show_apdu_operation_view", which reopens the
     * operation dialog for the same APDU. The latch is not counted down, so the sender waits until
     * the operation view answers.
     */
    private ApduDialogHelper.ApduCallback listCallback = new ApduDialogHelper.ApduCallback() {
        @Override
        public void onResult(HashMap<String, Object> map) {
            dialogHelper.dismissDialog();
            if (CollectionUtils.isMapEmpty(map)) {
                stepLatch.countDown();
                return;
            }
            if (map.containsKey("show_apdu_operation_view")) {
                postShowDialog(1);
            }
        }
    };

    /**
     * Example: {"push": false} sets aborted, and the waiting hook throws. A "query" answer is
     * applied only when responses are not skipped, and it overrides a "push" value in the same
     * map.
     */
    private ApduDialogHelper.ApduCallback responseCallback = new ApduDialogHelper.ApduCallback() {
        @Override
        public void onResult(HashMap<String, Object> map) {
            dialogHelper.dismissDialog();
            if (CollectionUtils.isMapEmpty(map)) {
                stepLatch.countDown();
                return;
            }
            if (map.containsKey("push")) {
                aborted = !(boolean) map.get("push");
                Logger.log("callback " + aborted);
            }
            if (!skipResponseAssert && map.containsKey("query")) {
                aborted = !(boolean) map.get("query");
                Logger.log("callback " + aborted);
            }
            stepLatch.countDown();
        }
    };

    // Shows on the main thread: 1 APDU operation, 2 push response, 3 query response, 4 APDU list
    private void postShowDialog(final int step) {
        // The dialog is shown on the main looper after a 300 ms delay. One dialogHelper is reused
        // across steps, and because showDialog does nothing while a dialog is showing, each
        // callback dismisses the dialog first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogHelper == null) {
                    dialogHelper = new ApduDialogHelper();
                }

                switch (step) {
                    case 1 :
                        dialogHelper.setTitleRes(R.string
                                .assert_instruction_mode_one_dialog_title);
                        ApduOperationLayout contentView =
                                new ApduOperationLayout(AppEnvironment.getContext());

                        contentView.setNextApduContent(
                                Coder.bytesToHexString(currentApdu.getApdu().toByteArray()));
                        // Example: index 2 of 5 APDUs makes the number input accept 3 to 5.
                        contentView.setStepRange(currentIndex, apduList.size());
                        contentView.setConfirmOnClickListener(operationCallback);
                        contentView.setShowButtonListener(operationCallback);
                        dialogHelper.setContentView(contentView);
                        break;

                    case 2 :
                        dialogHelper.setTitleRes(R.string
                                .assert_instruction_mode_two_dialog_title);
                        ApduResponseLayout responseView =
                                new ApduResponseLayout(AppEnvironment.getContext());
                        responseView.setVisible(false);
                        responseView.setConfirmOnClickListener(responseCallback);
                        dialogHelper.setContentView(responseView);
                        break;

                    case 3 :
                        dialogHelper.setTitleRes(R.string
                                .assert_instruction_mode_two_dialog_title);
                        ApduResponseLayout retView =
                                new ApduResponseLayout(AppEnvironment.getContext());
                        retView.setVisible(true);
                        retView.setConfirmOnClickListener(responseCallback);
                        dialogHelper.setContentView(retView);
                        break;

                    case 4 :
                        dialogHelper.setTitleRes(R.string
                                .assert_instruction_mode_three_dialog_list_title);
                        ApduListLayout listView =
                                new ApduListLayout(AppEnvironment.getContext());
                        listView.setApduList(apduList,currentIndex);
                        listView.setDismissListener(listCallback);
                        dialogHelper.setContentView(listView);
                        break;
                }

                dialogHelper.showDialog();
            }
        },300L);
    }
}
