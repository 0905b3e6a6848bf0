package com.miui.dalmedor.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ProgressDialog;

/**
 * A dialog kept by the fragment manager. Type 1 is an alert (title, message, up to three buttons),
 * type 2 a progress dialog (spinner and message). Title, message, button texts and the two flags
 * are kept in the arguments, so a dialog recreated by the system shows the same; listeners are not
 * kept (the host hands them on again, see ProgressFragment.onRestoreDialog). A dialog built as not
 * restorable closes itself when it is recreated.
 */
public class AlertDialogFragment extends DialogFragment {
    public static final int TYPE_ALERT = 1;
    public static final int TYPE_PROGRESS = 2;

    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_RESTORABLE = "restorable";
    private static final String[] ARG_BUTTONS = {"positive", "negative", "neutral"};
    private static final int[] BUTTON_WHICH = {DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        setCancelable(args.getBoolean(ARG_CANCELABLE, true));
        if (savedInstanceState != null && !args.getBoolean(ARG_RESTORABLE, true)) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        CharSequence title = args.getCharSequence(ARG_TITLE);
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (args.getInt(ARG_TYPE, TYPE_ALERT) == TYPE_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(requireContext());
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            return dialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        AlertDialog dialog = builder.create();
        for (int i = 0; i < ARG_BUTTONS.length; i++) {
            CharSequence text = args.getCharSequence(ARG_BUTTONS[i]);
            int textRes = args.getInt(ARG_BUTTONS[i] + "Res", 0);
            if (text == null && textRes != 0) {
                text = getText(textRes);
            }
            if (text != null) {
                final int index = i;
                dialog.setButton(BUTTON_WHICH[i], text, (d, which) -> {
                    if (buttonListeners[index] != null) {
                        buttonListeners[index].onClick(d, which);
                    }
                });
            }
        }
        return dialog;
    }

    public void setPositiveButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        setButton(0, null, textRes, listener);
    }

    public void setNegativeButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        setButton(1, null, textRes, listener);
    }

    public void setNeutralButtonRes(int textRes, DialogInterface.OnClickListener listener) {
        setButton(2, null, textRes, listener);
    }

    public void setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(0, text, 0, listener);
    }

    public void setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(1, text, 0, listener);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButtonText(text, listener);
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        setPositiveButtonRes(textRes, listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButtonText(text, listener);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        setNegativeButtonRes(textRes, listener);
    }

    /**
     * A resource text is looked up when the dialog is created, so a button can be set before the
     * fragment is attached.
     */
    private void setButton(int index, CharSequence text, int textRes, DialogInterface.OnClickListener listener) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        buttonListeners[index] = listener;
        args.putCharSequence(ARG_BUTTONS[index], text);
        args.putInt(ARG_BUTTONS[index] + "Res", textRes);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    /** True while the fragment is added to a host that is not finishing. */
    public boolean isActive() {
        return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(int type) {
            args.putInt(ARG_TYPE, type);
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        /** With false, the dialog closes itself instead of coming back after recreation. */
        public Builder setRestorable(boolean restorable) {
            args.putBoolean(ARG_RESTORABLE, restorable);
            return this;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(new Bundle(args));
            fragment.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
            return fragment;
        }

        public AlertDialogFragment create() {
            return build();
        }
    }
}
