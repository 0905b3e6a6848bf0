/*
 * Plain mutable holder of action bar layout settings with default values.
 */
package actionbar.layout;

public class ActionBarConfig {
    public boolean expanded = false;
    public int alignment = 1;
    public boolean animated = true;
    public boolean fullScreen = false;
    public int maxItems = 6;
}
