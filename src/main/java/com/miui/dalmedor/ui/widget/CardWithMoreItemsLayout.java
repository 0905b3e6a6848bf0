/*
 * Places list items into fixed slot containers by each item's index relative to the selected
 * index. Items before it go to topInVisible, the selected item to selected, the next four to four
 * visible bottom slots, and the rest to bottomInVisible. updateLayout stores the selected index,
 * the load threshold and a height resource. updateMargins then offsets the slots so the bottom
 * ones stack at fractions of that height. The slots are found in onFinishInflate, so the XML with
 * those ids must be inflated before any other call. Until updateLayout runs, addView drops every
 * view.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.DisplayUtils;

public class CardWithMoreItemsLayout extends ConstraintLayout {
    private ViewGroup bottomInVisible;
    private ViewGroup bottomVisibleFirst;
    private ViewGroup bottomVisibleFourth;
    private ViewGroup bottomVisibleSecond;
    private ViewGroup bottomVisibleThird;
    private ViewGroup options;
    private ViewGroup topInVisible;
    /**
     * Set high so that isFull stays false until updateLayout supplies a real threshold.
     */
    private int loadThreshold = 100000;
    /**
     * -1 means nothing is selected, and addView then ignores every view.
     */
    private int selectedIndex = -1;
    private int promotionHeightRes = R.dimen.issued_card_list_promotion_height;
    private ViewGroup selected;

    public CardWithMoreItemsLayout(Context context) {
        this(context, null);
    }

    public CardWithMoreItemsLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    public CardWithMoreItemsLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    private void focusForAccessibility(View view) {
        if (AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            AccessibilityHelper.getInstance().requestAccessibilityFocus(getContext(), view);
        }
    }

    /**
     * i is the total item count and i2 an offset subtracted from every margin. The item count
     * after the selection is i - selectedIndex - 1.
     */
    private void updateMargins(int i, int i2) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.topInVisible.getLayoutParams();
        layoutParams.setMargins(0, -i2, 0, 0);
        this.topInVisible.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) this.bottomVisibleFirst.getLayoutParams();
        layoutParams2.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(this.promotionHeightRes) - i2);
        this.bottomVisibleFirst.setLayoutParams(layoutParams2);
        ConstraintLayout.LayoutParams layoutParams3 = (ConstraintLayout.LayoutParams) this.bottomInVisible.getLayoutParams();
        layoutParams3.setMargins(0, 0, 0, -i2);
        this.bottomInVisible.setLayoutParams(layoutParams3);
        // With a 120 px height, i = 10 and selectedIndex = 2, 7 items follow. The second, third
        // and fourth slots get bottom margins of 90, 60 and 30 minus i2.
        if ((i - this.selectedIndex) - 1 > 3) {
            ConstraintLayout.LayoutParams layoutParams4 = (ConstraintLayout.LayoutParams) this.bottomVisibleSecond.getLayoutParams();
            layoutParams4.setMargins(0, 0, 0, ((int) ((getResources().getDimensionPixelOffset(this.promotionHeightRes) * 3) / 4.0d)) - i2);
            this.bottomVisibleSecond.setLayoutParams(layoutParams4);
            ConstraintLayout.LayoutParams layoutParams5 = (ConstraintLayout.LayoutParams) this.bottomVisibleThird.getLayoutParams();
            layoutParams5.setMargins(0, 0, 0, ((int) ((getResources().getDimensionPixelOffset(this.promotionHeightRes) * 2) / 4.0d)) - i2);
            this.bottomVisibleThird.setLayoutParams(layoutParams5);
            ConstraintLayout.LayoutParams layoutParams6 = (ConstraintLayout.LayoutParams) this.bottomVisibleFourth.getLayoutParams();
            layoutParams6.setMargins(0, 0, 0, ((int) (getResources().getDimensionPixelOffset(this.promotionHeightRes) / 4.0d)) - i2);
            this.bottomVisibleFourth.setLayoutParams(layoutParams6);
            return;
        }
        // Exactly 3 following items: the second slot gets 80 and the third 40 (minus i2). The
        // fourth keeps its old margin.
        if ((i - this.selectedIndex) - 1 > 2) {
            ConstraintLayout.LayoutParams layoutParams7 = (ConstraintLayout.LayoutParams) this.bottomVisibleSecond.getLayoutParams();
            layoutParams7.setMargins(0, 0, 0, ((int) ((getResources().getDimensionPixelOffset(this.promotionHeightRes) * 2) / 3.0d)) - i2);
            this.bottomVisibleSecond.setLayoutParams(layoutParams7);
            ConstraintLayout.LayoutParams layoutParams8 = (ConstraintLayout.LayoutParams) this.bottomVisibleThird.getLayoutParams();
            layoutParams8.setMargins(0, 0, 0, ((int) (getResources().getDimensionPixelOffset(this.promotionHeightRes) / 3.0d)) - i2);
            this.bottomVisibleThird.setLayoutParams(layoutParams8);
            return;
        }
        // Exactly 2 following items: only the second slot moves, to 60 minus i2. With 1 or none,
        // only the first slot, the top slot and the invisible bottom slot were updated above.
        if ((i - this.selectedIndex) - 1 > 1) {
            ConstraintLayout.LayoutParams layoutParams9 = (ConstraintLayout.LayoutParams) this.bottomVisibleSecond.getLayoutParams();
            layoutParams9.setMargins(0, 0, 0, ((int) (getResources().getDimensionPixelOffset(this.promotionHeightRes) / 2.0d)) - i2);
            this.bottomVisibleSecond.setLayoutParams(layoutParams9);
        }
    }

    private void scrollViewToOptions(View view) {
        // The amount by which the view is taller than the options container, clamped to 0.
        // Scrolling to the negative value shifts the content down by that amount.
        int measuredHeight = view.getMeasuredHeight() - this.options.getMeasuredHeight();
        if (measuredHeight < 0) {
            measuredHeight = 0;
        }
        view.scrollTo(0, -measuredHeight);
    }

    /**
     * Empties every direct child that is a ViewGroup. The slot containers stay in the layout but
     * lose their items.
     */
    private void clearChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ViewGroup) {
                ((ViewGroup) childAt).removeAllViews();
            }
        }
    }

    public void updateLayout(int i, int i2, int i3, int i4, int i5) {
        this.selectedIndex = i2;
        this.loadThreshold = i3;
        this.promotionHeightRes = i5;
        updateMargins(i, i4);
    }

    public void updateLayoutClearing(int i, int i2, int i3, int i4, int i5, boolean z) {
        this.selectedIndex = i2;
        this.loadThreshold = i3;
        this.promotionHeightRes = i5;
        // Clearing happens before margins are recomputed, so the new margins apply to empty slots.
        if (z) {
            clearChildren();
        }
        updateMargins(i, i4);
    }

    public boolean isFull(int i) {
        // True only when the count has reached the threshold and all four visible bottom slots
        // each hold at least one child.
        return i >= this.loadThreshold && this.bottomVisibleFirst.getChildCount() != 0 && this.bottomVisibleSecond.getChildCount() != 0 && this.bottomVisibleThird.getChildCount() != 0 && this.bottomVisibleFourth.getChildCount() != 0;
    }

    public void setOptionsView(final View view, boolean z) {
        // Posted rather than run now, so the scroll happens after this call has added the view.
        // new Handler() needs a Looper on the calling thread.
        new Handler().post(() -> scrollViewToOptions(view));
        if (!z) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.options.getLayoutParams();
            // Uses the fixed promotion dimension, not promotionHeightRes.
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.issued_card_list_promotion_height));
            this.options.setLayoutParams(layoutParams);
        }
        // A view may have only one parent, and adding it while still attached would throw.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        this.options.addView(view);
    }

    public void updateMarginsForScreen(Context context) {
        // Uses the child count as the total and the screen's card width as the offset.
        updateMargins(getChildCount(), DisplayUtils.getCardWidth(context));
    }

    @Override
    public void addView(View view, int i) {
        // The index is the item's list position, not a child position, and views are never added
        // directly to this layout.
        if (view == null || i < 0) {
            return;
        }
        int i2 = this.selectedIndex;
        if (i2 >= 0) {
            if (i < i2) {
                this.topInVisible.addView(view);
                return;
            }
            if (i == i2) {
                this.selected.addView(view);
                // When TalkBack is on, the selected slot also takes input focus and accessibility
                // focus.
                focusForAccessibility(this.selected);
            } else if (i == i2 + 1) {
                this.bottomVisibleFirst.addView(view);
            } else if (i == i2 + 2) {
                this.bottomVisibleSecond.addView(view);
            } else if (i == i2 + 3) {
                this.bottomVisibleThird.addView(view);
            } else if (i == i2 + 4) {
                this.bottomVisibleFourth.addView(view);
            } else {
                // Any index more than four past the selection.
                this.bottomInVisible.addView(view);
            }
        }
    }

    public View getSelectedView() {
        // Returns null while the selected slot is empty.
        return this.selected.getChildAt(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ids are spelled as in the layout, so they must stay in step with it.
        this.topInVisible = (ViewGroup) findViewById(R.id.topInVisiable);
        this.selected = (ViewGroup) findViewById(R.id.selected);
        this.bottomVisibleFirst = (ViewGroup) findViewById(R.id.bottomVisiableFirst);
        this.bottomVisibleSecond = (ViewGroup) findViewById(R.id.bottomVisiableSecond);
        this.bottomInVisible = (ViewGroup) findViewById(R.id.bottomInVisiable);
        this.options = (ViewGroup) findViewById(R.id.options);
        this.bottomVisibleThird = (ViewGroup) findViewById(R.id.bottomVisiableThird);
        this.bottomVisibleFourth = (ViewGroup) findViewById(R.id.bottomVisiableFourth);
    }
}
