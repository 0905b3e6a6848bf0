/*
 * A check box preference that also carries a string value, reports changes to a package-level
 * internal listener that may veto them, and animates its icon with haptic feedback when the user
 * checks it. onClick raises hapticPending, callChangeListener asks the internal listener and then
 * the base listeners, and clears the flag when the change is rejected. Binding stores the row
 * view, mirrors the checked state onto checkable title and summary views, and passes the flag to
 * animateCheckIcon before clearing it. When accessibility is on, the row presents itself as one
 * checkable node whose description joins the visible title and summary.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceViewHolder;

import miuix.view.HapticCompat;
import miuix.view.HapticFeedbackConstants;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class MultiChoicePreference extends BaseCheckBoxPreference implements Checkable {

    /**
     * Read from the value attribute in the constructor, and kept apart from the checked state.
     */
    private String value;
    /**
     * Raised in onClick, cleared when a change is rejected, and cleared again after a bind has
     * passed it to the check animation.
     */
    private boolean hapticPending;
    private OnPreferenceChangeInternalListener changeListener;
    /**
     * Row view from the last bind; null until the first bind, so haptics and the accessibility
     * delegate need a bind first.
     */
    private View itemView;

    void setOnPreferenceChangeInternalListener(OnPreferenceChangeInternalListener internalListener) {
        changeListener = internalListener;
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        if (changeListener != null) {
            // Every change the base class reports is forwarded to the internal listener as well.
            changeListener.notifyPreferenceChanged(this);
        }
    }
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    public MultiChoicePreference(Context context) {
        this(context, null);
    }

    public MultiChoicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.multiChoicePreferenceStyle);
    }

    public MultiChoicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiChoicePreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoicePreference, defStyleAttr, defStyleRes);
        // Null when the attribute is absent.
        value = a.getString(R.styleable.ChoicePreference_android_value);
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        itemView = view;
        View titleView = view.findViewById(android.R.id.title);
        // Title and summary views that implement Checkable follow the preference's checked state,
        // for instance for checked styling.
        if (titleView instanceof Checkable) {
            ((Checkable) titleView).setChecked(isChecked());
        }
        View summaryView = view.findViewById(android.R.id.summary);
        if (summaryView instanceof Checkable) {
            ((Checkable) summaryView).setChecked(isChecked());
        }
        View checkboxView = view.findViewById(android.R.id.checkbox);
        // The icon animates only while checked. The flag is cleared after use, so later rebinds of
        // the same state take the non-animated branch.
        if (checkboxView != null && checkboxView instanceof CompoundButton && isChecked()) {
            animateCheckIcon((CompoundButton) checkboxView, hapticPending);
            hapticPending = false;
        }
        if (isAccessibilityEnabled()) {
            if (checkboxView != null) {
                // The checkbox is hidden from services, so the row delegate alone reports the
                // checked state.
                checkboxView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            setAccessibilityLabels(titleView, summaryView);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * The flag is raised before super and checked after it. A rejected change in g clears it, so
     * the rejection skips the feedback. Nothing plays before the first onBindViewHolder stores itemView.
     */
    @Override
    protected void onClick() {
        hapticPending = true;
        super.onClick();
        if (hapticPending) {
            View view = itemView;
            if (view != null) {
                HapticCompat.performHapticFeedbackAsync(view, HapticFeedbackConstants.CHECK_FEEDBACK, HapticFeedbackConstants.FALLBACK_FEEDBACK);
            }
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        boolean changed = true;
        // The internal listener is asked first; if it returns false the base listeners are never
        // called and the change is refused.
        if (changeListener != null && !changeListener.onPreferenceChangeInternal(this, newValue)) {
            changed = false;
        }

        if (changed) {
            changed = super.callChangeListener(newValue);
        }
        // A refused change drops the pending haptic, so onClick plays nothing and the next bind
        // does not animate.
        if (!changed && hapticPending) {
            hapticPending = false;
        }

        return changed;
    }

    @Override
    public void toggle() {
        // Calls setChecked directly, so callChangeListener is not consulted and no haptic flag is
        // raised.
        setChecked(!isChecked());
    }

    private void setAccessibilityLabels(View title, View summary) {
        if (title != null) {
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (summary != null) {
            summary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // The delegate reads the views when a node is built, so the description follows the
        // current text and visibility, for example "Wi-Fi Connected" for a visible title and
        // summary.
        ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClickable(true);
                info.setCheckable(true);
                info.setChecked(isChecked());
                info.setClassName(CheckBox.class.getName());
                StringBuilder sb = new StringBuilder();
                if (title != null && title.getVisibility() == View.VISIBLE && title instanceof TextView) {
                    sb.append(((TextView) title).getText());
                }
                if (summary != null && summary.getVisibility() == View.VISIBLE && summary instanceof TextView) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(((TextView) summary).getText());
                }
                // With no visible text, the default description from the base delegate is left as
                // is.
                if (sb.length() > 0) {
                    info.setContentDescription(sb.toString());
                }
            }
        });
    }

    private void animateCheckIcon(CompoundButton input, boolean animate) {
        Drawable drawable = input.getButtonDrawable();
        // Only a StateListDrawable whose current frame is an AnimatedVectorDrawable is handled;
        // any other button drawable is left alone.
        if (drawable instanceof StateListDrawable) {
            Drawable frameDrawable = drawable.getCurrent();
            if (frameDrawable instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable iconAnimator = (AnimatedVectorDrawable) frameDrawable;
                if (animate) {
                    // A running animation is stopped and reset, so the new start plays from the
                    // beginning.
                    if (iconAnimator.isRunning()) {
                        iconAnimator.stop();
                        iconAnimator.reset();
                    }
                    iconAnimator.start();
                } else if (!iconAnimator.isRunning()) {
                    // Without a click, the animation is started and stopped at once, so none is
                    // left running; this is skipped while one already runs.
                    iconAnimator.start();
                    iconAnimator.stop();
                }
            }
        }
    }
}
