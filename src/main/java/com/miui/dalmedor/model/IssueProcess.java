package com.miui.dalmedor.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.model.MifareEntranceCallback;
import com.miui.tsmclient.model.ServiceResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One card issue: it puts the card on the secure element in the background (SeCardManager), tells
 * the issue callback its start, progress and result, and hands the steps the screen must take
 * part in to the process listener as bundles ("execution_operation" with a handler message or an
 * intent). The screen starts and continues it with resume, passes activity results on with
 * handleIntent and ends a step it was handed with finishStep.
 */
public abstract class IssueProcess {
    /** The screen's view of the steps: each begins and ends with a bundle that describes it. */
    public interface IssueProcessListener {
        void onStepBegin(Bundle bundle);

        void onStepEnd(Bundle bundle);
    }

    /** Takes a step's outcome to the screen. */
    public interface ResultHandler {
        void dispatch(Bundle bundle);
    }

    /** Makes the process that issues this kind of card. */
    public static final class IssueProcessFactory {
        private IssueProcessFactory() {
        }

        /** Null when there is no card or its kind is not issued this way. */
        public static IssueProcess create(Context context, CardInfo cardInfo, Bundle bundle) {
            if (cardInfo == null) {
                return null;
            }
            IssueProcess process = cardInfo.isMiFareCard() ? new MifareEntranceCallback() : new CardIssue();
            if (!process.isSupported()) {
                return null;
            }
            process.init(context, cardInfo, bundle);
            return process;
        }
    }

    /**
     * Issues any card kind that has no process of its own; the result goes to the issue callback.
     * A transit card is paid for first: without a paid issue order the screen is handed the pay
     * page (an intent step of type DUMMY), and the issue goes on once the screen ends that step.
     */
    static final class CardIssue extends IssueProcess {
        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public synchronized void resume() {
            CardInfo card = getCardInfo();
            // The pay page of a card moved in from the cloud may move it in itself: then it is done.
            if (isReady() && card instanceof PayableCardInfo && card.mHasIssue && ((PayableCardInfo) card).hasTransferInOrder()) {
                complete(new ServiceResult(0, ""));
                return;
            }
            if (isReady() && card instanceof PayableCardInfo && !card.mHasIssue && !hasPaidIssueOrder((PayableCardInfo) card)) {
                Bundle payStep = new Bundle();
                payStep.putString("execution_operation", "intent");
                payStep.putString("type", "DUMMY");
                resultHandler.dispatch(payStep);
                return;
            }
            super.resume();
        }

        private static boolean hasPaidIssueOrder(PayableCardInfo card) {
            for (OrderInfo order : card.mUnfinishOrderInfos) {
                if (order.isIssueOrder() && order.isPaid()) {
                    return true;
                }
            }
            return false;
        }

        /** A card on the element is shown to the screen as a step of its own (a handler message 4). */
        @Override
        public void reportResult(boolean result, int errorCode, String errorMsg) {
            super.reportResult(result, errorCode, errorMsg);
            if (result) {
                Bundle shown = new Bundle();
                shown.putString("execution_operation", "handler");
                shown.putInt("what", 4);
                resultHandler.dispatch(shown);
            }
        }

        /** The pay page answers with the card to go on with. */
        @Override
        public void onNewIntent(Intent intent) {
            CardInfo card = intent == null ? null : intent.getParcelableExtra("card_info");
            if (card != null) {
                setCardInfo(card);
            }
        }
    }

    protected Context context;
    protected Bundle resultBundle;
    protected final ResultHandler resultHandler = this::endStep;
    private volatile CardInfo cardInfo;
    private Bundle bundle;
    private SeCardManager.IssueCallback issueCallback;
    private IssueProcessListener processListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private volatile boolean running;
    private volatile boolean finished;
    private volatile boolean aborted;

    protected void init(Context context, CardInfo cardInfo, Bundle bundle) {
        this.context = context;
        this.cardInfo = cardInfo;
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /** Whether this process can issue its card on this phone. */
    public abstract boolean isSupported();

    /** An activity result (or new intent) for the step the screen was handed. */
    public abstract void onNewIntent(Intent intent);

    /**
     * Called once the issue is over; the result bundle holds the outcome. Subclasses that show
     * the outcome as a step of their own hand it on through resultHandler.
     */
    public void reportResult(boolean result, int errorCode, String errorMsg) {
        Bundle outcome = new Bundle();
        outcome.putInt("error_code", errorCode);
        outcome.putString("error_desc", errorMsg);
        resultBundle = outcome;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /** The extras the issue was started with; they go to the secure element with the card. */
    public Bundle getBundle() {
        return bundle;
    }

    public void setIssueCallback(SeCardManager.IssueCallback issueCallback) {
        this.issueCallback = issueCallback;
    }

    public void setProcessListener(IssueProcessListener processListener) {
        this.processListener = processListener;
    }

    /** The card can be issued now: there is one, and no issue runs, ended or was aborted. */
    public boolean isReady() {
        return cardInfo != null && !running && !finished && !aborted;
    }

    /** Starts the issue, or goes on with it after a step; does nothing while it is not ready. */
    public synchronized void resume() {
        if (!isReady()) {
            return;
        }
        running = true;
        final CardInfo card = cardInfo;
        executor().execute(() -> {
            ServiceResult result = new SeCardManager(context).issueCard(card, bundle, issueCallback);
            if (aborted) {
                running = false;
                return;
            }
            finished = true;
            running = false;
            mainHandler.post(() -> reportResult(result.isSuccess(), result.code, result.message));
        });
    }

    /** Ends the process with this result, without an issue of its own (in the background, as an issue's end). */
    protected void complete(ServiceResult result) {
        finished = true;
        executor().execute(() -> {
            if (issueCallback != null) {
                issueCallback.onComplete(result);
            }
            mainHandler.post(() -> reportResult(result.isSuccess(), result.code, result.message));
        });
    }

    /**
     * The screen ended the step it was handed: on success the issue goes on, otherwise it ends
     * with this code and message.
     */
    public void finishStep(boolean success, int errorCode, String errorMsg) {
        if (success) {
            resume();
        } else if (!finished) {
            finished = true;
            reportResult(false, errorCode, errorMsg);
        }
    }

    public void handleIntent(Intent intent) {
        onNewIntent(intent);
    }

    /** The issue's result, should one still come, is dropped. */
    public void abort() {
        aborted = true;
    }

    public synchronized void release() {
        aborted = true;
        issueCallback = null;
        processListener = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    private void endStep(Bundle step) {
        IssueProcessListener listener = processListener;
        if (listener != null) {
            listener.onStepEnd(step);
        }
    }
}
