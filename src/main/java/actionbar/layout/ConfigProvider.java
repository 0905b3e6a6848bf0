package actionbar.layout;

import actionbar.ActionBarInfo;
import miuix.appcompat.app.ActionBar;

/**
 * Builds the action bar config for a host bar, reporting through the callback.
 */
public interface ConfigProvider extends miuix.appcompat.app.ActionBarStrategy {
    ActionBarConfig config(ActionBar hostAactionBar, ActionBarInfo callback);
}
