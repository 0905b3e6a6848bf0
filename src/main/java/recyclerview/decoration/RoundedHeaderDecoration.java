/*
 * Base for item decorations that paint rounded shapes behind groups of RecyclerView items. On each
 * frame onDraw hands drawing to the subclass's onDrawGroup together with the adapter. The helpers
 * give subclasses a shared anti-aliased paint and a reusable path for filling rounded rects, and a
 * way to draw a drawable clipped to a path. They also look up the y edge beside an item, taken
 * from attached neighbouring views.
 */
package recyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RoundedHeaderDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint;
    public final Path path;
    public float[] radii;
    public int radius;
    public int paddingStart;
    public int paddingEnd;
    public boolean shouldClip;
    
    public RoundedHeaderDecoration() {
        // Anti-aliasing smooths the rounded edges.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        this.paddingStart = 0;
        this.paddingEnd = 0;
        this.shouldClip = false;
    }
    
    @Override
    public void onDraw(@NonNull final Canvas canvas, @NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        this.onDrawGroup(canvas, recyclerView, state, recyclerView.getAdapter());
    }
    
    public void drawClippedDrawable(@NonNull final Canvas canvas, final RectF rectF, final Path path, final Drawable drawable) {
        // An offscreen layer bounded by rectF at full opacity contains the clip and the drawing;
        // restoreToCount at the end pops both the layer and the clip.
        final int n = canvas.saveLayerAlpha(rectF, 255);
        canvas.clipPath(path);
        // Float bounds are truncated to int, e.g. a left edge of 10.7 becomes 10.
        drawable.mutate().setBounds(new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
        drawable.mutate().draw(canvas);
        canvas.restoreToCount(n);
    }
    
    public void drawRoundRect(final Canvas canvas, @NonNull final RectF rectF, @NonNull final float[] array, @NonNull final Path.Direction direction) {
        // The shared path must be reset, or each call would add another rect to the earlier ones.
        this.path.reset();
        this.path.addRoundRect(rectF, array, direction);
        canvas.drawPath(this.path, this.paint);
    }
    
    public abstract void onDrawGroup(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state, RecyclerView.Adapter<?> adapter);
    
    // Returns a y edge next to the item at the given position, or -1 when no view holder is found.
    public int findAdjacentItemBottom(@NonNull final RecyclerView recyclerView, int position, int bound, final boolean forward) {
        int top;
        int height;
        if (forward) {
            int next = position + 1;
            RecyclerView.ViewHolder holder;
            // Forward: when neighbours exist before bound, returns the y of the first one that has
            // a holder. When there are none, returns the bottom of the item itself if it is laid
            // out, else -1. E.g. position 3, bound 6, with no holder at 4 but one at 5, gives item
            // 5's y.
            if (next < bound || (holder = recyclerView.findViewHolderForAdapterPosition(position)) == null) {
                for (; next < bound; next++) {
                    final RecyclerView.ViewHolder nextHolder = recyclerView.findViewHolderForAdapterPosition(next);
                    if (nextHolder != null) {
                        return (int)nextHolder.itemView.getY();
                    }
                }
                return -1;
            }
            final View itemView = holder.itemView;
            top = itemView.getTop();
            height = itemView.getHeight();
        }
        else {
            int previous = position - 1;
            // At the start of the list there is no previous item, so the item's own top is used
            // when it is attached.
            if (previous < 0) {
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    return holder.itemView.getTop();
                }
            }
            while (true) {
                // Scans down to bound inclusive and returns the bottom (y plus height) of the
                // nearest attached earlier item, or -1 once past bound.
                if (previous < bound) {
                    return -1;
                }
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(previous);
                if (holder != null) {
                    final View itemView = holder.itemView;
                    top = (int)itemView.getY();
                    height = itemView.getHeight();
                    break;
                }
                previous--;
            }
        }
        return top + height;
    }
    
    public boolean isRtl(final View view) {
        // 1 is ViewCompat's RTL layout direction.
        return ViewCompat.getLayoutDirection(view) == 1;
    }
}
