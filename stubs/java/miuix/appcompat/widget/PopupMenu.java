// Stand-in for the maker's UI kit (miuix.appcompat): a popup menu that hands on to androidx's PopupMenu.
package miuix.appcompat.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    private final androidx.appcompat.widget.PopupMenu popup;
    private OnMenuItemClickListener listener;
    private boolean showing;

    public PopupMenu(Context context, View anchor) {
        popup = new androidx.appcompat.widget.PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener != null && listener.onMenuItemClick(item);
            }
        });
        popup.setOnDismissListener(new androidx.appcompat.widget.PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(androidx.appcompat.widget.PopupMenu menu) {
                showing = false;
            }
        });
    }

    public void inflate(int menuRes) {
        popup.inflate(menuRes);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        popup.show();
        showing = true;
    }

    public void dismiss() {
        popup.dismiss();
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
