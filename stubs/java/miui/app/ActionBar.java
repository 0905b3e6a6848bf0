// Stand-in for the maker's UI kit (miui.app): an action bar that hands every call on to the platform action bar.
package miui.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

public class ActionBar extends android.app.ActionBar {
    final android.app.ActionBar platform;

    public ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    @Override public void setCustomView(View view) { platform.setCustomView(view); }
    @Override public void setCustomView(View view, LayoutParams layoutParams) { platform.setCustomView(view, layoutParams); }
    @Override public void setCustomView(int resId) { platform.setCustomView(resId); }
    @Override public void setIcon(int resId) { platform.setIcon(resId); }
    @Override public void setIcon(Drawable icon) { platform.setIcon(icon); }
    @Override public void setLogo(int resId) { platform.setLogo(resId); }
    @Override public void setLogo(Drawable logo) { platform.setLogo(logo); }
    @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) { platform.setListNavigationCallbacks(adapter, callback); }
    @Override public void setSelectedNavigationItem(int position) { platform.setSelectedNavigationItem(position); }
    @Override public int getSelectedNavigationIndex() { return platform.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return platform.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence title) { platform.setTitle(title); }
    @Override public void setTitle(int resId) { platform.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { platform.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { platform.setSubtitle(resId); }
    @Override public void setDisplayOptions(int options) { platform.setDisplayOptions(options); }
    @Override public void setDisplayOptions(int options, int mask) { platform.setDisplayOptions(options, mask); }
    @Override public void setDisplayUseLogoEnabled(boolean useLogo) { platform.setDisplayUseLogoEnabled(useLogo); }
    @Override public void setDisplayShowHomeEnabled(boolean showHome) { platform.setDisplayShowHomeEnabled(showHome); }
    @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { platform.setDisplayHomeAsUpEnabled(showHomeAsUp); }
    @Override public void setDisplayShowTitleEnabled(boolean showTitle) { platform.setDisplayShowTitleEnabled(showTitle); }
    @Override public void setDisplayShowCustomEnabled(boolean showCustom) { platform.setDisplayShowCustomEnabled(showCustom); }
    @Override public void setBackgroundDrawable(Drawable d) { platform.setBackgroundDrawable(d); }
    @Override public View getCustomView() { return platform.getCustomView(); }
    @Override public CharSequence getTitle() { return platform.getTitle(); }
    @Override public CharSequence getSubtitle() { return platform.getSubtitle(); }
    @Override public int getNavigationMode() { return platform.getNavigationMode(); }
    @Override public void setNavigationMode(int mode) { platform.setNavigationMode(mode); }
    @Override public int getDisplayOptions() { return platform.getDisplayOptions(); }
    @Override public Tab newTab() { return platform.newTab(); }
    @Override public void addTab(Tab tab) { platform.addTab(tab); }
    @Override public void addTab(Tab tab, boolean setSelected) { platform.addTab(tab, setSelected); }
    @Override public void addTab(Tab tab, int position) { platform.addTab(tab, position); }
    @Override public void addTab(Tab tab, int position, boolean setSelected) { platform.addTab(tab, position, setSelected); }
    @Override public void removeTab(Tab tab) { platform.removeTab(tab); }
    @Override public void removeTabAt(int position) { platform.removeTabAt(position); }
    @Override public void removeAllTabs() { platform.removeAllTabs(); }
    @Override public void selectTab(Tab tab) { platform.selectTab(tab); }
    @Override public Tab getSelectedTab() { return platform.getSelectedTab(); }
    @Override public Tab getTabAt(int index) { return platform.getTabAt(index); }
    @Override public int getTabCount() { return platform.getTabCount(); }
    @Override public int getHeight() { return platform.getHeight(); }
    @Override public void show() { platform.show(); }
    @Override public void hide() { platform.hide(); }
    @Override public boolean isShowing() { return platform.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) { platform.addOnMenuVisibilityListener(listener); }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) { platform.removeOnMenuVisibilityListener(listener); }
}
