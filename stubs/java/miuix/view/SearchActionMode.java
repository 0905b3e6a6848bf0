// Stand-in for the maker's UI kit (miuix.view): an action mode that puts a search field over the action bar.
package miuix.view;

import android.view.View;
import android.widget.EditText;

public interface SearchActionMode {
    /** The view the search field replaces while the mode is on. */
    void setAnchorView(View view);

    /** The view that shows the search results. */
    void setResultView(View view);

    EditText getSearchInput();

    interface Callback extends android.view.ActionMode.Callback {
    }
}
