package com.miui.dalmedor.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.miui.dalmedor.util.DialogUtils;

import miuix.appcompat.app.AlertDialog;

/**
 * Type 1 builds an alert with up to three buttons and type 2 a message-only dialog; any other type
 * throws in onCreateDialog. Instances must come from Builder.build so the arguments exist.
 */
public class AlertDialogFragment extends DialogFragment {
    private DialogInterface.OnCancelListener cancelListener;
    private boolean cancelable = true;
    private boolean restorable = true;
    private CharSequence message;
    /**
     * -1 means no resource set. Non-empty text wins over a resource for the same button.
     */
    private int negativeButtonTextRes = -1;
    private String negativeButtonText;
    private DialogInterface.OnClickListener negativeListener;
    private int neutralButtonTextRes = -1;
    private String neutralButtonText;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnDismissListener dismissListener;
    private int type;
    private boolean showing;
    private boolean inShow;
    private int positiveButtonTextRes = -1;
    private String positiveButtonText;
    private CharSequence title;

    public boolean isActive() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !isRemoving() && !isDetached();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Null arguments return false and onCreate then throws. A missing type reads as 0, which
     * onCreateDialog rejects.
     */
    protected boolean restoreArguments(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        type = bundle.getInt("type");
        // Holds the message text itself; the key must match Builder.build.
        message = bundle.getCharSequence("msg_res_id");
        title = bundle.getCharSequence("title");
        cancelable = bundle.getBoolean("cancelable", true);
        restorable = bundle.getBoolean("restorable", true);
        return true;
    }

    /**
     * Each button setter clears the other source for that button, so only one of text or resource
     * is live.
     */
    public void setNegativeButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        negativeButtonTextRes = textRes;
        negativeButtonText = null;
        negativeListener = listener;
    }

    public void setNegativeButtonText(String s, DialogInterface.OnClickListener listener) {
        negativeButtonText = s;
        negativeButtonTextRes = -1;
        negativeListener = listener;
    }

    public void setNeutralButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        neutralButtonTextRes = textRes;
        neutralButtonText = null;
        neutralListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get dialog argument
        if (!restoreArguments(getArguments())) {
            throw new IllegalArgumentException();
        }

        // restore instance state
        if (savedInstanceState != null) {
            // After recreation a non-restorable dialog is dismissed instead of shown again.
            if (!restorable) {
                dismissAllowingStateLoss();
                return;
            } else {
                // Only labels come back from the bundle; listeners are not saved, so restored
                // buttons have null listeners.
                positiveButtonText = savedInstanceState.getString("positive_button_text");
                positiveButtonTextRes = savedInstanceState.getInt("positive_button_text_res", -1);
                negativeButtonText = savedInstanceState.getString("negative_button_text");
                negativeButtonTextRes = savedInstanceState.getInt("negative_button_text_res", -1);
                neutralButtonText = savedInstanceState.getString("neutral_button_text");
                neutralButtonTextRes = savedInstanceState.getInt("neutral_button_text_res", -1);

                showing = savedInstanceState.getBoolean("showing");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applies the argument here because the fragment's flag governs back and outside-touch
        // cancelling.
        setCancelable(cancelable);
        switch (type) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setTitle(title);

                // Text first, then resource; a button with neither is left out.
                if (!TextUtils.isEmpty(positiveButtonText)) {
                    builder.setPositiveButton(positiveButtonText, positiveListener);
                } else if (positiveButtonTextRes != -1) {
                    builder.setPositiveButton(positiveButtonTextRes, positiveListener);
                }

                if (!TextUtils.isEmpty(negativeButtonText)) {
                    builder.setNegativeButton(negativeButtonText, negativeListener);
                } else if (negativeButtonTextRes != -1) {
                    builder.setNegativeButton(negativeButtonTextRes, negativeListener);
                }

                if (!TextUtils.isEmpty(neutralButtonText)) {
                    builder.setNeutralButton(neutralButtonText, neutralListener);
                } else if (neutralButtonTextRes != -1) {
                    builder.setNeutralButton(neutralButtonTextRes, neutralListener);
                }

                return builder.create();

            case 2:
                miuix.appcompat.app.ProgressDialog dialog = new miuix.appcompat.app.ProgressDialog(getActivity());
                dialog.setMessage(message);
                return dialog;
            default:
                throw new IllegalStateException("unknown dialog type:" + type);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also reached after a cancel, since cancelling dismisses the dialog.
        showing = false;
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unset values are not written; the defaults -1 and null on restore give back the unset
        // state.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            outState.putString("positive_button_text", positiveButtonText);
        }
        if (positiveButtonTextRes != -1) {
            outState.putInt("positive_button_text_res", positiveButtonTextRes);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            outState.putString("negative_button_text", negativeButtonText);
        }
        if (negativeButtonTextRes != -1) {
            outState.putInt("negative_button_text_res", negativeButtonTextRes);
        }
        if (!TextUtils.isEmpty(neutralButtonText)) {
            outState.putString("neutral_button_text", neutralButtonText);
        }
        if (neutralButtonTextRes != -1) {
            outState.putInt("neutral_button_text_res", neutralButtonTextRes);
        }
        outState.putBoolean("showing", showing);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setPositiveButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        positiveButtonTextRes = textRes;
        positiveButtonText = null;
        positiveListener = listener;
    }

    public void setPositiveButtonText(String s, DialogInterface.OnClickListener listener) {
        positiveButtonText = s;
        positiveButtonTextRes = -1;
        positiveListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before the transaction; onDismiss clears it.
        showing = true;
        // DialogUtils falls back to show(); that call goes to DialogFragment's own show.
        if (inShow) {
            super.show(manager, tag);
            return;
        }
        inShow = true;
        try {
            DialogUtils.showDialogAllowingStateLoss(this, manager, tag);
        } finally {
            inShow = false;
        }
    }

    /**
     * One Builder yields one fragment; a second build() throws.
     */
    public static class Builder {
        private boolean built;
        private boolean cancelable = true;
        private boolean restorable = true;
        private CharSequence message;
        private int type;
        private CharSequence title;

        public Builder(int type) {
            this.type = type;
        }

        public AlertDialogFragment build() {
            if (built) {
                throw new IllegalStateException("dialog has been created");
            }
            built = true;

            AlertDialogFragment dialog = new AlertDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putCharSequence("title", title);
            arguments.putCharSequence("msg_res_id", message);
            arguments.putBoolean("cancelable", cancelable);
            arguments.putInt("type", type);
            arguments.putBoolean("restorable", restorable);
            dialog.setArguments(arguments);

            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setRestorable(boolean restorable) {
            this.restorable = restorable;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
    }
}
