package actionbar.layout;

import miuix.appcompat.app.ActionBar;

/**
 * Builds the action bar config for a host bar, reporting through the callback.
 */
public interface ConfigProvider extends miuix.appcompat.app.ActionBarStrategy {
    ActionBarConfig config(ActionBar hostAactionBar, ConfigCallback callback);
}
