// Stand-in for the maker's UI kit (miuix.popupwidget).
package miuix.popupwidget.internal.widget;

public class ArrowPopupView extends android.widget.FrameLayout {
}
