/*
 * A dialog whose progress bar counts up by one per second from a start value and dismisses itself
 * once it reaches 100. show() starts the loop by calling refreshProgressView, which posts message
 * 1 after 1000 ms. TickHandler routes that message to advanceProgress, which increments and
 * refreshes again, scheduling the next tick. For example, setProgress(97) then show() displays 97,
 * then 98, 99 and 100 on the next three ticks, and the fourth tick dismisses the dialog.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.dalmedor.R;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;

public class TransferProgressDialog {
    private Handler handler;
    private TextView titleView;
    private View contentView;
    private Context context;
    private TextView progressValueView;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private int progress;

    private static class TickHandler extends Handler  {
        /**
         * A weak reference keeps pending delayed messages from holding the dialog object
         * reachable. Ticks arriving after collection are ignored.
         */
        private final WeakReference<TransferProgressDialog> dialogRef;

        TickHandler(TransferProgressDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            TransferProgressDialog dialog = dialogRef.get();
            if (dialog == null) {
               return;
            }
            switch (msg.what) {
                case 1:
                    TransferProgressDialog.onTick(dialog);
                    break;
                default:
                    // do nothing.
                    break;

            }
        }
    }

    public TransferProgressDialog(Context context) {
        // The no-argument Handler binds to the constructing thread's Looper, so the dialog must be
        // created on a thread that has one, such as the main thread.
        handler = new TickHandler(this);
        this.context = context;
        this.dialog = new AlertDialog.Builder(context).create();
        this.contentView = LayoutInflater.from(this.context).inflate(R.layout.return_card_dialog, null);
        this.dialog.setView(contentView);
        bindViews(contentView);
    }

    private void bindViews(View contentView) {
        titleView = contentView.findViewById(R.id.title);
        progressValueView =  contentView.findViewById(R.id.progress_value);
        progressBar = contentView.findViewById(R.id.progress);
    }

    private void advanceProgress() {
        if (progress < 100) {
            progress++;
            refreshProgressView();
        } else {
            dismissDialog();
        }
    }

    private void refreshProgressView() {
        progressBar.setProgress(progress);
        progressValueView.setText( context.getString(R.string.paynext_transfer_progress_value, progress));
        if (handler == null) {
            // A dismissed dialog has no handler, so a later show() creates a new one and ticking
            // restarts.
            handler = new TickHandler(this);
        }
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    public void dismissDialog() {
        if (handler != null) {
            // Removes every pending tick before dismissing, so no further advance runs.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        dialog.dismiss();
    }

    public int getProgress() {
        return progress;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    static void onTick(TransferProgressDialog dialog) {
        dialog.advanceProgress();
    }

    public TransferProgressDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);

        return this;
    }

    /**
     * The value is not clamped. A value of 100 or more dismisses the dialog on the first tick
     * after show().
     */
    public TransferProgressDialog setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public void show() {
        this.dialog.show();

        refreshProgressView();
    }
}
