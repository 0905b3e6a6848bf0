/*
 * Draws a rounded-rectangle shadow for a view in one of two ways, chosen by useFallback. When it
 * is set, the shadow is attached to the view through ShadowHelper and draw does nothing. When it
 * is clear, draw paints bounds with a Paint carrying a shadow layer and refreshShadow only
 * invalidates. updatePaint derives the colour and the density-scaled offsets and blur from the
 * style and dark mode. clipEnabled marks the shadow as active, and switching it through setClip
 * also saves or restores the clipChildren state of ancestors.
 */
package ui.shadow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import effect.BlurEffect;
import effect.DeviceUtils;
import effect.MathUtils;
import effect.ShadowHelper;

public class ShadowDrawer {

    protected Context context;
    /**
     * Saved getClipChildren values, index 0 for the direct parent; null when nothing is saved.
     */
    @Nullable
    protected boolean[] clipStates;
    protected Paint paint;
    protected ShadowStyle style;
    protected int shadowColor;
    protected int shadowAlpha;
    protected float blurRadius = 0f;
    protected float offsetX = 0f;
    protected float offsetY = 0f;
    protected float scale = 1f;
    protected float density = 0f;
    protected boolean useFallback;
    protected boolean clipEnabled = false;
    protected boolean darkMode;
    protected RectF bounds;

    public ShadowDrawer(Context context, ShadowStyle style, boolean darkMode) {
        this.paint = new Paint();
        this.bounds = new RectF();
        this.context = context;
        this.style = style;
        this.darkMode = darkMode;
        // True only when the device level is at least 2 and ShadowHelper reports support.
        useFallback = DeviceUtils.getDeviceLevel() >= 2 && ShadowHelper.isShadowSupported;
        updatePaint(darkMode, context.getResources().getDisplayMetrics().density, style);
    }

    // Turns clipping off on up to depth ancestors (remembering their state) or restores the remembered state.
    private void updateClipChildren(View view, boolean clip, int depth) {
        // clipEnabled is set before refreshShadow, which reads it to decide whether to set or
        // clear the shadow.
        clipEnabled = clip;
        refreshShadow(view);
        if (clipEnabled) {
            // Example with depth 2: a parent that clips and a grandparent that does not give
            // {true, false}, and both are then set not to clip. If an ancestor is missing, the
            // walk stops and the remaining slots stay false.
            clipStates = new boolean[depth];
            for (int i = 0; i < depth; i++) {
                ViewParent parentView = view.getParent();
                if (parentView == null)
                    return;
                ViewGroup viewGroup = (ViewGroup) parentView;
                clipStates[i] = viewGroup.getClipChildren();
                viewGroup.setClipChildren(false);
                view = (View) parentView;
            }
            return;
        } else if (clipStates != null && clipStates.length >= depth) {
            for (int i = 0; i < depth; i++) {
                ViewParent parentView = view.getParent();
                if (parentView == null)
                    break;
                ((ViewGroup) parentView).setClipChildren(clipStates[i]);
                view = (View) parentView;
            }
        }
        clipStates = null;
    }

    public void draw(Canvas canvas, float radius) {
        if (useFallback) return;
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    public void setClip(View view, boolean clip, int depth) {
        // Returning when the state is unchanged keeps a second setClip(true) from overwriting the
        // saved states with the false values it set.
        if (clipEnabled == clip) return;
        updateClipChildren(view, clip, depth);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void applyShadow(View view) {
        if (!useFallback) return;
        ShadowHelper.setShadow(view, shadowColor, offsetX, offsetY, blurRadius, style.scale, style.enabled);
    }

    public boolean isSupported() {
        return useFallback;
    }

    public void onConfigurationChanged(View view, Configuration configuration, boolean darkMode) {
        this.darkMode = darkMode;
        // densityDpi divided by 160 gives the scale factor, e.g. 480 dpi yields 3.0.
        updatePaint(darkMode, configuration.densityDpi * 1.0f / 160, style);
        refreshShadow(view);
    }

    protected void updateShadowParams(float density, ShadowStyle style) {
        offsetX = MathUtils.scaleByDensity(density, style.offsetX);
        offsetY = MathUtils.scaleByDensity(density, style.offsetY);
        blurRadius = MathUtils.scaleByDensity(density, style.blurRadius);
    }

    public void refreshShadow(View view) {
        if (useFallback) {
            if (clipEnabled) {
                ShadowHelper.setShadow(view, shadowColor, offsetX, offsetY, blurRadius, style.scale, style.enabled);
            } else {
                ShadowHelper.clearShadow(view);
            }
        } else {
            view.invalidate();
        }
    }

    public void setDarkMode(boolean darkMode) {
        if (style != null && style.enabled != darkMode)  {
            style.enabled = darkMode;
        }
    }

    public void setUseFallback(boolean useFallback) {
        this.useFallback = useFallback;
    }

    public void setParams(BlurEffect.BlurParams params) {
        style = new ShadowStyle.ShadowStyleBuilder(params).build();
        updatePaint(darkMode, context.getResources().getDisplayMetrics().density, style);
        // The shadow counts as active only when the scaled blur radius is positive. Ancestor
        // clipping is left as is until updateClip or setClip.
        clipEnabled = blurRadius > 0;
    }

    public void setStyle(ShadowStyle style) {
        this.style = style;
        updatePaint(darkMode, context.getResources().getDisplayMetrics().density, style);
        clipEnabled = blurRadius > 0;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // Bounds start at the origin, so (10, 20, 110, 70) becomes (0, 0, 100, 50), in the view's
        // own drawing coordinates.
        bounds.set(0, 0, right - left, bottom - top);
    }

    protected void updatePaint(boolean darkMode, float density, ShadowStyle style) {
        // Dark mode takes the ambient colour and light mode the spot colour. shadowAlpha is the
        // top byte, e.g. 0x0D000000 gives 13.
        shadowColor = darkMode ? style.ambientColor : style.spotColor;
        shadowAlpha = (shadowColor >> 24) & 0xff;
        paint.setColor(shadowColor);
        if (this.density != density) {
            this.density = density;
        }
        updateShadowParams(density, style);
        paint.setShadowLayer(blurRadius, offsetX, offsetY, shadowColor);
    }

    public void updateClip(View view, int depth) {
        // Re-applies the current clipEnabled to ancestors, e.g. after setStyle changed it.
        updateClipChildren(view, clipEnabled, depth);
    }
}
