package miuix.visual.check;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import miuix.visualcheck.R;

/**
 * VisualCheckGroup wraps a set of VisualCheckBox children so that checking one
 * of them unchecks the previously checked one.
 */
public class VisualCheckGroup extends FlowLayout {

    /**
     * Starts as the XML checkedButton and then follows the child that changed last.
     */
    private int checkedId = View.NO_ID;

    // set while the checked state is changed internally, so the resulting callbacks are ignored
    private boolean ignoreChange = false;

    // listener attached to every child VisualCheckBox
    @Nullable
    private VisualCheckBox.OnCheckedChangeWidgetListener checkedChangeListener;

    // attaches the check listener to added children
    private HierarchyChangeListener hierarchyListener = new HierarchyChangeListener();

    /**
     * Children are added after construction, so both listeners exist by the time onChildViewAdded
     * runs.
     */
    public VisualCheckGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setOnHierarchyChangeListener(hierarchyListener);
        checkedChangeListener = new CheckedChangeListener();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VisualCheckGroup);
        checkedId = typedArray.getResourceId(R.styleable.VisualCheckGroup_checkedButton, View.NO_ID);
        typedArray.recycle();
    }

    private void setChildChecked(int id, boolean checked) {
        final View child = findViewById(id);
        if (child != null && child instanceof VisualCheckBox) {
            ((VisualCheckBox) child).setChecked(checked);
        }
    }

    private void setCheckedId(@IdRes int id) {
        checkedId = id;
    }

    /**
     * Has no effect.
     *
     * @param listener OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    }

    /**
     * ignoreChange stops the listener from unchecking anything while the XML choice is applied.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // checks the check box requested in the XML file
        if (checkedId != View.NO_ID) {
            ignoreChange = true;
            setChildChecked(checkedId, true);
            ignoreChange = false;
            setCheckedId(checkedId);
        }
    }

    public interface OnCheckedChangeListener {
    }

    /**
     * Unchecks the previously checked child when a child changes its checked state.
     */
    private class CheckedChangeListener implements VisualCheckBox.OnCheckedChangeWidgetListener {
        @Override
        public void onCheckedChanged(VisualCheckBox view, boolean isChecked) {
            if (ignoreChange) {
                return;
            }

            // Unchecking the previous child fires this listener again. The flag makes that nested
            // call return at once. isChecked is never read, so any change, including an uncheck,
            // clears checkedId's child and records the sender.
            ignoreChange = true;
            if (checkedId != View.NO_ID) {
                setChildChecked(checkedId, false);
            }

            ignoreChange = false;

            int id = view.getId();
            setCheckedId(id);
        }
    }

    /**
     * Gives added VisualCheckBox children an id if they have none and attaches
     * the check listener to them; detaches it from removed ones.
     */
    private class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {

            // Only direct VisualCheckBox children are wired. Nested ones, for example inside a
            // BorderLayout, are not.
            if (parent == VisualCheckGroup.this && child instanceof VisualCheckBox) {
                int id = child.getId();
                // A generated id lets setChildChecked find this child later with findViewById.
                if (id == View.NO_ID) {
                    id = View.generateViewId();
                    child.setId(id);
                }
                ((VisualCheckBox) child).setOnCheckedChangeWidgetListener(checkedChangeListener);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

            // checkedId is left unchanged even when it points at the removed child.
            if (parent == VisualCheckGroup.this && child instanceof VisualCheckBox) {
               ((VisualCheckBox)child).setOnCheckedChangeWidgetListener(null);
            }
        }
    }
}
