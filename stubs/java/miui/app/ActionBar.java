// Stand-in for the maker's UI kit (miui.app).
package miui.app;

public abstract class ActionBar extends android.app.ActionBar {
}
