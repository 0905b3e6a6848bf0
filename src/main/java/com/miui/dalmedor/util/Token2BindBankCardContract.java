/*
 * Checks that an edit text is not empty and, when it is, shakes the view and shows a message. Both
 * effects go through small interfaces, and the context constructor wires in a toast sink and a
 * horizontal shake animation.
 */
package com.miui.dalmedor.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class Token2BindBankCardContract {
    private final MessageSink messageSink;
    private final Shaker shaker;

    public Token2BindBankCardContract(MessageSink messageSink, Shaker shaker) {
        this.messageSink = messageSink;
        this.shaker = shaker;
    }

    public Token2BindBankCardContract(Context ctx) {
        this(new ToastMessageSink(ctx), new ShakeAnimator());
    }

    /**
     * Either collaborator may be null and is then skipped.
     */
    private void notifyInvalid(View view, String message) {
        if (shaker != null) {
            shaker.shake(view);
        }
        if (messageSink != null) {
            messageSink.show(message);
        }
    }

    //if valid return true;else return false
    public boolean validate(EditText editText, String message) {
        // Any non-empty text passes, including text made only of whitespace.
        boolean isValid = !TextUtils.isEmpty(editText.getText());
        if (!isValid) {
            notifyInvalid(editText, message);
        }
        return isValid;
    }

    public interface MessageSink {
        void show(String message);
    }

    public interface Shaker {
        void shake(View view);
    }

    private static class ToastMessageSink implements MessageSink {

        private final Context context;

        public ToastMessageSink(Context context) {
            this.context = context;
        }

        @Override
        public void show(String message) {
            ViewUtil.showToast(context, message);
        }
    }

    private static class ShakeAnimator implements Shaker {

        @Override
        public void shake(View view) {
            // Offsets scale with the view's width. For a 200 px wide view, it moves to 10, -10, 4
            // and -4 px and then back to 0 over 400 ms.
            float width = view.getWidth();
            ObjectAnimator transX = ObjectAnimator.ofFloat(
                    view,
                    "translationX",
                    0.0f,
                    width * 0.05f, width * -0.05f,
                    width * 0.02f, width * -0.02f,
                    0.0f);
            transX.setDuration(400);
            transX.start();
        }
    }
}
