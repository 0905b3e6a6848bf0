// Stand-in for the maker's UI kit (miuix.androidbasewidget): the movement method that sends taps to clickable spans, as the platform's.
package miuix.androidbasewidget.widget;

import android.text.method.MovementMethod;

public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
    private static LinkMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementMethod();
        }
        return instance;
    }
}
