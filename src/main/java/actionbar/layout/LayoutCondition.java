/*
 * Single test of whether a given window state meets a layout condition.
 */
package actionbar.layout;

import miuix.appcompat.app.WindowLayoutInfo;

public interface LayoutCondition {
    boolean matches(WindowLayoutInfo.WindowState window);
}
