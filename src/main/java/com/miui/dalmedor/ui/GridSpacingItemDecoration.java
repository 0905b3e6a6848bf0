/*
 * Sets item offsets for a GridLayoutManager so that neighbouring columns and rows are split by
 * fixed gaps, every cell is the same size, and the outer edges get no padding. Each item's column
 * and row come from its adapter position. The parent's measured width and height are shared evenly
 * among columns and rows, and the inset inside each share is chosen so the gaps add up exactly.
 */
package com.miui.dalmedor.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public GridSpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        RecyclerView.Adapter adapter = parent.getAdapter();
        // With another layout manager or no adapter, outRect is left as given.
        if (lm == null || adapter == null || !(lm instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager gridLayout = (GridLayoutManager) lm;
        int parentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        int column = gridLayout.getSpanCount();
        int itemColumn = parent.getChildAdapterPosition(view) % column;
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int rowNumber = (adapter.getItemCount() + column - 1) / column;
        int itemRow = parent.getChildAdapterPosition(view) / column;
        int hs = horizontalSpacing, vs = verticalSpacing;

        // total spacing between the columns and between the rows
        int extraWidth = hs * (column - 1);
        int extraHeight = vs * (rowNumber - 1);

        int mainWidth = parentWidth / column;
        int mainHeight = parentHeight / rowNumber;

        // Example: width 300, 3 columns and hs 30 give extraWidth 60, mainWidth 100 and itemWidth
        // 80.
        int itemWidth = (parentWidth - extraWidth) / column;
        int itemHeight = (parentHeight - extraHeight) / rowNumber;

        // Continuing the example, each column shifts 10 more than the last. Column 0 gets left 0
        // and right 20, column 1 left 10 and right 10, column 2 left 20 and right 0. Items then
        // span 0–80, 110–190 and 220–300, leaving two gaps of exactly 30.
        int left = (itemWidth + hs - mainWidth) * itemColumn;
        if (itemColumn == 0) { // the left column
            outRect.left = 0;
            outRect.right = mainWidth - itemWidth;
        } else if (itemColumn == column - 1) { // the right column
            outRect.left = left;
            outRect.right = 0;
        } else {
            outRect.left = left;
            outRect.right = mainWidth - left - itemWidth;
        }

        // Rows use the same scheme on height, so all rows fit in the parent's measured height.
        // With a single row, row 0 takes the first branch and gets a bottom of 0, because
        // extraHeight is then 0.
        int top = (itemHeight + vs - mainHeight) * itemRow;
        if (itemRow == 0) { // the first row
            outRect.top = 0;
            outRect.bottom = mainHeight - itemHeight;
        } else if (itemRow == rowNumber - 1) { // the last row
            outRect.top = top;
            outRect.bottom = 0;
        } else {
            outRect.top = top;
            outRect.bottom = mainHeight - top - itemHeight;
        }

    }
}
