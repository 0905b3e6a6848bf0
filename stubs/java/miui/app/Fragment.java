// Stand-in for the maker's UI kit (miui.app): hands on to the platform Fragment.
package miui.app;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

public class Fragment extends android.app.Fragment {
    private int themeRes;

    /** The host activity's action bar; null when there is none. */
    public android.app.ActionBar getActionBar() {
        android.app.Activity activity = getActivity();
        return activity == null ? null : activity.getActionBar();
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        return onInflateView(inflater, container, savedInstanceState);
    }

    /** The kit's view hook: onCreateView hands on to it. */
    public android.view.View onInflateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        return null;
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
