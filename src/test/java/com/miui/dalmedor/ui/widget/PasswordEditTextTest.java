package com.miui.dalmedor.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miui.dalmedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pay-password boxes of the in-app payment screen: how many digits they take and what they show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordEditTextTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String shown(PasswordEditText view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            sb.append(((TextView) view.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void takesSixDigitsByDefaultAndDropsTheRest() {
        PasswordEditText view = new PasswordEditText(context);
        assertEquals(6, view.getChildCount());
        view.setText("12a3456789");
        assertEquals("123456", shown(view));
        assertEquals(6, view.getTextSize());
    }

    @Test
    public void newTextReplacesTheOld() {
        PasswordEditText view = new PasswordEditText(context);
        view.setText("123456");
        view.setText("98");
        assertEquals("98", shown(view));
        assertEquals(2, view.getTextSize());
        view.appendDigit('x');
        view.appendDigit('7');
        assertEquals("987", shown(view));
    }

    @Test
    public void lengthAndMaskComeFromTheLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.numberLength, "4")
                .addAttribute(R.attr.numberVisibility, "false")
                .build();
        PasswordEditText view = new PasswordEditText(context, attrs);
        assertEquals(4, view.getChildCount());
        view.setText("123456");
        assertEquals("****", shown(view));
        assertEquals(4, view.getTextSize());
    }
}
