// Stand-in for the maker's UI kit (miuix.animation): hover feedback of a view (none in the stand-in).
package miuix.animation;

import android.view.View;

public interface IHoverStyle {
    IHoverStyle setEffect(HoverEffect effect);

    void handleHoverOf(View view);

    enum HoverEffect {
        FLOATED
    }
}
