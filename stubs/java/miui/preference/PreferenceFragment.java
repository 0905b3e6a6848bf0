// Stand-in for the maker's UI kit (miui.preference): hands on to the platform PreferenceFragment.
package miui.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
    private int themeRes;

    /** The host activity's action bar; null when there is none. */
    public ActionBar getActionBar() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getActionBar();
    }

    /** The theme this fragment's views are inflated with; 0 keeps the activity's. */
    public void setThemeRes(int themeRes) {
        this.themeRes = themeRes;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return themeRes == 0 ? inflater : inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), themeRes));
    }
}
