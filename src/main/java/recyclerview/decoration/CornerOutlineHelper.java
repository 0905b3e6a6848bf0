/*
 * Clips RecyclerView item views to rounded outlines, rounding the top corners, the bottom corners
 * or all four according to a corner type. applyCornerOutlineToHolder applies this to a holder's
 * itemView either at once or after a posted delay. applyCornerOutline installs a
 * CornerOutlineProvider with clipping for types 1, 2 and 4 and clears both for any other type. The
 * provider rebuilds the rounded path each time the outline is requested.
 */
package recyclerview.decoration;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;

import miuix.animation.Folme;

public class CornerOutlineHelper {
    private static void applyCornerOutline(final View view, final int cornerType, final float radius) {
        // A view in the middle of a drag keeps its current outline; nothing changes, even when a
        // delayed call lands during the drag.
        if (Folme.isInDraggingState(view)) {
            return;
        }
        if (cornerType == 2 || cornerType == 4 || cornerType == 1) {
            view.setOutlineProvider(createOutlineProvider(cornerType, radius));
            view.setClipToOutline(true);
        }
        else {
            view.setOutlineProvider(null);
            view.setClipToOutline(false);
        }
    }
    
    private static void applyCornerOutlineNow(final View view, final int cornerType, final float radius) {
        applyCornerOutline(view, cornerType, radius);
    }
    
    public static void applyCornerOutlineToHolder(final RecyclerView.ViewHolder holder, final int cornerType, final float radius, final boolean delayed, long delayMillis) {
        final View itemView = holder.itemView;
        if (delayed) {
            // Delays of zero or less fall back to 100 ms.
            if (delayMillis <= 0L) {
                delayMillis = 100L;
            }
            // Posted on the item view itself, so the drag check runs when the runnable executes,
            // not when it is scheduled.
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyCornerOutlineNow(itemView, cornerType, radius);
                }
            }, delayMillis);
        }
        else {
            applyCornerOutline(itemView, cornerType, radius);
        }
    }
    
    public static CornerOutlineProvider createOutlineProvider(final int cornerType, final float radius) {
        return new CornerOutlineProvider(cornerType, radius);
    }
    
    public static class CornerOutlineProvider extends ViewOutlineProvider
    {
        int cornerType;
        float cornerRadius;
        
        public CornerOutlineProvider(final int cornerType, final float cornerRadius) {
            this.cornerType = cornerType;
            this.cornerRadius = cornerRadius;
        }
        
        @Override
        public void getOutline(final View view, final Outline outline) {
            final Path path = new Path();
            // The outline covers the view's current full size, so it follows later layout changes.
            final RectF rectF = new RectF(0.0f, 0.0f, view.getWidth(), view.getHeight());
            float[] array = null;
            if (this.cornerType == 2) {
                final float cornerRadius = this.cornerRadius;
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left.
                // Type 2 rounds only the top two corners, type 4 below rounds only the bottom two,
                // and type 1 rounds all four.
                array = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0.0f, 0.0f, 0.0f, 0.0f };
            }
            else if (this.cornerType == 4) {
                final float cornerRadius2 = this.cornerRadius;
                array = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, cornerRadius2, cornerRadius2, cornerRadius2, cornerRadius2 };
            }
            else if (this.cornerType == 1) {
                final float cornerRadius3 = this.cornerRadius;
                array = new float[] { cornerRadius3, cornerRadius3, cornerRadius3, cornerRadius3, cornerRadius3, cornerRadius3, cornerRadius3, cornerRadius3 };
            }
            // Any other type leaves the outline empty.
            if (array != null) {
                path.addRoundRect(rectF, array, Path.Direction.CW);
                // Alpha 0 means the outline casts no shadow while it still defines the clip.
                outline.setAlpha(0.0f);
                outline.setConvexPath(path);
            }
        }
    }
}
