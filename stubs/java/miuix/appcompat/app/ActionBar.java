// Stand-in for the maker's UI kit (miuix.appcompat): an action bar that hands every call on to the androidx support action bar.
package miuix.appcompat.app;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.FragmentActivity;

public class ActionBar extends androidx.appcompat.app.ActionBar {
    final androidx.appcompat.app.ActionBar support;

    public ActionBar(androidx.appcompat.app.ActionBar support) {
        this.support = support;
    }

    /** Shows the view at the end of the bar, next to the title. */
    public void setEndView(View view) {
        if (view == null) {
            support.setDisplayShowCustomEnabled(false);
            return;
        }
        support.setCustomView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
        support.setDisplayShowCustomEnabled(true);
    }

    /** The stand-in bar never collapses, so scrolling views need no tracking. */
    public void registerCoordinatedScrollView(View view) {
    }

    public void unregisterCoordinatedScrollView(View view) {
    }

    /** The stand-in bar keeps one layout, whatever the strategy. */
    public void setActionBarStrategy(ActionBarStrategy strategy) {
    }

    /** Tabs are added by the caller; the stand-in bar does not follow the pager itself. */
    public void setFragmentViewPagerMode(FragmentActivity activity, boolean enabled) {
    }

    @Override public void setCustomView(View view) { support.setCustomView(view); }
    @Override public void setCustomView(View view, LayoutParams layoutParams) { support.setCustomView(view, layoutParams); }
    @Override public void setCustomView(int resId) { support.setCustomView(resId); }
    @Override public void setIcon(int resId) { support.setIcon(resId); }
    @Override public void setIcon(Drawable icon) { support.setIcon(icon); }
    @Override public void setLogo(int resId) { support.setLogo(resId); }
    @Override public void setLogo(Drawable logo) { support.setLogo(logo); }
    @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) { support.setListNavigationCallbacks(adapter, callback); }
    @Override public void setSelectedNavigationItem(int position) { support.setSelectedNavigationItem(position); }
    @Override public int getSelectedNavigationIndex() { return support.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return support.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence title) { support.setTitle(title); }
    @Override public void setTitle(int resId) { support.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { support.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { support.setSubtitle(resId); }
    @Override public void setDisplayOptions(int options) { support.setDisplayOptions(options); }
    @Override public void setDisplayOptions(int options, int mask) { support.setDisplayOptions(options, mask); }
    @Override public void setDisplayUseLogoEnabled(boolean useLogo) { support.setDisplayUseLogoEnabled(useLogo); }
    @Override public void setDisplayShowHomeEnabled(boolean showHome) { support.setDisplayShowHomeEnabled(showHome); }
    @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { support.setDisplayHomeAsUpEnabled(showHomeAsUp); }
    @Override public void setDisplayShowTitleEnabled(boolean showTitle) { support.setDisplayShowTitleEnabled(showTitle); }
    @Override public void setDisplayShowCustomEnabled(boolean showCustom) { support.setDisplayShowCustomEnabled(showCustom); }
    @Override public void setBackgroundDrawable(Drawable d) { support.setBackgroundDrawable(d); }
    @Override public View getCustomView() { return support.getCustomView(); }
    @Override public CharSequence getTitle() { return support.getTitle(); }
    @Override public CharSequence getSubtitle() { return support.getSubtitle(); }
    @Override public int getNavigationMode() { return support.getNavigationMode(); }
    @Override public void setNavigationMode(int mode) { support.setNavigationMode(mode); }
    @Override public int getDisplayOptions() { return support.getDisplayOptions(); }
    @Override public Tab newTab() { return support.newTab(); }
    @Override public void addTab(Tab tab) { support.addTab(tab); }
    @Override public void addTab(Tab tab, boolean setSelected) { support.addTab(tab, setSelected); }
    @Override public void addTab(Tab tab, int position) { support.addTab(tab, position); }
    @Override public void addTab(Tab tab, int position, boolean setSelected) { support.addTab(tab, position, setSelected); }
    @Override public void removeTab(Tab tab) { support.removeTab(tab); }
    @Override public void removeTabAt(int position) { support.removeTabAt(position); }
    @Override public void removeAllTabs() { support.removeAllTabs(); }
    @Override public void selectTab(Tab tab) { support.selectTab(tab); }
    @Override public Tab getSelectedTab() { return support.getSelectedTab(); }
    @Override public Tab getTabAt(int index) { return support.getTabAt(index); }
    @Override public int getTabCount() { return support.getTabCount(); }
    @Override public int getHeight() { return support.getHeight(); }
    @Override public void show() { support.show(); }
    @Override public void hide() { support.hide(); }
    @Override public boolean isShowing() { return support.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) { support.addOnMenuVisibilityListener(listener); }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) { support.removeOnMenuVisibilityListener(listener); }
}
