package com.dalmedor.smartcard.handler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.util.PendingIntentUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads cards held to the phone. While polling, the activity gets every tag first (foreground
 * dispatch: the tag comes to it as a new intent with {@link NfcAdapter#EXTRA_TAG}); the activity
 * hands it to {@link #handleTag(Tag)}, which tries the handlers in the order added on a worker
 * thread and reports on the main thread.
 *
 * <p>The result has "success"; on failure "error" is 1 when the card was taken away during the
 * read, 2 when no handler knows the card (with the tag's "uid"). A null result means the read
 * failed otherwise.
 */
public class TagReader {
    private static final String TAG = "TagReader";

    /** Hears about each read, on the main thread. */
    public interface SmartCardReaderListener {
        void onStartHandleTag();

        void onCompleteHandle(Bundle result);
    }

    protected final Activity mActivity;
    private final List<ISmartCardHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile SmartCardReaderListener mListener;

    public TagReader(Activity activity) {
        mActivity = activity;
    }

    public void addSmartCardHandler(ISmartCardHandler handler) {
        mHandlers.add(handler);
    }

    public void setListener(SmartCardReaderListener listener) {
        mListener = listener;
    }

    /** Directs tags to the activity while it is in front; no-op without NFC. */
    public void startPoll() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (adapter == null) {
            return;
        }
        Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentUtils.getMutablePendingIntentFlag());
        try {
            adapter.enableForegroundDispatch(mActivity, pendingIntent, null, null);
        } catch (IllegalStateException | UnsupportedOperationException e) {
            Log.w(TAG, "can't poll: " + e.getMessage());
        }
    }

    public void stopPoll() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (adapter == null) {
            return;
        }
        try {
            adapter.disableForegroundDispatch(mActivity);
        } catch (IllegalStateException | UnsupportedOperationException e) {
            Log.w(TAG, "can't stop polling: " + e.getMessage());
        }
    }

    /** Reads the tag in the background; the listener hears the start now and the result later. */
    public void handleTag(final Tag tag) {
        if (tag == null || mExecutor.isShutdown()) {
            return;
        }
        SmartCardReaderListener listener = mListener;
        if (listener != null) {
            listener.onStartHandleTag();
        }
        mExecutor.execute(() -> {
            final Bundle result = read(tag);
            mMainHandler.post(() -> {
                SmartCardReaderListener l = mListener;
                if (l != null) {
                    l.onCompleteHandle(result);
                }
            });
        });
    }

    /** Stops the worker; later tags are ignored. */
    public void shutdown() {
        mExecutor.shutdownNow();
    }

    Bundle read(Tag tag) {
        try {
            for (ISmartCardHandler handler : mHandlers) {
                Bundle result = handler.handle(tag);
                if (result != null) {
                    return result;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "card lost during the read", e);
            return failure(1, tag);
        } catch (RuntimeException e) {
            Log.e(TAG, "card read failed", e);
            return null;
        }
        return failure(2, tag);
    }

    private static Bundle failure(int error, Tag tag) {
        Bundle result = new Bundle();
        result.putBoolean("success", false);
        result.putInt("error", error);
        result.putString("uid", Coder.bytesToHexString(tag.getId()));
        return result;
    }
}
