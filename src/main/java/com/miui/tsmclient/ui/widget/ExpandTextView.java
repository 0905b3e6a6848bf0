package com.miui.tsmclient.ui.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that shows its first lines folded and all of them once tapped; each tap folds or unfolds
 * it and tells the listener the new state (true = unfolded). Links in the text stay clickable.
 */
public class ExpandTextView extends AppCompatTextView {
    private static final int FOLDED_LINES = 2;

    private boolean expanded;
    private OnExpandTextViewClickListener listener;

    public interface OnExpandTextViewClickListener {
        void onClick(boolean expanded);
    }

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
        setMaxLines(FOLDED_LINES);
        setOnClickListener(v -> toggle());
    }

    public void setOnExpandTextViewClickListener(OnExpandTextViewClickListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void toggle() {
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
        if (listener != null) {
            listener.onClick(expanded);
        }
    }
}
