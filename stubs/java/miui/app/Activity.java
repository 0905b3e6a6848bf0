// Stand-in for the maker's UI kit (miui.app): hands on to the platform Activity; its action bar is the kit's.
package miui.app;

public class Activity extends android.app.Activity {
    private ActionBar actionBar;

    @Override
    public android.app.ActionBar getActionBar() {
        android.app.ActionBar platform = super.getActionBar();
        if (platform == null) {
            return null;
        }
        if (actionBar == null || actionBar.platform != platform) {
            actionBar = new ActionBar(platform);
        }
        return actionBar;
    }
}
