/*
 * Shows a modal input dialog for a whole number from 1 to 100 and hands a valid value to an
 * OnBalanceSetListener. onCreate settles the title and message from the arguments or from
 * string-resource defaults, and onCreateDialog builds the alert around the text field.
 * updateConfirmButtonState runs when the dialog is shown and captures the positive button, so the
 * text watcher can enable it only while the field has text. Confirming goes through
 * onConfirmClicked, which either reports the number and dismisses, or clears the field and shows
 * an error toast.
 */
package com.miui.dalmedor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

import miuix.appcompat.app.AlertDialog;

public class BalanceInputDialog extends DialogFragment {
    /**
     * Kept so updateConfirmButtonState can look up the positive button and onDestroy can dismiss
     * the dialog; it is set back to null in onDestroy.
     */
    private AlertDialog alertDialog;
    private EditText balanceEditText;
    /**
     * Called without a null check after a valid confirm, so setOnBalanceSetListener must run
     * before the user can confirm.
     */
    private OnBalanceSetListener balanceListener;
    /**
     * Null until the dialog is first shown; the text watcher does nothing while it is null.
     */
    private Button confirmButton;
    private String defaultTitle;
    private String message;

    public interface OnBalanceSetListener {
        void onBalanceSet(int tips);
    }

    /**
     * There are three outcomes. Empty text shows the error toast and keeps the field. Text that is
     * not an int, or lies outside 1..100, clears the field and shows the same toast. Otherwise the
     * value goes to the listener and the dialog is dismissed. For example, "100" passes, "0" or
     * "101" is cleared, and "abc" or "99999999999" (beyond int range) throws NumberFormatException
     * and is cleared.
     */
    private void onConfirmClicked(DialogInterface dialogInterface, int i) {
        String trim = this.balanceEditText.getText().toString();
        if (TextUtils.isEmpty(trim)) {
            ViewUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
            return;
        }
        try {
            int parseInt = Integer.parseInt(trim);
            // Both bounds are inclusive and match the 1 and 100 shown in the hint.
            if (parseInt < 1 || parseInt > 100) {
                this.balanceEditText.setText("");
                ViewUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
                return;
            }
            this.balanceListener.onBalanceSet(parseInt);
            dismiss();
        } catch (NumberFormatException e) {
            Logger.e("parseInt error", e);
            this.balanceEditText.setText("");
            ViewUtils.showToast(getActivity(), getString(R.string.card_detail_more_settings_balance_tips_error));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either key may be missing or empty; in both cases the value falls back to a string
        // resource below.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.defaultTitle = arguments.getString("default_title");
            this.message = arguments.getString("msg");
        }
        String str = this.defaultTitle;
        if (TextUtils.isEmpty(str)) {
            str = getString(R.string.auto_recharge_setting_balance_left_text);
        }
        this.defaultTitle = str;
        String str2 = this.message;
        if (TextUtils.isEmpty(str2)) {
            str2 = getString(R.string.auto_recharge_setting_balance_dialog_desc);
        }
        this.message = str2;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DalmeDor_AlertDialog_Theme_DayNight);
        builder.setTitle(this.defaultTitle);
        builder.setMessage(this.message);
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.balance_tip_edit_text, null);
        this.balanceEditText = (EditText) inflate.findViewById(R.id.edit_text);
        this.balanceEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        this.balanceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher can fire before the dialog is shown, when no button has been
                // captured yet; updateConfirmButtonState sets the first state at show time.
                if (BalanceInputDialog.this.confirmButton == null) {
                    return;
                }
                if (TextUtils.isEmpty(editable)) {
                    BalanceInputDialog.this.confirmButton.setEnabled(false);
                } else {
                    BalanceInputDialog.this.confirmButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        // The hint shows the same bounds that onConfirmClicked enforces.
        this.balanceEditText.setHint(getString(R.string.auto_recharge_setting_balance_dialog_tips, 1, 100));
        builder.setShowSoftInput(true);
        builder.setView(inflate);
        builder.setPositiveButton(R.string.confirm, (dialogInterface, i) -> onConfirmClicked(dialogInterface, i));
        // Cancel and the negative button both dismiss the fragment, so the fragment goes away
        // together with its dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BalanceInputDialog.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BalanceInputDialog.this.dismiss();
            }
        });
        // The positive button is looked up once the dialog is shown, and it is disabled at once if
        // the field is still empty.
        builder.setOnShowListener(dialogInterface -> updateConfirmButtonState(dialogInterface));
        AlertDialog a = builder.create();
        this.alertDialog = a;
        // Taps outside the dialog do not close it.
        a.setCanceledOnTouchOutside(false);
        return this.alertDialog;
    }

    private void updateConfirmButtonState(DialogInterface dialogInterface) {
        // -1 is DialogInterface.BUTTON_POSITIVE, the confirm button set in onCreateDialog.
        Button p = this.alertDialog.getButton(-1);
        this.confirmButton = p;
        p.setEnabled(!TextUtils.isEmpty(this.balanceEditText.getText()));
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog if it still exists and drops the reference.
        AlertDialog dialog = this.alertDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.alertDialog = null;
        }
        super.onDestroy();
    }

    public void setOnBalanceSetListener(OnBalanceSetListener listener) {
        this.balanceListener = listener;
    }
}
