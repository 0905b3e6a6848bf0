/*
 * Places children left to right in rows, starting a new row lineSpacing below the tallest bottom
 * so far when the next child would pass the right padding. onMeasure walks the non-GONE children
 * with that wrapping rule to find the needed width and height, then fits them to the parent's
 * spec. onLayout repeats the placement for VISIBLE children, collected into visibleChildren, and
 * then shifts each finished row sideways according to lineGravity. Spacing and gravity come from
 * XML at construction.
 */
package miuix.visual.check;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import miuix.visualcheck.R;

/**
 * FlowLayout arranges views in lines, starting a new line below when a child
 * does not fit into the current one. The lines can be aligned according to the
 * line gravity.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class FlowLayout extends ViewGroup {

    private int lineSpacing;
    private int itemSpacing;
    /**
     * When true, the wrap tests in onMeasure and onLayout are skipped and all children stay on one
     * row.
     */
    private boolean noWrap = false;
    /**
     * A value of 1 leaves rows where they are placed, 2 shifts each row to the end, and 4 (the
     * default) centres it. Any other value makes alignLine throw during layout.
     */
    private int lineGravity;
    /**
     * Rebuilt by getVisibleChildrenCount at each layout and read through getVisibleChild, so it is
     * valid only after that call.
     */
    private final ArrayList<View> visibleChildren = new ArrayList<>();

    public FlowLayout(@NonNull Context context) {
        this(context, null);
    }

    public FlowLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    protected int getItemSpacing() {
        return itemSpacing;
    }

    protected int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * For content 320 wide: EXACTLY 500 gives 500, AT_MOST 500 gives 320, AT_MOST 200 gives 200,
     * and UNSPECIFIED gives 320.
     */
    private static int chooseSize(int spec, int mode, int size) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                // Parent has imposed an exact size on us
                size = spec;
                break;

            case MeasureSpec.AT_MOST:
                // Parent has imposed a maximum size on us
                size = Math.min(size, spec);
                break;

            // MODE_UNSPECIFIED
            default:
                // Parent asked to see how big we want to be
                break;
        }
        return size;
    }

    private View getVisibleChild(int index) {
        return visibleChildren.get(index);
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlowLayout, 0, 0);
        lineSpacing = ta.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
        itemSpacing = ta.getDimensionPixelSize(R.styleable.FlowLayout_itemSpacing, 0);
        lineGravity = ta.getInt(R.styleable.FlowLayout_lineGravity, 4);
        ta.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }

        // In RTL the paddings swap roles, and positions are computed as if left to right, then
        // mirrored when each child is laid out.
        boolean isRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int start = isRtl ? getPaddingRight() : getPaddingLeft();
        int end = isRtl ? getPaddingLeft() : getPaddingRight();
        int y = getPaddingTop();
        int width = getMeasuredWidth();
        int absoluteRight = width - end;
        int nextX = start;
        // remain and lineWidth describe the row being filled. They are updated only after the
        // previous-row alignment below, so that alignment still sees the finished row's values.
        int remain = absoluteRight;
        int visibleCount = getVisibleChildrenCount();
        // Despite its name, this holds the largest child bottom placed so far, starting at the top
        // padding; a wrapped row begins lineSpacing below it.
        int lastLineHeight = y;
        int lineWidth = 0;
        int lineStart = 0;
        int previousLineStart = 0;
        for (int i = 0; i < visibleCount; i++) {
            View child = getVisibleChild(i);
            int leftMargin = 0;
            int rightMargin = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                leftMargin = MarginLayoutParamsCompat.getMarginStart(params);
                rightMargin = MarginLayoutParamsCompat.getMarginEnd(params);
            }
            if (!noWrap && nextX + leftMargin + child.getMeasuredWidth() > absoluteRight) {
                nextX = start;
                y = lineSpacing + lastLineHeight;
                lineStart = i;
            }
            int left1 = nextX + leftMargin;
            int right1 = left1 + child.getMeasuredWidth();
            int bottom1 = y + child.getMeasuredHeight();
            if (isRtl) {
                // Mirrored placement: with width 300, a child computed at 10..110 is laid out at
                // 190..290.
                child.layout(width - right1, y, width - (nextX + leftMargin), bottom1);
            } else {
                child.layout(left1, y, right1, bottom1);
            }

            // A new line was started: align the previous one
            if (lineGravity != 1 && lineStart == i && lineStart != 0) {
                // previousLineStart still holds the first index of the finished row, since it is
                // only advanced at the end of each iteration.
                for (int j = previousLineStart; j < lineStart; j++) {
                    alignLine(isRtl, end, width, remain, lineWidth, getVisibleChild(j));
                }
            }

            // Record the width of the current line

            lineWidth = nextX + leftMargin + rightMargin + child.getMeasuredWidth() + itemSpacing;
            remain = absoluteRight - lineWidth;
            // The last child gets no later wrap to trigger alignment, so its own row is aligned
            // here.
            if (lineGravity != 1 && i == visibleCount - 1) {
                for (int j = lineStart; j <= i; j++) {
                    alignLine(isRtl, end, width, remain, lineWidth, getVisibleChild(j));
                }
            }

            if (lastLineHeight < bottom1) {
                lastLineHeight = bottom1;
            }
            nextX = lineWidth;
            previousLineStart = lineStart;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With UNSPECIFIED width there is no limit, so children only wrap when noWrap is false and
        // the row would pass Integer.MAX_VALUE minus the right padding.
        final int maxSize = widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE;

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        int currentX = paddingLeft;
        int currentY = paddingTop;
        int maxBottom = paddingTop;
        int maxWidth = 0;

        final int right = maxSize - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // Children are measured against the group's own specs; measureChild subtracts the
            // group's padding.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int leftMargin = 0;
            int rightMargin = 0;
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams marginLp = (MarginLayoutParams) lp;
                leftMargin = marginLp.leftMargin;
                rightMargin = marginLp.rightMargin;
            }
            // This uses the same wrap rule as onLayout so the measured height matches the rows
            // actually laid out.
            if (currentX + leftMargin + child.getMeasuredWidth() > right && !noWrap) {
                currentX = getPaddingLeft();
                currentY = lineSpacing + maxBottom;
            }

            int left1 = currentX + leftMargin;
            int right1 = left1 + child.getMeasuredWidth();
            int bottom = currentY + child.getMeasuredHeight();

            if (right1 > maxWidth) {
                maxWidth = right1;
            }

            currentX += child.getMeasuredWidth() + leftMargin + rightMargin + itemSpacing;
            // Only the last child's right margin counts toward the width; trailing itemSpacing is
            // never added.
            if (i == getChildCount() - 1) {
                maxWidth += rightMargin;
            }

            if (maxBottom < bottom) {
                maxBottom = bottom;
            }
        }
        maxWidth += getPaddingRight();
        maxBottom += getPaddingBottom();
        setMeasuredDimension(chooseSize(widthSize, widthMode, maxWidth), chooseSize(heightSize, heightMode, maxBottom));
    }

    /**
     * With width 300, no end padding, lineWidth 220 and spacing 10: centring gives (300 - 210) / 2
     * = 45, moving the row 0..210 to 45..255. End gravity gives remain 80 + 10 = 90, moving it to
     * 90..300.
     */
    private void alignLine(boolean isRtl, int endPadding, int width, int remain, int lineWidth, View child) {
        int outerLeft;
        if (lineGravity == 4) {
            outerLeft = ((width - endPadding) - (lineWidth - itemSpacing)) / 2;
        } else if (lineGravity == 2) {
            outerLeft = remain + itemSpacing;
        } else {
            throw new IllegalStateException("Unexpected line gravity: " + lineGravity);
        }
        if (isRtl) {
            // Children were mirrored when laid out, so the shift is mirrored as well.
            outerLeft = -outerLeft;
        }
        child.offsetLeftAndRight(outerLeft);
    }

    /**
     * Only VISIBLE children are laid out here, while onMeasure skips only GONE ones.
     */
    private int getVisibleChildrenCount() {
        visibleChildren.clear();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                visibleChildren.add(child);
            }
        }
        return visibleChildren.size();
    }

    /**
     * Set the space between two lines.
     *
     * @param lineSpacing line spacing.
     */
    protected void setLineSpacing(int lineSpacing) {
        // Only the value is stored; it takes effect at the next measure and layout pass.
        this.lineSpacing = lineSpacing;
    }

    /**
     * Set the space between two items.
     *
     * @param itemSpacing item spacing.
     */
    protected void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }
}
