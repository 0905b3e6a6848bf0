package com.unionpay.tsmservice.mi.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The clear icon of the card-number field: shown only while the field has focus and text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPClearableEditTextTest {
    private UPClearableEditText field;
    private Button other;
    private final Drawable left = new ColorDrawable(0xFF336699);

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        field = new UPClearableEditText(activity);
        other = new Button(activity);
        other.setFocusableInTouchMode(true);
        layout.addView(field);
        layout.addView(other);
        activity.setContentView(layout);
        field.setCompoundDrawables(left, null, null, null);
    }

    @Test
    public void theIconShowsWithFocusAndTextAndLeavesTheOtherDrawables() {
        field.requestFocus();
        assertNull(field.getCompoundDrawables()[2]);
        field.setText("6222");
        assertNotNull(field.getCompoundDrawables()[2]);
        assertSame(left, field.getCompoundDrawables()[0]);

        field.setText("");
        assertNull(field.getCompoundDrawables()[2]);
        assertSame(left, field.getCompoundDrawables()[0]);
    }

    @Test
    public void theIconGoesWhenTheFieldLosesFocus() {
        field.requestFocus();
        field.setText("6222");
        assertNotNull(field.getCompoundDrawables()[2]);
        other.requestFocus();
        assertNull(field.getCompoundDrawables()[2]);

        field.setText("62220");
        assertNull(field.getCompoundDrawables()[2]);
        field.requestFocus();
        assertNotNull(field.getCompoundDrawables()[2]);
    }
}
