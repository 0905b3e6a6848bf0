/*
 * Shows a DialogFragment without failing when the host's state may already be saved. It reads two
 * private fields of the dialog by reflection and picks one of two ways to add it.
 */
package com.miui.dalmedor.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogUtils {
    private DialogUtils() {
    }

    public static void showDialogAllowingStateLoss(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
        if (dialog == null || fragmentManager == null) {
            // A null dialog or manager only logs a warning, and nothing is shown.
            Logger.warn(DialogUtils.class.getSimpleName(), "showAllowingStateLoss failed cuz necessary parameter is null!");
            return;
        }
        // 通过反射读取对话框内部状态，决定是直接提交事务还是调用show
        Boolean isDismissed = ReflectionUtils.getFieldValue(dialog, "mDismissed", Boolean.FALSE);
        Boolean isShownByUser = ReflectionUtils.getFieldValue(dialog, "mShownByMe", Boolean.TRUE);

        // When both flags are true, the dialog is added by a transaction committed with state loss
        // allowed. Otherwise show() is used, and any exception it throws, such as the
        // IllegalStateException from committing after state is saved, is logged instead of
        // propagating.
        if (isDismissed && isShownByUser) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        } else {
            try {
                dialog.show(fragmentManager, tag);
            } catch (Exception e) {
                Logger.error("showAllowingStateLoss failed", e);
            }
        }
    }
}
