// Stand-in for the maker's UI kit (miuix.androidbasewidget).
package miuix.androidbasewidget.widget;

public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
}
