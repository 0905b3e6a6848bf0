/*
 * Picks a layout typed value and narrows Android measure specs for a collapsed bar. Each resolve
 * method returns a spec whose mode is not AT_MOST unchanged. A positive collapsedPaddingBottom
 * turns it into an EXACTLY spec of that size; otherwise the size is capped by the given collapsed
 * limits.
 */
package actionbar.layout;

import android.util.TypedValue;
import android.view.View;

import miuix.appcompat.app.WindowLayoutInfo;

public class DefaultDimensionProvider implements DimensionProvider {
    @Override // actionbar.layout.DimensionProvider
    public TypedValue resolveTypedValue(boolean hasSpecialIcon, boolean hasCustomView, int configScreenWidthDp, WindowLayoutInfo.TypedValues typed) {
        if (typed == null) {
            return null;
        }
        // A special icon wins, then a custom view; otherwise screen width decides, so 600dp gives
        // the wide value and 360dp the narrow one.
        return hasSpecialIcon ? typed.getSpecialIconValue() : hasCustomView ? typed.getWideValue() : configScreenWidthDp >= 500 ? typed.getWideValue() : typed.getNarrowValue();
    }

    @Override // actionbar.layout.DimensionProvider
    public int resolveMeasureSpec(int measureSpec, int collapsedPaddingBottom, int collapsedWidth, int minCollapsedWidth, boolean hasSpecialIcon) {
        if (View.MeasureSpec.getMode(measureSpec) != View.MeasureSpec.AT_MOST) {
            return measureSpec;
        }
        if (collapsedPaddingBottom > 0) {
            return View.MeasureSpec.makeMeasureSpec(collapsedPaddingBottom, View.MeasureSpec.EXACTLY);
        }
        int targetWidth = hasSpecialIcon ? minCollapsedWidth : collapsedWidth;
        // Example: collapsedWidth 300, minCollapsedWidth 200 and AT_MOST 250 give a cap of 200 and
        // an AT_MOST 200 spec; a special icon uses 200 directly.
        int maxWidth = Math.min(targetWidth, minCollapsedWidth);
        // A zero or negative cap means no limit, so the incoming spec is returned as it is.
        if (maxWidth <= 0) {
            return measureSpec;
        }
        int width = Math.min(maxWidth, View.MeasureSpec.getSize(measureSpec));
        return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
    }

    @Override // actionbar.layout.DimensionProvider
    public int resolveHeightMeasureSpec(int heightMeasureSpec, int collapsedPaddingBottom, int collapsedHeight) {
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.AT_MOST) {
            return heightMeasureSpec;
        }
        if (collapsedPaddingBottom > 0) {
            return View.MeasureSpec.makeMeasureSpec(collapsedPaddingBottom, View.MeasureSpec.EXACTLY);
        }
        int maxHeight = collapsedHeight;
        if (maxHeight <= 0) {
            return heightMeasureSpec;
        }
        int height = Math.min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec));
        return View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
    }
}
