/*
 * Draws fading, expanding circles around a center point while a wave runs, and starts a
 * VibrationHelper at the same time. Each circle is the pair of entries at the same index in alphas
 * and radii. onDraw paints each circle, grows it by radiusStep, lowers its alpha by 1, and asks
 * for another frame after 10 ms for as long as running stays true. A second circle appears once
 * the first has grown spawnDistance. When a circle fades out or reaches maxRadius, waveHandler
 * resets the lists to one fresh circle 300 ms later. stopWave resets the same state and cancels
 * the helper.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import com.miui.dalmedor.util.DisplayUtils;

public class WaveCircle extends View {

    private int color;
    private Paint paint;

    /**
     * Parallel lists where index i of both describes one circle, so entries are always added and
     * cleared in pairs.
     */
    private List<Integer> alphas = new ArrayList<>();
    private List<Integer> radii = new ArrayList<>();

    private int radiusStep;
    private int initialRadius;
    private int maxRadius;
    private int spawnDistance;
    private int centerX;
    private int centerY;

    private boolean running = false;
    private VibrationHelper animator;

    public WaveCircle(Context context) {
        this(context, null);
    }

    public WaveCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WaveCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Each frame grows a circle by 2 dp, starting from 72 dp.
        radiusStep = DisplayUtils.dpToPx(context, 2.0F);
        initCenterY();
        initialRadius = DisplayUtils.dpToPx(context, 72.0F);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WaveCircle, defStyleAttr, defStyleRes);
        // Defaults to 255 dp when max_radius is not set.
        maxRadius = (int) a.getDimension(R.styleable.WaveCircle_max_radius, DisplayUtils.dpToPx(context, 255.0F));
        color = a.getColor(R.styleable.WaveCircle_color, getResources().getColor(R.color.wave_circle_color));
        initPaint();

        a.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(color);
        alphas.add(60);
        radii.add(initialRadius);
        // Twenty growth steps, for example 20 × 4 px = 80 px, so the second circle starts when the
        // first reaches initialRadius + 80 px.
        spawnDistance = radiusStep * 20;
    }
    private void startAnimator() {
        // The helper is created on first use and reused after that.
        if (animator == null) {
            animator = new VibrationHelper(this.getContext());
        }
        animator.vibrate(0);
    }

    /**
     * Only the vertical center comes from resources here; setCenterY can override it, and centerX
     * is set in onMeasure.
     */
    public void initCenterY() {
        centerY = this.getResources().getDimensionPixelSize(R.dimen.switch_card_wave_circle_center_y);
    }

    /**
     * force refresh if currently visible.
     */
    public void refreshIfVisible(Context context) {
        if (this.getVisibility() == VISIBLE) {
            invalidate();
        }
    }

    public void startWave() {
        Logger.log("start wave");
        running = true;
        invalidate();
        startAnimator();
    }

    /**
     * Once running is false, onDraw stops scheduling new frames. Resetting to one starting circle
     * means the next startWave begins fresh.
     */
    public void stopWave() {
        Logger.log("stop wave");
        running = false;
        if (animator != null) {
            animator.cancel();
        }
        alphas.clear();
        radii.clear();
        alphas.add(60);
        radii.add(initialRadius);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            for (int i = 0; i < radii.size(); i++) {
                int alpha = alphas.get(i);
                int radius = radii.get(i);
                paint.setAlpha(alpha);
                canvas.drawCircle(centerX, centerY, radius, paint);
                // Starting at alpha 60, a circle lasts at most 60 frames. With 2 dp steps it grows
                // from 72 dp to 192 dp in that time, so with the 255 dp default it fades out
                // before reaching maxRadius.
                if (alpha > 0 && radius < maxRadius) {
                    alphas.set(i, alpha - 1);
                    radii.set(i, radius + radiusStep);
                } else {
                    // Every frame that finds a finished circle queues another reset for 300 ms
                    // later, and each reset puts back a single initial circle.
                    waveHandler.sendEmptyMessageDelayed(10, 300);
                }
            }
            // Radii grow from initialRadius in exact radiusStep increments, so this equality holds
            // on exactly one frame, after 20 steps. It adds a second circle only while there is
            // one, so there are never more than two.
            if (radii.size() < 2 && spawnDistance + initialRadius == radii.get(radii.size() - 1)) {
                alphas.add(60);
                radii.add(initialRadius);
            }
            this.postInvalidateDelayed(10);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The horizontal center is half the width given by the measure spec, whatever its mode.
        centerX = MeasureSpec.getSize(widthMeasureSpec) / 2;
    }

    public void setCenterY(float centerY) {
        this.centerY = (int) centerY;
    }

    // Restarts the waves from a single initial circle.
    private Handler waveHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Code 10 matches the message onDraw sends when a circle has finished.
            if (msg.what == 10) {
                alphas.clear();
                radii.clear();
                alphas.add(60);
                radii.add(initialRadius);
            }
        }
    };
}
