/*
 * Contract for turning window typed values and collapsed sizes into measuring inputs for the
 * action bar: each method returns either an Android measure spec or a TypedValue.
 */
package actionbar.layout;

import android.util.TypedValue;

import miuix.appcompat.app.WindowLayoutInfo;

public interface DimensionProvider {
    int resolveHeightMeasureSpec(int heightMeasureSpec, int collapsedPaddingBottom, int collapsedHeight);

    int resolveMeasureSpec(int widthMeasureSpec, int collapsedPaddingBottom, int collapsedWidth, int minCollapsedWidth, boolean hasSpecialIcon);

    TypedValue resolveTypedValue(boolean hasIcon, boolean hasActionProvider, int screenWidthDp, WindowLayoutInfo.TypedValues typed);
}
