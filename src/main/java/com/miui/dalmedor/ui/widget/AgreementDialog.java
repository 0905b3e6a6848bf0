/*
 * Shows a non-cancelable agreement dialog whose title, agree button and exit button come from
 * string resources and whose message is HTML text. Settings are collected on
 * AgreementDialogBuilder and copied into the dialog by the constructor. Nothing is built until
 * show2 creates the underlying miuix AlertDialog. dismiss and isShowing act on the last
 * AlertDialog that show2 built, and they do nothing useful before show2 has run.
 */
package com.miui.dalmedor.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewUtils;

import miuix.appcompat.app.AlertDialog;

public class AgreementDialog {
    private Context context;
    private AlertDialog dialog;
    private String message;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;
    private ViewUtils.LinkClickListener linkListener;
    /**
     * Boxed flag that show2 unboxes, so setPositiveEnabled must be called on the builder before
     * show2 runs.
     */
    private Boolean positiveEnabled;

    /**
     * Fluent builder in which each setter stores one value and returns the same builder. build
     * hands the builder to the AgreementDialog constructor, which copies the values once, so later
     * builder changes don't reach a dialog that already exists.
     */
    public static class AgreementDialogBuilder {
        private Context context;
        private String message;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;
        private ViewUtils.LinkClickListener linkListener;
        private Boolean positiveEnabled;

        public AgreementDialogBuilder(Context context) {
            this.context = context;
        }

        public AgreementDialogBuilder setLinkListener(ViewUtils.LinkClickListener listener) {
            this.linkListener = listener;
            return this;
        }

        public AgreementDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AgreementDialogBuilder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public AgreementDialogBuilder setPositiveEnabled(boolean enabled) {
            this.positiveEnabled = enabled;
            return this;
        }

        public AgreementDialogBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public AgreementDialog build() {
            return new AgreementDialog(this);
        }
    }

    public AgreementDialog(AgreementDialogBuilder builder) {
        this.context = builder.context;
        this.message = builder.message;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
        this.linkListener = builder.linkListener;
        this.positiveEnabled = builder.positiveEnabled;
    }

    /**
     * Does nothing before the first show2. Otherwise it dismisses without the closing animation,
     * and the next show2 then builds a new dialog because the old one is no longer showing.
     */
    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismissWithoutAnimation();
        }
    }

    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    public void show2() {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated calls while one is visible don't stack a second dialog.
        if (this.dialog == null || !this.dialog.isShowing()) {
            String str = this.message;
            // Not cancelable, so back presses and outside touches don't close it; the user must
            // tap agree or exit, whose listeners come from the builder and may be null.
            this.dialog = new AlertDialog.Builder(this.context)
                    .setTitle(R.string.user_instructions)
                    .setMessage(Html.fromHtml(str))
                    .setPositiveButton(R.string.agree, this.positiveListener)
                    .setNegativeButton(R.string.exit, this.negativeListener)
                    .setCancelable(false)
                    .create();
            this.dialog.show();
            // Applied after show(), on the button of the shown dialog; with positiveEnabled false
            // the user can only exit.
            this.dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(this.positiveEnabled.booleanValue());
            // The same raw message string, not the HTML-parsed text, is passed with linkListener
            // to ViewUtils.setLinkableText, but only when the dialog exposes a message view.
            final TextView messageTV = this.dialog.getMessageView();
            if (messageTV != null) {
                ViewUtils.setLinkableText(messageTV, str, linkListener);
            }
        }
    }
}
