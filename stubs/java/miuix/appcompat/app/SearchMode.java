// Stand-in for the maker's UI kit (miuix.appcompat): the search action mode, its field shown in the support action bar.
package miuix.appcompat.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;

import miuix.view.SearchActionMode;

class SearchMode extends android.view.ActionMode implements SearchActionMode {
    private final AppCompatActivity activity;
    private final SearchActionMode.Callback callback;
    private final EditText input;
    private final Menu menu;
    private View anchorView;
    private View savedCustomView;
    private int savedDisplayOptions;
    private boolean finished;

    SearchMode(AppCompatActivity activity, SearchActionMode.Callback callback) {
        this.activity = activity;
        this.callback = callback;
        this.input = new EditText(activity);
        this.input.setSingleLine(true);
        this.menu = new MenuBuilder(activity);
    }

    boolean start() {
        if (!callback.onCreateActionMode(this, menu)) {
            return false;
        }
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            savedCustomView = bar.getCustomView();
            savedDisplayOptions = bar.getDisplayOptions();
            bar.setCustomView(input);
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
        input.requestFocus();
        return true;
    }

    @Override public void setAnchorView(View view) { anchorView = view; }
    @Override public void setResultView(View view) { }
    @Override public EditText getSearchInput() { return input; }

    @Override public void setTitle(CharSequence title) { }
    @Override public void setTitle(int resId) { }
    @Override public void setSubtitle(CharSequence subtitle) { }
    @Override public void setSubtitle(int resId) { }
    @Override public void setCustomView(View view) { }
    @Override public void invalidate() { callback.onPrepareActionMode(this, menu); }
    @Override public Menu getMenu() { return menu; }
    @Override public CharSequence getTitle() { return null; }
    @Override public CharSequence getSubtitle() { return null; }
    @Override public View getCustomView() { return input; }
    @Override public MenuInflater getMenuInflater() { return activity.getMenuInflater(); }

    @Override
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        callback.onDestroyActionMode(this);
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setCustomView(savedCustomView);
            bar.setDisplayOptions(savedDisplayOptions);
        }
        if (anchorView != null) {
            anchorView.setVisibility(View.VISIBLE);
        }
    }
}
