package actionbar.layout;

import actionbar.ActionBarInfo;
import miuix.appcompat.app.ActionBar;

/**
 * Builds the action bar config for a host bar, given what is known of that bar (info).
 */
public interface ConfigProvider extends miuix.appcompat.app.ActionBarStrategy {
    ActionBarConfig config(ActionBar hostActionBar, ActionBarInfo info);
}
