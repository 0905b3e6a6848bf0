// Stand-in for the maker's UI kit (miuix.appcompat): hands on to the androidx Fragment.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends androidx.fragment.app.Fragment {
    private int themeStyle;

    /** The theme this fragment's views are inflated with; 0 keeps the activity's. */
    public void setThemeStyle(int themeStyle) {
        this.themeStyle = themeStyle;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return themeStyle == 0 ? inflater : inflater.cloneInContext(new android.view.ContextThemeWrapper(inflater.getContext(), themeStyle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doInflateView(inflater, container, savedInstanceState);
    }

    /** The kit's options-menu hook: builds this fragment's menu with the host's inflater. */
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null || !hasOptionsMenu()) {
            return false;
        }
        onCreateOptionsMenu(menu, activity.getMenuInflater());
        return true;
    }

    /** The kit's view hook: onCreateView hands on to it. */
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** The kit's action bar of the host activity; null when the host has none. */
    public ActionBar getActionBar() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getAppCompatActionBar() : null;
    }
}
