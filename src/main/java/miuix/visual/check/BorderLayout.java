/*
 * Shows a checked-state background behind a group of views and animates it in response to a
 * VisualCheckBox. The constructor reads the stroke, shape and radius attributes. If no
 * checkedBackGround drawable is given, it builds a SmoothContainerDrawable2 and pushes those
 * values into it through the setters. The background is attached on the first setBackgroundShown
 * call, and later calls fade it through DrawableTarget. Folme supplies hover and touch feedback.
 */
package miuix.visual.check;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import miuix.animation.Folme;
import miuix.animation.IFolme;
import miuix.animation.IHoverStyle;
import miuix.animation.utils.EaseManager;
import miuix.smooth.SmoothContainerDrawable2;
import miuix.visualcheck.R;

/**
 * BorderLayout is used to wrap a set of view to be marked as selected.
 *
 * <p>It responds to the events sent from {@code VisualCheckBox} and shows up its
 * background if necessary.</p>
 *
 * <p>There are default paddings in this layout when none are set.</p>
 */
public class BorderLayout extends LinearLayout implements BorderTarget {
    /**
     * Folme handle bound to this view; it drives the floating hover effect and receives touch
     * events in onCheckTouch.
     */
    private IFolme folme;
    @Keep
    private DrawableTarget mDrawableTarget;
    /**
     * Drawable shown when checked: either the checkedBackGround attribute or a
     * SmoothContainerDrawable2 built in the constructor.
     */
    private Drawable background;
    private float strokeWidth;
    private int strokeColor;
    private int strokeShape;
    private float cornerRadius;

    public BorderLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        folme = Folme.useAt(this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderLayout);
        background = ta.getDrawable(R.styleable.BorderLayout_checkedBackGround);
        int defaultStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.borderlayout_bg_stroke_width);
        int defaultStrokeColor = context.getResources().getColor(R.color.visual_check_borderlayout_bg_stroke_color);
        strokeWidth = ta.getFloat(R.styleable.BorderLayout_android_strokeWidth, defaultStrokeWidth);
        strokeColor = ta.getColor(R.styleable.BorderLayout_android_strokeColor, defaultStrokeColor);
        strokeShape = ta.getInt(R.styleable.BorderLayout_android_shape, 0);
        cornerRadius = ta.getDimension(R.styleable.BorderLayout_android_radius, Float.MAX_VALUE);
        ta.recycle();

        // Stroke and radius are pushed into the drawable only when the layout builds its own. A
        // checkedBackGround drawable keeps its look, and the fields just record the attribute
        // values until a setter is called.
        if (background == null) {
            background = new SmoothContainerDrawable2();
            // The float width is truncated here, so 2.7 becomes 2 and the field is overwritten
            // with 2.0.
            setStrokeWidth((int) strokeWidth);
            setStrokeColor(strokeColor);
            setCornerRadius(cornerRadius);
            // This runs after setCornerRadius, so shape 3 replaces any radius attribute with
            // Integer.MAX_VALUE.
            setStrokeShape(strokeShape);
        }
        // Created only once background is final, so the wrapper fades the same drawable that
        // setBackgroundShown installs.
        mDrawableTarget = new DrawableTarget(background);

        folme.hover().setEffect(IHoverStyle.HoverEffect.FLOATED).handleHoverOf(this);
        // Default padding applies only when all four paddings are zero. It is the stroke width
        // plus the default stroke width: for example, an attribute of 3 with a default of 2 gives
        // 5 on every side.
        if (getPaddingStart() == 0 && getPaddingTop() == 0 && getPaddingEnd() == 0 && getPaddingBottom() == 0) {
            int padding = (int) strokeWidth + defaultStrokeWidth;
            setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void setBackgroundShown(boolean show) {
        // The first call installs the drawable with its alpha set at once and no animation; each
        // later call fades alpha to 0 or 1.
        if (getBackground() == null) {
            setBackground(background);
            background.setAlpha(show ? 255 : 0);
        } else if (!show) {
            Folme.useValue(mDrawableTarget).setFlags(1L)
                    .to("alpha", 0f, EaseManager.getStyle(-2, new float[]{1, 0.25f}));
        } else {
            Folme.useValue(mDrawableTarget).setFlags(1L)
                    .to("alpha", 1f, EaseManager.getStyle(-2, new float[]{1, 0.25f}));
        }
    }

    @Override
    public void onCheckTouch(VisualCheckBox checkView, MotionEvent event) {
        if (folme != null) {
            folme.touch().onMotionEvent(event);
        }
        // On finger up, a background that is not fully opaque is faded in to full alpha.
        if (event.getAction() == MotionEvent.ACTION_UP && background.getAlpha() != 255 && mDrawableTarget != null) {
            Folme.useValue(mDrawableTarget).setFlags(1L)
                    .to("alpha", 1f, EaseManager.getStyle(-2, new float[]{1, 0.25f}));
        }
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeShape() {
        return strokeShape;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        if (background != null) {
            // Only these two drawable types are updated; any other drawable keeps its radius while
            // the field still changes.
            if (background instanceof SmoothContainerDrawable2) {
                ((SmoothContainerDrawable2) background).setCornerRadius(cornerRadius);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setCornerRadius(cornerRadius);
            }
        }
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        if (background != null) {
            // GradientDrawable sets stroke width and colour together, so the stored width,
            // truncated to int, is passed again.
            if (background instanceof SmoothContainerDrawable2) {
                ((SmoothContainerDrawable2) background).setStrokeColor(strokeColor);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setStroke((int) strokeWidth, strokeColor);
            }
        }
    }

    public void setStrokeShape(int strokeShape) {
        // only shapes 0 and 3 are accepted; shape 3 is drawn fully rounded
        if (strokeShape == 0 || strokeShape == 3) {
            this.strokeShape = strokeShape;
            if (strokeShape == 3) {
                // Integer.MAX_VALUE is widened to float and also replaces the stored cornerRadius.
                setCornerRadius(Integer.MAX_VALUE);
            }
        }
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (background != null) {
            if (background instanceof SmoothContainerDrawable2) {
                ((SmoothContainerDrawable2) background).setStrokeWidth(strokeWidth);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setStroke(strokeWidth, strokeColor);
            }
        }
    }

    @Keep
    public static class DrawableTarget {
        private Drawable mImg;
        private float alpha = 1;

        DrawableTarget(Drawable img) {
            mImg = img;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
            // The value is truncated, so 0.5 gives 127 and 1 gives 255.
            mImg.setAlpha((int) (alpha * 255));
        }
    }

}
