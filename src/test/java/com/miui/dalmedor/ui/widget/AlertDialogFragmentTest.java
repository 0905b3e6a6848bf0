package com.miui.dalmedor.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miui.dalmedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** The confirm and progress dialogs that the screens build with AlertDialogFragment.Builder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogFragmentTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.DalmeDor_Theme);
            super.onCreate(savedInstanceState);
        }
    }

    private static AlertDialogFragment confirm(boolean restorable) {
        return new AlertDialogFragment.Builder(1)
                .setTitle("删除")
                .setMessage("确定删除这张卡？")
                .setCancelable(false)
                .setRestorable(restorable)
                .build();
    }

    @Test
    public void confirmDialogShowsItsButtonsAndRunsTheChosenOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialogFragment dialog = confirm(true);
        AtomicInteger confirmed = new AtomicInteger();
        dialog.setPositiveButtonRes(R.string.agree, (d, which) -> confirmed.incrementAndGet());
        dialog.setNegativeButtonText("取消", null);
        dialog.show(host.getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertTrue(dialog.isActive());
        assertFalse(dialog.isCancelable());
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        Button positive = shown.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.getString(R.string.agree), positive.getText().toString());
        assertEquals("取消", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notRestorableDialogIsGoneAfterRecreation() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        AlertDialogFragment dialog = confirm(false);
        dialog.setPositiveButtonRes(R.string.agree, null);
        dialog.show(controller.get().getSupportFragmentManager(), "once");
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("once"));
    }

    @Test
    public void restorableDialogComesBackWithItsButtonLabel() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        AlertDialogFragment dialog = confirm(true);
        dialog.setPositiveButtonRes(R.string.agree, null);
        dialog.show(controller.get().getSupportFragmentManager(), "kept");
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogFragment restored = (AlertDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("kept");
        assertTrue(restored.isShowing());
        AlertDialog shown = (AlertDialog) restored.getDialog();
        assertEquals(controller.get().getString(R.string.agree),
                shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
