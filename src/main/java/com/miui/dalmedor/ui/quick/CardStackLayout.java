/*
 * Lays out adapter-supplied card views as a stack that is either collapsed or expanded. In the
 * collapsed state one selected card sits at the top margin and the rest are packed into a band
 * near the bottom of the view. In the expanded state every card is spread down the view at a fixed
 * gap and can be dragged with a springy overscroll. A data change from the adapter reaches
 * CardDataSetObserver, which runs populateCards to recycle and rebuild the child views and set
 * needsLayout; the next onLayout then measures the cards and animates them into place. Touches go
 * through onInterceptTouchEvent and onTouchEvent into a GestureDetector, whose scroll and tap
 * callbacks move, expand or select cards. Dimensions must be loaded by initDimensions, which runs
 * from onFinishInflate, before any of the position helpers give sensible values.
 */
package com.miui.dalmedor.ui.quick;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.widget.SlideView;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import miuix.animation.internal.AnimInfo;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

public class CardStackLayout extends FrameLayout {
    /**
     * True while the stack is expanded. popUpCards sets it; selectCardPosition and setSelectedCard
     * clear it. It decides whether touches are taken everywhere or only in the bottom band.
     */
    private boolean allCardsPopped;
    /**
     * atBottomLimit and atTopLimit are set by scrollCards once the drag offset passes either end,
     * and cleared on ACTION_UP or ACTION_CANCEL. While either is set, scrolling stops and
     * moveCardsWithTouch applies the spring offset instead.
     */
    private boolean atBottomLimit;
    private boolean atTopLimit;
    private CardStackAdapter adapter;
    private CardStackAdapter.CardUpdateListener adapterUpdateListener;
    /**
     * Height of the band at the bottom of the view that holds the collapsed cards. When collapsed,
     * touches above viewHeight - bottomCollapsedMargin are not handled here.
     */
    private float bottomCollapsedMargin;
    private float cardGap;
    private float cardHeight;
    private CardDataSetObserver dataSetObserver;
    /**
     * When false, findCardAtTouch, popUpCard and popUpCards do nothing.
     */
    private boolean screenTouchable = true;
    /**
     * When true, every card, including the selected one, goes to a bottom stack slot, and
     * getCardTargetY counts all cards instead of skipping the selected one.
     */
    private boolean selectingCard;
    /**
     * Index of the card held at the top slot; -1 while expanded, set by popUpCards.
     */
    private int selectedPosition = -1;
    private float topCardMargin;
    private OnCollapsedListener collapsedListener;
    private float cardShadowMargin;
    private float screenHeight;
    private float screenWidth;
    private float collapsedMinGap;
    /**
     * Adapter count at the last populateCards. It can exceed getChildCount() when getView returns
     * null for some positions.
     */
    private int cardCount;

    /**
     * How many cards fit at cardGap spacing below the top margin, from updateCardMetrics. More
     * children than this means some cards can be scrolled out of view.
     */
    private int visibleCardCount;
    private float viewHeight;
    /**
     * Set by populateCards so that the next onLayout measures and positions the freshly added
     * cards once.
     */
    private boolean needsLayout = false;
    /**
     * Set to 3 on ACTION_DOWN, 1 while scrolling and 0 on release. Only the value 1 is checked, by
     * animateCardsToStack.
     */
    private int scrollState = 0;
    /**
     * Set by hideUnselectedCards so that relayoutCards keeps the unselected cards below the
     * screen.
     */
    private boolean cardsHidden = false;

    /**
     * Y of the last ACTION_DOWN. Hit tests and drag distances use it rather than the Y of the
     * current event.
     */
    private float touchY;
    private RecycleBin recycleBin = new RecycleBin();

    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true claims the gesture, because onTouchEvent returns the detector's
                // result; the view then keeps receiving the moves and the up event.
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                // The spring move uses the absolute distance from the down point, while
                // scrollCards uses the incremental distanceY, which is positive when the finger
                // moves up.
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    scrollState = 1;
                    moveCardsWithTouch(e2.getY());
                    scrollCards(distanceY);
                    return true;
                }

                public boolean onSingleTapUp(MotionEvent event) {
                    float tapX = event.getX();
                    // Taps inside the shadow margin at either side edge are ignored.
                    if (tapX < cardShadowMargin
                            || tapX > screenWidth - cardShadowMargin) {
                        return false;
                    }
                    // A single card is never reselected, but the tap is still consumed.
                    if (cardCount == 1) {
                        return true;
                    }
                    if (cardCount == 2) {
                        return popUpCard(findCardAtTouch());
                    }
                    // With three or more cards collapsed, a tap in the bottom band expands the
                    // whole stack instead of picking one card.
                    if (!allCardsPopped
                            && event.getY() > (viewHeight - bottomCollapsedMargin)) {
                        popUpCards();
                        return true;
                    }
                    return popUpCard(findCardAtTouch());
                }
            };

    public CardStackLayout(Context ctx) {
        this(ctx, null);
    }

    public CardStackLayout(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public CardStackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CardStackLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Rebinds the existing child at idx in place by passing it back to the adapter as the view
        // to reuse. Nothing happens if no child exists at that index.
        adapterUpdateListener = idx -> {
            View v = getChildAt(idx);
            if (v != null && adapter != null) {
                adapter.getView(idx, v, CardStackLayout.this);
            }
        };

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CardStackLayout, defStyleAttr,
                defStyleRes);
        if (AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
            announceForAccessibility("");
        }
        a.recycle();
    }

    private void animateCardOut(final View cardView, final float targetY) {
        // The collapse callback fires once, when the animated Y passes 99% of targetY, and is then
        // cleared so later cards do not fire it again. For targetY 2400 it fires above 2376; for a
        // negative target such as -600 the ratio is still positive and it fires below -594.
        ViewAnimationHelper.translateYWithListener(cardView, targetY, new TransitionListener() {
            @Override
            public void onUpdate(Object target, Collection<UpdateInfo> updates) {
                super.onUpdate(target, updates);
                UpdateInfo updateInfo = UpdateInfo.findBy(updates, ViewProperty.Y);
                if (updateInfo == null) {
                    return;
                }
                if (collapsedListener != null) {
                    if ((updateInfo.animInfo.value / (double) targetY) > 0.99d) {
                        collapsedListener.onCollapsed();
                        collapsedListener = null;
                    }
                }
            }
        });
    }

    private void animateCardsToStack() {
        // Only acts on release after a real scroll in expanded mode, and only when an end was hit
        // or all cards fit. It then snaps the cards back to their expanded slots.
        if (!allCardsPopped || scrollState != 1
                || getChildCount() <= 1
                || !(atTopLimit
                || atBottomLimit
                || getChildCount() <= visibleCardCount)) {
            return;
        }
        // At the bottom limit with hidden cards, only the last visibleCardCount cards move,
        // remapped to slots starting at 0. For example, with 10 children and 6 visible, children 4
        // to 9 go to slots 0 to 5.
        int start = (!atBottomLimit || getChildCount() <= visibleCardCount)
                ? 0 : getChildCount() - visibleCardCount;
        for (int idx = start; idx < getChildCount(); idx++) {
            ViewAnimationHelper.translateY(getChildAt(idx),
                    getExpandedCardY(hasHiddenCards() ? idx - (getChildCount() - visibleCardCount) : idx));
        }
    }

    public boolean isSelectingCard() {
        return selectingCard;
    }

    /**
     * Uses touchY from ACTION_DOWN. When expanded, a card owns the strip from its own top down to
     * the next card's top, and the last card owns cardHeight. When collapsed, card 0 is matched
     * against its full measured height and later cards against the next card's Y.
     */
    private View findCardAtTouch() {
        if (!screenTouchable) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View currentView = getChildAt(i);
            View nextView = getChildAt(i + 1);
            if (allCardsPopped) {
                if (nextView != null) {
                    if (touchY > currentView.getY() && touchY < nextView.getY()) {
                        return currentView;
                    }
                } else if (touchY > currentView.getY() && touchY < currentView.getY() + cardHeight) {
                    return currentView;
                }
            } else if (currentView.getY() < touchY) {
                if (i == 0) {
                    if (currentView.getY() + currentView.getHeight() >= touchY) {
                        return currentView;
                    }
                } else if (nextView != null && nextView.getY() > touchY) {
                    return currentView;
                } else if (nextView == null && currentView.getY() + cardHeight > touchY) {
                    return currentView;
                }
            }
        }
        return null;
    }

    private float getCardTargetY(int position) {
        // Outside selecting mode the selected card is not in the bottom stack, so every card after
        // it moves up one slot.
        if (!selectingCard && position > selectedPosition) {
            position--;
        }
        float gap = getResources().getDimension(R.dimen.bottom_card_collapsed_gap);
        // Fewer than four stacked cards share the bottom margin evenly instead of using the gap
        // resource. Slots 4 and above are parked at screenHeight. Example: cardCount 3 with card 0
        // selected gives count 2 and gap margin/2, so card 2 maps to slot 1 at viewHeight -
        // margin/2.
        int count = selectingCard ? cardCount : cardCount - 1;
        if (count < 4) {
            gap = bottomCollapsedMargin / count;
        }
        return position < 4 ? (viewHeight - bottomCollapsedMargin) + (position * gap) : screenHeight;
    }

    private float getCardOffscreenY(int position) {
        // New cards start below the screen. The exception is card 0 outside selecting mode, which
        // starts one card height above the top so it can slide down into the top slot.
        return (selectingCard || position != 0) ? screenHeight : -cardHeight;
    }

    private float getExpandedCardY(int index) {
        // Example: with topCardMargin 100 and cardGap 150, index 2 lands at 400.
        return cardGap * index + getTopCardY();
    }

    private float getCollapsedMinY(int index) {
        // Lower bound used while pushing cards up in an overscroll, so they compress to
        // collapsedMinGap spacing and no tighter.
        return getTopCardY() + index * collapsedMinGap;
    }

    public void hideUnselectedCards() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i != selectedPosition) {
                ViewAnimationHelper.translateY(child, screenHeight);
            }
        }
        cardsHidden = true;
    }

    private void initDimensions() {
        Resources resources = getResources();
        // viewHeight must be computed last because getViewHeight reads screenHeight. The metrics
        // come from getRealMetrics, so they span the whole display including the system bars.
        DisplayMetrics metrics = getDisplayMetrics();
        bottomCollapsedMargin = resources.getDimension(R.dimen.bottom_collapsed_card_bottom_margin);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        topCardMargin = resources.getDimension(R.dimen.switch_card_first_card_margin_top);
        cardShadowMargin = resources.getDimension(R.dimen.card_shadow_margin);
        collapsedMinGap = resources.getDimension(R.dimen.card_scroll_to_top_collapsed_min_gap);
        viewHeight = getViewHeight();
    }

    private boolean hasHiddenCards() {
        // Same condition that animateCardsToStack and moveCardsWithTouch use to decide that only
        // the trailing visibleCardCount cards move.
        return getChildCount() > visibleCardCount && atBottomLimit;
    }

    private void layoutBottomCard(View bottomCard) {
        // Places the view just below the top card's content and stretches it to the bottom of the
        // screen, minus the navigation bar (counted as 0 on a closed flip device). Example:
        // screenHeight 2400, y 900 and a 100 px bar give a height of 1400.
        float y = getTopCardContentBottomY();
        bottomCard.setY(y);
        int navHeight = DeviceUtils.isFlipDeviceClosed(getContext()) ? 0 : DeviceUtils.getNavigationBarHeight(getContext());
        bottomCard.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, (int) ((screenHeight - y) - navHeight)));
    }

    private void resetSelectedCardY() {
        // The bound check covers a selection left pointing past the current children after a
        // rebuild.
        if (selectedPosition != -1 && selectedPosition < getChildCount()) {
            getChildAt(selectedPosition).setY(getTopCardY());
        }
    }

    private void selectCardPosition(int position) {
        // selectedPosition must be set before collapseCards, because every target Y depends on it.
        // With two cards, the default-card notification is left to the animation listener in
        // collapseCards.
        selectedPosition = position;
        collapseCards(false);
        allCardsPopped = false;
        screenTouchable = true;
        if (cardCount != 2) {
            adapter.onDefaultCardChanged(selectedPosition);
        }
    }

    /**
     * Unlike selectCardPosition, this does not call onDefaultCardChanged, and it snaps the cards
     * without a stagger. Selecting the current card does nothing.
     */
    public void setSelectedCard(int position) {
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        snapCardsToPositions();
        allCardsPopped = false;
        screenTouchable = true;
    }

    private void postResetSelectedCardY() {
        // Posted so that the selected card is pinned to the top slot after the work in
        // relayoutCards has run.
        post(() -> resetSelectedCardY());
    }

    public void selectCardForInfo(CardInfo info) {
        int pos = adapter.getCardPosition(info);
        // A card the adapter cannot locate (negative position) falls back to card 0.
        if (pos < 0) {
            pos = 0;
        }
        if (pos == selectedPosition) {
            return;
        }
        selectCardPosition(pos);
    }

    // Scrolls the expanded stack by dy until either end is reached.
    private void scrollCards(float dy) {
        if (!allCardsPopped
                || atBottomLimit
                || atTopLimit
                || visibleCardCount > getChildCount()
                || getChildCount() < 2) {
            return;
        }
        int lastIdx = getChildCount() - 1;
        View lastChild = getChildAt(lastIdx);
        // currOffset is how far the last card has already moved up from its expanded slot, plus
        // this step. maxOffset is the lift that brings the last card to slot visibleCardCount-1.
        // Example: gap 150, 10 children and 6 visible give maxOffset 150*(9-5)=600.
        float currOffset = (getExpandedCardY(lastIdx)
                - lastChild.getY())
                + dy;
        float maxOffset = getExpandedCardY(lastIdx)
                - getExpandedCardY(visibleCardCount - 1);
        if (currOffset >= maxOffset) {
            atBottomLimit = true;
            return;
        }
        if (currOffset <= 0.0f) {
            atTopLimit = true;
            return;
        }
        // Card 0 stays put. The others follow the offset but are clamped at the top slot, so they
        // pile up there instead of leaving the view.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float y = getExpandedCardY(i) - currOffset;
            if (y < getTopCardY()) {
                child.setY(getTopCardY());
            } else {
                child.setY(y);
            }
        }
    }

    public boolean popUpCard(View card) {
        if (screenTouchable && card != null) {
            // A card is selected only while the stack is expanded, when the down point was in the
            // bottom band, or when TalkBack is on. The tag holds the adapter index written in
            // populateCards.
            if (allCardsPopped || touchY > (viewHeight - bottomCollapsedMargin)
                    || AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
                if (adapter != null && cardCount == 2) {
                    adapter.onCardsPoppedUp();
                }
                selectCardPosition((int) card.getTag(R.id.cardstack_internal_position_tag));
                return true;
            }
        }
        return false;
    }

    public void popUpCards() {
        if (!screenTouchable) {
            return;
        }
        // The top card overshoots upward by one dp per child, capped at 7 dp. Its start delay is
        // 210 - 10n ms for up to 7 children (5 children give 160) and 130 ms beyond that, which
        // matches the formula's value at n = 8.
        float maxDisplacement = getTopCardY()
                - DensityUtils.dpToPx(getContext(), getChildCount() <= 7 ? (float) getChildCount() : 7f);
        long popUpDelay;
        if (getChildCount() <= 7) {
            popUpDelay = (long) (210 - (getChildCount() * 10));
        } else {
            popUpDelay = 130;
        }
        EaseManager.EaseStyle easeOut = EaseManager.getStyle(-2, 0.75f, 0.4f);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only when card 0 was the selected card does it bounce. Its onComplete brings it back
            // to the top slot only if the stack is still expanded.
            if (selectedPosition == 0 && i == 0) {
                ViewAnimationHelper.translateYWithEase(child, maxDisplacement, popUpDelay, new TransitionListener() {
                    @Override
                    public void onComplete(Object target) {
                        super.onComplete(target);
                        if (allCardsPopped) {
                            ViewAnimationHelper.translateYWithEase(child, getTopCardY(), 0L, null, easeOut);
                        }
                    }
                }, easeOut);
            } else {
                ViewAnimationHelper.translateY(child, getExpandedCardY(i));
            }
        }
        selectedPosition = -1;
        allCardsPopped = true;
        screenTouchable = true;
        if (adapter != null) {
            adapter.onCardsPoppedUp();
        }
        refocusAccessibility();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down event carrying edge flags is never intercepted. Otherwise everything is
        // intercepted while expanded, but only the bottom band while collapsed, which leaves
        // touches on the top card to the children.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getEdgeFlags() != 0) {
            return false;
        }
        return allCardsPopped
                || !(ev.getY() <= viewHeight - bottomCollapsedMargin);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Dimensions are loaded here so they are ready before the first layout pass.
        initDimensions();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Metrics are measured first because every target Y below depends on cardHeight and
        // cardGap. Outside selecting mode, card 0 is first put one card height above the view so
        // that the collapse animation slides it in.
        if (needsLayout) {
            updateCardMetrics();
            if (!selectingCard) {
                View cardView = getChildAt(0);
                if (cardView != null) {
                    cardView.setY(-cardHeight);
                }
            }
            if (allCardsPopped) {
                popUpCards();
            } else {
                collapseCards(true);
            }
            // Cleared so that later layout passes do not replay the entry animation.
            needsLayout = false;
        }
    }

    public void relayoutCards() {
        // Re-reads the dimensions and the top padding, then re-measures. Every child must be a
        // SlideView for the cast below. Expanded cards and the selected card are not moved here;
        // the selected card is pinned by the posted reset.
        initDimensions();
        setPadding(getPaddingLeft(),
                getResources().getDimensionPixelSize(R.dimen.switch_card_image_margin_top),
                getPaddingRight(), getPaddingBottom());
        updateCardMetrics();
        for (int i = 0; i < getChildCount(); i++) {
            SlideView child = (SlideView) getChildAt(i);
            child.updateLayout();
            if (allCardsPopped || i == selectedPosition) {
                continue;
            }
            if (cardsHidden) {
                ViewAnimationHelper.translateY(child, screenHeight);
            } else {
                ViewAnimationHelper.translateY(child, getCardTargetY(i));
            }
        }
        postResetSelectedCardY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchYLocal = event.getY();
        // While collapsed, touches above the bottom band are refused and go elsewhere.
        if (!allCardsPopped && touchYLocal <= (viewHeight - bottomCollapsedMargin)) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getChildCount() == 0) {
                    return false;
                }
                touchY = touchYLocal;
                scrollState = 3;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // animateCardsToStack runs before the limit flags and scrollState are cleared,
                // because it reads them.
                animateCardsToStack();
                atTopLimit = false;
                atBottomLimit = false;
                scrollState = 0;
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void animateOutCards(final OnCollapsedListener listener) {
        if (getChildCount() < 1) {
            return;
        }
        // The listener is called by whichever animateCardOut first nears its target: the selected
        // card leaving over the top, or, when nothing is selected, the last card dropping off the
        // bottom. The other cards fall without a callback.
        collapsedListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            if (i == selectedPosition) {
                animateCardOut(child, -cardHeight - ViewUtil.getStatusBarHeight(getContext()));
            } else if (i == getChildCount() - 1 && selectedPosition == -1) {
                animateCardOut(child, screenHeight);
            } else {
                ViewAnimationHelper.translateY(child, screenHeight);
            }
        }
    }

    public void postLayoutBottomCard(View view) {
        if (view != null) {
            ((ViewGroup) view.getParent()).post(() -> layoutBottomCard(view));
        }
    }

    private void refocusAccessibility() {
        // Re-requests focus on the first child that already holds accessibility focus after the
        // cards have moved, and stops there.
        if (AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isAccessibilityFocused()) {
                    AccessibilityHelper.getInstance().requestAccessibilityFocus(getContext(), child);
                    return;
                }
            }
        }
    }

    private void addCardView(View card, int viewType, int index) {
        // The wrapped params record the view type, so RecycleBin can sort this view into the right
        // bucket on the next rebuild.
        card.setLayoutParams(CardLayoutParams.withPosition(card.getLayoutParams(), viewType));
        card.setY(getCardOffscreenY(index));
        addView(card);
    }

    // Damped overscroll offset: cubic easing of the touch progress scaled by the drag distance.
    private float computeSpringOffset(float touchY, float screenHeight, float initialY, boolean reversed) {
        // progress is the touch Y as a fraction of the screen height, measured from the bottom
        // when reversed, and capped at 1. The curve p^3/3 - p^2 + p has slope (1-p)^2, so growth
        // flattens toward 2/3 of twice the drag at p = 1. Example: p = 0.5 gives 0.2917; with a
        // drag of 200 that is 116.7.
        float progress = Math.min(reversed ? ((screenHeight - touchY) / screenHeight) : (touchY / screenHeight), 1.0f);
        float eased = progress * progress;
        return (((eased * progress) / 3.0f) - eased + progress) * initialY * 2.0f;
    }

    private void populateCards() {
        // The bucket count is set from the current child count, with a minimum of 1. Children are
        // then detached rather than removed, so they can be handed back to the adapter as reusable
        // views.
        recycleBin.setViewTypeCount(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            recycleBin.addToRecycleBin(child);
        }
        detachAllViewsFromParent();
        if (adapter != null) {
            cardCount = adapter.getCount();

            // Outside selecting mode, a rebuild always resets the selection to the first card.
            if (!isSelectingCard() && cardCount > 0) {
                selectedPosition = 0;
            }

            for (int i = 0; i < cardCount; i++) {
                int viewType = adapter.getItemViewType(i);
                View card = recycleBin.getRecycledView(viewType);
                card = adapter.getView(i, card, this);
                // Positions for which the adapter returns null are skipped, so child indices can
                // drift from adapter positions; the tag keeps the adapter index.
                if (card != null) {
                    card.setTag(R.id.cardstack_internal_position_tag, i);
                    addCardView(card, viewType, i);
                    setCardAccessibility(card, i);
                }
            }
            screenTouchable = true;
            if (!allCardsPopped) {
                adapter.onCardsDisplayed();
            }
            // Final positioning waits for onLayout, where the cards can be measured.
            needsLayout = true;
            requestLayout();
        }
    }

    private float getChildCardHeight() {
        // Measures the selected card, or card 0, at up to the screen width with an unspecified
        // height. With no child it falls back to the cached cardHeight.
        View cardView = getChildAt(selectedPosition == -1 ? 0 : selectedPosition);
        float height = this.cardHeight;
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                DensityUtils.getScreenWidth(getContext()),
                MeasureSpec.AT_MOST);
        if (cardView != null) {
            cardView.measure(widthMeasureSpec, 0);
            height = cardView.getMeasuredHeight();
        }
        return height;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    private float getTopCardY() {
        return topCardMargin;
    }

    private void setCardAccessibility(View view, int index) {
        // Each card gets its own delegate carrying its adapter index.
        view.setAccessibilityDelegate(new CardStackAccessibilityDelegate(getContext(), adapter, index, this));
    }

    public void setAdapter(CardStackAdapter inAdapter) {
        // Detaches the observer and item listener from the old adapter first. No cards are built
        // here; they appear when the new adapter reports a change.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            adapter.setDateItemObserver(null);
        }
        adapter = inAdapter;
        if (adapter != null) {
            dataSetObserver = new CardDataSetObserver();
            adapter.registerDataSetObserver(dataSetObserver);
            adapter.setDateItemObserver(adapterUpdateListener);
        }
    }

    private void updateCardMetrics() {
        // cardHeight keeps its previous value when there is no child to measure. visibleCardCount
        // truncates, so a measured height of 2000, a top margin of 100 and a gap of 300 give 6.
        View firstCard = getChildAt(selectedPosition == -1 ? 0 : selectedPosition);
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                DensityUtils.getScreenWidth(getContext()),
                MeasureSpec.AT_MOST);
        if (firstCard != null) {
            firstCard.measure(widthMeasureSpec, 0);
            cardHeight = firstCard.getMeasuredHeight();
        }
        cardGap = ViewUtil.computeColumnGap(getContext(), viewHeight, cardHeight, cardCount);
        visibleCardCount = (int) ((getMeasuredHeight()
                - getTopCardY())
                / cardGap);
    }

    private void collapseCards(boolean fromBottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (selectingCard || i != selectedPosition) {
                // fromBottom staggers each card by 50 ms per index, so card 3 starts after 150 ms.
                ViewAnimationHelper.translateYWithDuration(child, getCardTargetY(i), fromBottom ? (long) (i * 50) : 0L);
            } else {
                // The selected card rises to the top slot. With two cards, the adapter hears
                // onDefaultCardChanged once, as soon as a rising card (start Y above target Y)
                // reaches its target. onComplete covers the case where no update reported that.
                ViewAnimationHelper.translateYWithListener(child, getTopCardY(), new TransitionListener() {
                    private boolean wasDescending;
                    private boolean defaultNotified;

                    @Override
                    public void onBegin(Object target) {
                        super.onBegin(target);
                        defaultNotified = false;
                    }

                    @Override
                    public void onUpdate(Object view, Collection<UpdateInfo> updateInfo) {
                        if (adapter != null && !defaultNotified && cardCount == 2) {
                            Optional<UpdateInfo> yUpdateInfo = updateInfo.stream().filter(item -> "y".equals(item.property.getName())).findFirst();
                            if (yUpdateInfo.isPresent()) {
                                AnimInfo anim = yUpdateInfo.get().animInfo;
                                wasDescending = anim.startValue > anim.targetValue;
                                if (wasDescending && anim.value <= anim.targetValue && adapter != null) {
                                    defaultNotified = true;
                                    adapter.onDefaultCardChanged(selectedPosition);
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete(Object view) {
                        super.onComplete(view);
                        if (adapter != null) {
                            if (cardCount == 2 && !defaultNotified && wasDescending) {
                                defaultNotified = true;
                                adapter.onDefaultCardChanged(selectedPosition);
                            }
                            // onCardsCollapsed is sent on every completion, whatever the card
                            // count.
                            adapter.onCardsCollapsed();
                        }
                    }
                });
            }
        }
    }

    public int getSelectedCardPosition() {
        return selectedPosition;
    }

    private void snapCardsToPositions() {
        // Same placement as collapseCards, but with no stagger and no default-card callback; the
        // adapter is only told once the selected card arrives.
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            if (selectingCard || i != selectedPosition) {
                ViewAnimationHelper.translateY(card, getCardTargetY(i));
            } else {
                ViewAnimationHelper.translateYWithListener(card, getTopCardY(), new TransitionListener() {
                    @Override
                    public void onComplete(Object view) {
                        super.onComplete(view);
                        if (adapter != null) {
                            adapter.onCardsCollapsed();
                        }
                    }
                });
            }
        }
    }

    private void moveCardsWithTouch(float currentY) {
        // Only acts while expanded with two or more cards. When cards are hidden, only the
        // trailing visibleCardCount cards move.
        if (!allCardsPopped || getChildCount() <= 1) {
            return;
        }
        int startIndex = 0;
        if (hasHiddenCards()) {
            startIndex = getChildCount() - visibleCardCount;
        }
        float touchDistance = Math.abs(currentY - touchY);
        float deltaY = currentY - touchY;

        for (int i = startIndex; i < getChildCount(); i++) {
            View card = getChildAt(i);
            // Pulling down at the top, or when all cards fit, spreads the stack: card 0 moves by
            // 10% of the offset and card i by offset*i/(n-1). Example: 4 cards, a 200 px drag
            // ending at Y 600 on a 2400 screen give an offset of 77.1, so cards 0, 1 and 3 move
            // 7.7, 25.7 and 77.1.
            if (deltaY >= 0.0f && (atTopLimit || getChildCount() <= visibleCardCount)) {
                if (i == 0) {
                    ViewAnimationHelper.translateY(card, getExpandedCardY(i)
                            + (computeSpringOffset(currentY, screenHeight, touchDistance, false) * 0.1f));
                } else {
                    ViewAnimationHelper.translateY(card, getExpandedCardY(i)
                            + (computeSpringOffset(currentY, screenHeight, touchDistance, false) * i
                            / (getChildCount() - 1)));
                }
            } else if (getChildCount() <= visibleCardCount || atBottomLimit) {
                if (i == 0 && !atBottomLimit) {
                    ViewAnimationHelper.translateY(card, getExpandedCardY(i)
                            - (computeSpringOffset(currentY, screenHeight, touchDistance, true) * 0.05f));
                } else {
                    int position = i;
                    if (getChildCount() > visibleCardCount) {
                        position = i - (getChildCount() - visibleCardCount);
                    }
                    float targetY = getExpandedCardY(position)
                            - ((position * computeSpringOffset(currentY, screenHeight, touchDistance, true))
                            / (getChildCount() - 1));
                    if (targetY < getCollapsedMinY(position)) {
                        targetY = getCollapsedMinY(position);
                    }
                    ViewAnimationHelper.translateY(card, targetY);
                }
            }
        }
    }

    // Keeps detached card views per view type so the adapter can reuse them.
    private static class RecycleBin {
        private int viewTypeCount;
        private ArrayList<View>[] recycleBins;

        /**
         * Views without CardLayoutParams, such as one made by getOrCreateTopView, are simply
         * dropped.
         */
        public void addToRecycleBin(View view) {
            if (view.getLayoutParams() instanceof CardStackLayout.CardLayoutParams) {
                CardLayoutParams params = (CardLayoutParams) view.getLayoutParams();
                recycleBins[params.cardPosition].add(view);
            }
        }

        /**
         * The argument is a view type. The most recently added view is returned first, and null
         * comes back for an unknown type or an empty bucket.
         */
        public View getRecycledView(int position) {
            if (position >= viewTypeCount) {
                return null;
            }
            int size = recycleBins[position].size();
            View recycled = null;
            if (size > 0) {
                recycled = recycleBins[position].remove(size - 1);
            }
            return recycled;
        }

        public void setViewTypeCount(int viewTypeCount) {
            // A count below 1 becomes 1. An unchanged count keeps the existing buckets and their
            // views, while a new count discards every view held.
            if (viewTypeCount < 1) {
                viewTypeCount = 1;
            }
            if (this.viewTypeCount == viewTypeCount) {
                return;
            }
            this.viewTypeCount = viewTypeCount;
            ArrayList<View>[] views = new ArrayList[viewTypeCount];

            for (int i = 0; i < viewTypeCount; i++) {
                views[i] = new ArrayList<>();
            }

            recycleBins = views;
        }
    }

    public float getCardCenterY() {
        // In the parent's coordinates, because getY() of this layout is added.
        return getY()
                + getTopCardY()
                + (getChildCardHeight() / 2.0f);
    }

    public SlideView getOrCreateTopView() {
        // When no card exists at the selection, a placeholder is inflated and added directly,
        // without a position tag or CardLayoutParams.
        SlideView cardView = (SlideView) getChildAt(selectedPosition == -1 ? 0 : selectedPosition);
        if (cardView == null) {
            cardView = (SlideView) LayoutInflater.from(getContext()).inflate(R.layout.card_view_item, this, false);
            addView(cardView);
            cardView.setY(getTopCardY());
        }
        return cardView;
    }

    public float getTopCardContentBottomY() {
        return getY()
                + getTopCardY()
                + getChildCardHeight();
    }

    public float getUpperEdgeDistanceFromBottomOfCard() {
        return bottomCollapsedMargin;
    }

    public float getViewHeight() {
        Context context = getContext();
        // Screen height minus the status bar and the navigation bar, with the bar skipped on a
        // closed flip device. screenHeight must already be set.
        return screenHeight - ViewUtil.getStatusBarHeight(context)
                - (DeviceUtils.isFlipDeviceClosed(context) ? 0 : DeviceUtils.getNavigationBarHeight(context));
    }

    public void setAllCardsPopup(boolean allPopup) {
        // Only sets the flag; no cards move until the next popUpCards, collapse or layout.
        allCardsPopped = allPopup;
    }

    public void setScreenTouchable(boolean touchable) {
        screenTouchable = touchable;
    }

    public void setSelectingCard(boolean selecting) {
        LogUtil.log(String.format("SwitchCardUI CardStackLayout.selectingCard is changed from %s to %s", selectingCard, selecting));
        selectingCard = selecting;
    }

    /**
     * cardPosition holds the view type passed in from addCardView, which is what RecycleBin sorts
     * by.
     */
    public static class CardLayoutParams extends MarginLayoutParams {
        int cardPosition;

        public CardLayoutParams() {
            // -1 is MATCH_PARENT for both width and height.
            super(-1, -1);
        }

        public static CardLayoutParams withPosition(ViewGroup.LayoutParams params, int cardPosition) {
            CardLayoutParams cardParams = new CardLayoutParams(params);
            cardParams.cardPosition = cardPosition;
            return cardParams;
        }

        public CardLayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }
    }

    public interface OnCollapsedListener {
        void onCollapsed();
    }

    class CardDataSetObserver extends DataSetObserver {
        /**
         * Both a change and an invalidation trigger a full rebuild of the children.
         */
        @Override
        public void onChanged() {
            super.onChanged();
            populateCards();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            populateCards();
        }
    }
}
