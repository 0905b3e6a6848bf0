/*
 * Builds and shows a modal alert dialog with optional positive and negative buttons.
 * showMessageDialog gets a builder with buttons from buildButtonDialog, adds the title and
 * message, and shows a dialog that cannot be dismissed by touching outside it or by the back key.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import log.LogUtils2;

public class DialogUtils {

    /**
     * Adds a button only when both its text is non-empty and its listener is non-null; with
     * neither, the dialog has no buttons.
     */
    public static AlertDialog.Builder buildButtonDialog(Context context, String title, String buttonNegative,
                                                        DialogInterface.OnClickListener negativeListener, String buttonPositive,
                                                        DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(buttonPositive) && positiveListener != null) {
            builder.setPositiveButton(buttonPositive, positiveListener);
        }
        if (!TextUtils.isEmpty(buttonNegative) && negativeListener != null) {
            builder.setNegativeButton(buttonNegative, negativeListener);
        }
        return builder;
    }

    public static Dialog showMessageDialog(Context context, String title, String message, String buttonNegative,
                                           DialogInterface.OnClickListener negativeListener, String buttonPositive,
                                           DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = buildButtonDialog(context, title, buttonNegative, negativeListener, buttonPositive, positiveListener);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Key code 4 is KeyEvent.KEYCODE_BACK; other keys return false and keep their default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterfaces, int i, KeyEvent keyEvent) {
                // swallow the back key
                return i == 4;
            }
        });
        // show() can throw, for example when the context's window is no longer valid; the error is
        // logged and the dialog is still returned to the caller.
        try {
            dialog.show();
        } catch (Throwable e) {
            LogUtils2.log("mspl", "showDialog ", e);
        }
        return dialog;
    }

}
