// Stand-in for the maker's UI kit (miuix.smooth): a rounded container background with a stroke, drawn by the platform GradientDrawable.
package miuix.smooth;

import android.graphics.drawable.GradientDrawable;

public class SmoothContainerDrawable2 extends GradientDrawable {
    private int strokeWidth;
    private int strokeColor;

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        setStroke(strokeWidth, strokeColor);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        setStroke(strokeWidth, strokeColor);
    }
}
