package actionbar.layout;

import miuix.appcompat.app.d0_2;

/**
 * Decides whether a given window state should use this layout.
 */
public interface LayoutCondition {
    boolean matches(d0_2.a_2 window);
}
