/*
 * Shows an alert dialog with a title, a progress bar and a text value, then raises the progress by
 * one each second until it reaches 100 and closes itself. show draws the current value and posts a
 * delayed message. The handler calls refresh, which either increments and redraws or, at 100,
 * dismisses. setProgress only stores the starting value, so it must be called before show to be
 * seen.
 */
package com.miui.dalmedor.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.dalmedor.R;

import java.lang.ref.WeakReference;

public class ReturnCardDialog {
    private static final int TIME_INTERVAL = 1000;
    private static final int TYPE_REFRESH = 1;
    private AlertDialog mDialog;
    private Context mContext;
    private View mView;
    private ProgressBar mProgressBar;
    private TextView mProgressTitle;
    private TextView mProgressTv;
    /**
     * Created with the no-argument Handler constructor, so the thread that builds this dialog
     * needs a Looper, and refresh messages run on that thread.
     */
    private Handler mHandler = new InternalHandler(this);
    private int mProgress;

    public ReturnCardDialog(Context context) {
        this.mContext = context;
        mDialog = new AlertDialog.Builder(mContext).create();
        mView = LayoutInflater.from(mContext).inflate(R.layout.return_card_dialog, null);
        mDialog.setView(mView);
        initView(mView);
    }

    private void initView(View view) {
        mProgressTitle = view.findViewById(R.id.title);
        mProgressTv = view.findViewById(R.id.progress_value);
        mProgressBar = view.findViewById(R.id.progress);
    }

    public ReturnCardDialog setTitle(String title) {
        mProgressTitle.setText(title);
        return this;
    }

    public ReturnCardDialog setCancelable(boolean b) {
        mDialog.setCancelable(b);
        return this;
    }

    public ReturnCardDialog setProgress(int progress) {
        mProgress = progress;
        return this;
    }

    public void show() {
        mDialog.show();
        update();
    }

    public void dismiss() {
        if (mHandler != null) {
            // Removing pending messages stops a queued refresh from running after dismissal; the
            // handler is set to null so a later update creates a new one.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mDialog.dismiss();
    }

    private void refresh() {
        // Example: starting at 97, the display shows 98, 99 and 100 a second apart, and 100 stays
        // visible one more second before the else branch dismisses.
        if (mProgress < 100) {
            mProgress++;
            update();
        } else {
            dismiss();
        }
    }

    private void update() {
        mProgressBar.setProgress(mProgress);
        mProgressTv.setText(mContext.getString(R.string.paynext_transfer_progress_value, mProgress));
        if (mHandler == null) {
            mHandler = new InternalHandler(this);
        }
        mHandler.sendEmptyMessageDelayed(TYPE_REFRESH, TIME_INTERVAL);
    }

    private static class InternalHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the dialog alive; if the dialog has been
         * collected, the message is ignored.
         */
        private final WeakReference<ReturnCardDialog> mReturnCardDialog;

        InternalHandler(ReturnCardDialog dialog) {
            mReturnCardDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ReturnCardDialog dialog = mReturnCardDialog.get();
            if (dialog == null) {
                return;
            }
            if (msg.what == TYPE_REFRESH) {
                dialog.refresh();
            }
        }
    }
}
