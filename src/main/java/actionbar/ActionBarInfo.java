package actionbar;

/**
 * What a ConfigProvider is told about the host action bar when it is asked for a config. The
 * providers in the app decide from their own state alone and read nothing from it.
 */
public class ActionBarInfo {
}
