// Stand-in for the maker's UI kit (miui.app).
package miui.app;

public class ProgressDialog extends android.app.ProgressDialog {
}
