/*
 * Wraps an AlertDialog so that one chosen button stays disabled and shows a seconds countdown
 * before it can be pressed. setPositiveButton stores the label and count; show() resets the count,
 * shows the dialog and then disables the button. TickHandler then posts a message every second
 * that lowers the count and relabels the button until it reaches zero, when the button is enabled
 * with its plain label. Dismissing the dialog removes pending ticks. setButtonWhich must be called
 * before setPositiveButton to pick a button other than the positive one.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import com.miui.dalmedor.R;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;

public class CountdownDialogBuilder {
    /**
     * Zero means unset; setPositiveButton then replaces it with BUTTON_POSITIVE.
     */
    private int buttonWhich;
    private int countdown;
    private String buttonText;
    private Context context;
    private AlertDialog dialog;
    private Button button;
    /**
     * Kept so that each show() restarts from the full count.
     */
    private int initialCountdown;
    private Handler handler = new TickHandler(this);

    /**
     * Holds the builder only weakly so delayed messages do not keep it alive; message code 1 is a
     * tick.
     */
    private static class TickHandler extends Handler {
        private final WeakReference<CountdownDialogBuilder> dialogRef;

        TickHandler(CountdownDialogBuilder dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            CountdownDialogBuilder dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }
            if (msg.what == 1) {
                dialog.tickCountdown();
            }
        }
    }

    public CountdownDialogBuilder(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        // Stops ticking once the dialog goes away, whatever dismissed it.
        dialog.setOnDismissListener(dialog -> {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    private String getButtonText() {
        // An empty label falls back to the confirm string; otherwise the label and remaining
        // seconds are formatted into the countdown text.
        return TextUtils.isEmpty(buttonText) ? context.getString(R.string.tips_confirm) : context.getString(R.string.card_list_user_notice_dialog_button_text, buttonText, countdown);
    }

    /**
     * Example with 3: show() displays 3; after 1s it shows 2, after 2s 1, after 3s 0; at 4s the
     * zero branch enables the button and sets the plain label.
     */
    private void tickCountdown() {
        if (button == null) {
            return;
        }
        if (countdown > 0) {
            --countdown;
            button.setText(getButtonText());
            handler.sendEmptyMessageDelayed(1, 1000);
        } else {
            button.setEnabled(true);
            button.setClickable(true);

            button.setText(buttonText);
            // Hover-enter is fired only if the button holds accessibility focus, so its new label
            // and enabled state are reported again.
            if (button.isAccessibilityFocused()) {
                button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
        }
    }

    /**
     * A count of zero or less leaves the button enabled with no ticks. The button is fetched here
     * because this runs after dialog.show(); if it is null, one tick is still posted, but that
     * tick returns without rescheduling.
     */
    private void startCountdown() {
        if (countdown <= 0) {
            return;
        }
        button = dialog.getButton(buttonWhich);
        if (button != null) {
            button.setText(getButtonText());
            button.setEnabled(false);
            button.setClickable(false);
        }
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public CountdownDialogBuilder setCancelable(boolean value) {
        dialog.setCancelable(value);
        return this;
    }

    public CountdownDialogBuilder setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public CountdownDialogBuilder setNegativeButton(String buttonText, DialogInterface.OnClickListener onClickListener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, onClickListener);
        return this;
    }

    public CountdownDialogBuilder setButton(String buttonText, DialogInterface.OnClickListener onClickListener, int buttonWhich) {
        dialog.setButton(buttonWhich, buttonText, onClickListener);
        return this;
    }

    public CountdownDialogBuilder setButtonWhich(int buttonWhich) {
        this.buttonWhich = buttonWhich;
        return this;
    }

    public CountdownDialogBuilder setPositiveButton(String buttonText, DialogInterface.OnClickListener onClickListener, int countdown) {
        this.buttonText = buttonText;
        this.countdown = countdown;
        initialCountdown = countdown;
        if (buttonWhich == 0) {
            buttonWhich = DialogInterface.BUTTON_POSITIVE;
        }
        dialog.setButton(buttonWhich, getButtonText(), onClickListener);
        return this;
    }

    public CountdownDialogBuilder setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public void show() {
        countdown = initialCountdown;
        dialog.show();
        startCountdown();
    }
}
