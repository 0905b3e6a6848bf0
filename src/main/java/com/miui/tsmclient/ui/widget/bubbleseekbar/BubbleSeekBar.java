package com.miui.tsmclient.ui.widget.bubbleseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.miui.dalmedor.R;

/**
 * A radius picker: a seek bar between a "less" and a "more" button. The buttons only tell the
 * listener; the listener hears every change of the progress, which stays within MIN..MAX.
 */
public class BubbleSeekBar extends LinearLayout {
    public static final int MIN = 100;
    public static final int MAX = 1000;

    private final SeekBar seekBar;
    private SeekBarListener listener;

    public interface SeekBarListener {
        void onDecrease();

        void onProgressChanged(int progress);

        void onIncrease();
    }

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageView decrease = new ImageView(context);
        decrease.setImageResource(R.drawable.bubble_seek_bar_decrease);
        decrease.setContentDescription(context.getString(R.string.bubble_seek_bar_decrease));
        decrease.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDecrease();
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setMax(MAX - MIN);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(progress + MIN);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        ImageView increase = new ImageView(context);
        increase.setImageResource(R.drawable.bubble_seek_bar_increase);
        increase.setContentDescription(context.getString(R.string.bubble_seek_bar_increase));
        increase.setOnClickListener(v -> {
            if (listener != null) {
                listener.onIncrease();
            }
        });
        addView(decrease, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(increase, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSeekBarListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return seekBar.getProgress() + MIN;
    }

    /**
     * Clamped to MIN..MAX; a change is reported to the listener.
     */
    public void setProgress(int progress) {
        seekBar.setProgress(Math.max(MIN, Math.min(MAX, progress)) - MIN);
    }
}
