/*
 * Keeps a title resource and a content view, and on each showDialog builds a new AlertDialog from
 * them that cannot be cancelled and is shown as a system dialog window. Only the latest dialog is
 * kept, and showDialog does nothing while it is showing, so callers must dismiss it before showing
 * new content.
 */
package com.miui.tsmclient.apduassert;

import android.view.View;
import android.view.WindowManager;

import com.miui.dalmedor.util.AppEnvironment;

import java.util.HashMap;

import miuix.appcompat.app.AlertDialog;

public class ApduDialogHelper {

    private int title;
    private AlertDialog dialog;
    private View contentView;

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setTitleRes(int resId) {
        title = resId;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AppEnvironment.getContext(),
                miuix.appcompat.R.style.AlertDialog_Theme_DayNight);
        builder.setView(contentView);
        builder.setTitle(title);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The window type must be set before show() so the dialog is added with the system dialog
        // type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }

    public interface ApduCallback{
        void onResult(HashMap<String,Object> result);
    }

}
