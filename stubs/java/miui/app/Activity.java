// Stand-in for the maker's UI kit (miui.app).
package miui.app;

public class Activity extends android.app.Activity {
}
