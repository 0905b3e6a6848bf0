// Stand-in for the maker's UI kit (miuix.preference): a preference that says whether its row reacts as selectable.
package miuix.preference;

public interface SelectablePreference {
    void setItemSelectable(boolean selectable);

    boolean isItemSelectable();
}
