package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Separates the rows of a vertical list: each row but the last gets a gap below it (the spacing),
 * with a thin line drawn in the middle of the gap across the row's width.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING_DP = 8;

    private final int spacing;
    private final Paint paint = new Paint();

    public DividerDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        spacing = Math.round(SPACING_DP * density);
        paint.setColor(Color.argb(0x1f, 0, 0, 0));
        paint.setStrokeWidth(Math.max(1f, density / 2));
    }

    /** The gap left between two rows, in pixels. */
    public int getSpacing() {
        return spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, spacing);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            float y = child.getBottom() + child.getTranslationY() + spacing / 2f;
            canvas.drawLine(child.getLeft(), y, child.getRight(), y, paint);
        }
    }
}
