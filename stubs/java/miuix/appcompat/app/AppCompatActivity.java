// Stand-in for the maker's UI kit (miuix.appcompat): hands on to androidx AppCompatActivity.
package miuix.appcompat.app;

import miuix.view.SearchActionMode;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar actionBar;
    private responsive.ResponsiveConfig responsiveConfig;

    /** The kit's night-mode hook, public as the kit has it. */
    @Override
    public void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);
    }

    /** Sets the responsive config; the kit keeps it for the window's side margins. */
    public void setResponsiveConfig(responsive.ResponsiveConfig config) {
        responsiveConfig = config;
    }

    /** The kit's action bar, wrapping the support action bar; null when the window has none. */
    public ActionBar getAppCompatActionBar() {
        androidx.appcompat.app.ActionBar support = getSupportActionBar();
        if (support == null) {
            return null;
        }
        if (actionBar == null || actionBar.support != support) {
            actionBar = new ActionBar(support);
        }
        return actionBar;
    }

    /** The kit's action bar mode (how the bar sits over the content); the support bar has one, so it is only kept. */
    public void setActionBarMode(int mode) {
        actionBarMode = mode;
    }

    private int actionBarMode;

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback) {
        if (callback instanceof SearchActionMode.Callback) {
            SearchMode mode = new SearchMode(this, (SearchActionMode.Callback) callback);
            return mode.start() ? mode : null;
        }
        return super.startActionMode(callback);
    }
}
