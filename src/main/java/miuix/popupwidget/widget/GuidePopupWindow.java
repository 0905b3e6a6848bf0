/*
 * Shows a guide popup: one text view per line of guide text, stacked in an inflated linear layout
 * that becomes the arrow popup's content. setGuideText measures each line as it is added, summing
 * the heights into lineHeight and keeping the widest width in maxLineWidth. showGuide then shows
 * the popup through showAnchored. In guide mode, positionGuide turns the anchor's window position,
 * the arrow size, the paddings and those two measurements into window coordinates, so the text and
 * arrow mode must be set before showing. When cancelable, a delayed task posted on popupView
 * dismisses the popup with animation.
 */
package miuix.popupwidget.widget;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import display.DisplayUtils;

import miuix.popupwidget.R;

import layoutdirection.LayoutDirectionUtils;

/**
 * This class extends ArrowPopupWindow to provide suit for guide corresponding details.
 */
public class GuidePopupWindow extends ArrowPopupWindow {

    /**
     * Receives one AppCompatTextView per guide line; it is assigned in initContent, which runs
     * from the superclass constructor before this class's field initializers, so it must keep
     * having no initializer.
     */
    private LinearLayout contentLayout;
    /**
     * Total measured height of every added line, not of a single line; each setGuideText call adds
     * to it.
     */
    private int lineHeight;
    /**
     * Widest measured line so far; positionGuide uses it as the text block's width.
     */
    private int maxLineWidth = 0;
    /**
     * Delay in milliseconds before dismissTask runs; initContent sets the 5000 default.
     */
    private int timeout;
    /**
     * When true, showAnchored uses positionGuide and the x and y offsets are ignored.
     */
    private boolean guideMode;

    /**
     * Posted on popupView by showGuide for cancelable popups.
     */
    private Runnable dismissTask = new Runnable() {
        public void run() {
            dismissAnimated(true);
        }
    };

    public GuidePopupWindow(Context context) {
        super(context);
    }

    /**
     * Called from ArrowPopupWindow's init during construction, so only state set here or in the
     * superclass is available.
     */
    @Override
    protected void initContent() {
        super.initContent();
        timeout = 5 * 1000;
        setFocusable(true);
        contentLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.miuix_appcompat_guide_popup_content_view, null, false);

        // The final setContentView places contentLayout inside popupView's content frame rather
        // than replacing the popup's root view.
        setContentView(contentLayout);

        popupView.setAnimationEnabled(false);
        setupAccessibility();
    }
    /**
     * Computes where the popup's content should start, sets margins on the content wrapper, then
     * shows the window shifted back by those margins so the wrapper lands on the computed point.
     */
    private void positionGuide(View anchor) {
        // Replaces the MATCH_PARENT size set by the superclass's init, so the window wraps its
        // content.
        super.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setPopupWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupView.setAnchor(anchor);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        // Index 0 holds the arrow height and index 1 the arrow width for the current arrow mode.
        int[] elevation = new int[]{
                popupView.getArrowHeight(getArrowMode()), popupView.getArrowWidth(getArrowMode())
        };
        int contentHorizontalPadding = getContext().getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_guide_popup_horizontal_padding);
        int contentVerticalPadding = getContext().getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_guide_popup_vertical_padding);
        int PopupViewStartPadding = getContext().getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_arrow_popup_view_paddingStart);
        int PopupViewTopPadding = getContext().getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_arrow_popup_view_paddingTop);
        int windowHorizontalMargin = getContext().getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_guide_popup_margin_horizontal);

        // Modes 32 and 64 place the popup beside the anchor, the others above or below it.
        switch (getArrowMode()) {
            case 32: {
                // The start-side branch runs unless layoutRtlMode is 1, or is 2 with an RTL
                // anchor; it puts the popup past the anchor's right edge.
                if (this.layoutRtlMode != 1 &&
                        (this.layoutRtlMode != 2 || !LayoutDirectionUtils.isLayoutRtl(anchor))) {
                    x += anchor.getMeasuredWidth() - PopupViewStartPadding;
                } else {
                    // Moves left by the whole popup width, from start padding plus both content
                    // paddings, the widest line and the arrow width. The y line then centres the
                    // arrow: an arrow height of 30 and an anchor height of 50 give y -= -10,
                    // moving the popup down by 10.
                    x -= PopupViewStartPadding + contentHorizontalPadding * 2 + maxLineWidth + elevation[1];
                }
                y -= (elevation[0] - anchor.getMeasuredHeight()) / 2;
                break;
            }
            case 64: {
                // Mirror of mode 32: the start-side branch places the popup before the anchor.
                if (this.layoutRtlMode != 1 &&
                        (this.layoutRtlMode != 2 || !LayoutDirectionUtils.isLayoutRtl(anchor))) {
                    x -= PopupViewStartPadding + contentHorizontalPadding * 2 + maxLineWidth + elevation[1];
                } else {
                    x += anchor.getMeasuredWidth() - PopupViewStartPadding;
                }
                y -= (elevation[0] - anchor.getMeasuredHeight()) / 2;
                break;
            }
            case 8: {
                x -= (contentHorizontalPadding * 2 + maxLineWidth +
                        PopupViewStartPadding * 2 - anchor.getMeasuredWidth()) / 2;
                y += anchor.getMeasuredHeight() - PopupViewTopPadding;
                break;
            }
            // Keeps the anchor's left x and places the popup below the anchor.
            case 9:
            case 10: {
                y += anchor.getMeasuredHeight() - PopupViewTopPadding;
                break;
            }
            case 16: {
                x -= (contentHorizontalPadding * 2 + maxLineWidth +
                        PopupViewStartPadding * 2 - anchor.getMeasuredWidth()) / 2;
                // Lifts the popup above the anchor by the total text height, the arrow height and
                // the top and vertical paddings.
                y -= (lineHeight + elevation[0] + PopupViewTopPadding + contentVerticalPadding);
                break;
            }
            // Same vertical placement as mode 16 with no horizontal centring.
            case 17:
            case 18: {
                y -= (lineHeight + elevation[0] + PopupViewTopPadding + contentVerticalPadding);
                break;
            }
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        LinearLayout contentWrapper = (LinearLayout) popupView.findViewById(R.id.content_wrapper);
        FrameLayout.LayoutParams contentWrapperLayoutParams =
                (FrameLayout.LayoutParams) contentWrapper.getLayoutParams();
        // The screen is tall enough when it fits the arrow, five times the total text height and
        // both pairs of paddings; the wrapper then gets margins of twice the text height above and
        // below.
        if (metrics.heightPixels >=
                elevation[0] + lineHeight * 5 + 2 * PopupViewTopPadding + 2 * contentVerticalPadding) {
            contentWrapperLayoutParams.setMargins(
                    windowHorizontalMargin,
                    lineHeight * 2,
                    windowHorizontalMargin,
                    lineHeight * 2
            );
        } else {
            // Side arrows reserve only the popup elevation at the bottom, while others also
            // reserve the arrow height.
            int bottomMargin = isSideArrow() ? popupView.getPopupElevation() :
                    elevation[0] + popupView.getPopupElevation();

            // For side arrows the top margin is half the height left after the text, arrow and
            // paddings; other modes use the elevation.
            contentWrapperLayoutParams.setMargins(
                    windowHorizontalMargin,
                    isSideArrow() ?
                            (metrics.heightPixels- lineHeight - elevation[0] - 2 * PopupViewTopPadding -
                                    2 * contentVerticalPadding) / 2 :
                            popupView.getPopupElevation(),
                    windowHorizontalMargin,
                    bottomMargin);
        }
        contentWrapper.setLayoutParams(contentWrapperLayoutParams);

        // Subtracting the margins offsets the space they add, so the content wrapper starts at x,
        // y.
        showAtLocation(anchor, Gravity.TOP | Gravity.START,
                x - contentWrapperLayoutParams.leftMargin,
                y - contentWrapperLayoutParams.topMargin);
        // Forwards the flag that showGuide set before calling showAnchored.
        popupView.setAutoDismiss(isAutoDismiss());
        popupView.animateToShow();
    }

    private void addGuideLines(String guide) {
        if (TextUtils.isEmpty(guide)) {
            return;
        }
        // String.split drops trailing empty strings but keeps inner ones, so "a\n\nb" gives three
        // lines with an empty middle one, and "a\n" gives one.
        String[] lines = guide.split("\n");
        if (lines == null || lines.length == 0) {
            return;
        }

        Point point = new Point();
        // Screen size caps each line's measurement.
        DisplayUtils.getScreenSize(getContext(), point);

        for (String line : lines) {
            AppCompatTextView guideView = new AppCompatTextView(getContext(), null,
                    R.attr.guidePopupTextStyle);
            // Caps each line's width, so longer text wraps, which raises its measured height.
            guideView.setMaxWidth(getContext().getResources().getDimensionPixelSize(R.dimen.miuix_popup_guide_text_view_max_width));
            guideView.setText(line);
            guideView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // The returned array holds the height first and the width second.
            int[] size = measureView(guideView, point);
            lineHeight += size[0];
            maxLineWidth = Math.max(maxLineWidth, size[1]);
            contentLayout.addView(guideView);
        }
    }

    private int[] measureView(View view, Point point) {
        // AT_MOST lets the text view take its natural size up to the screen bounds.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.AT_MOST)
        );
        return new int[]{
                view.getMeasuredHeight(),
                view.getMeasuredWidth()
        };
    }

    /**
     * Arrow modes 32 and 64 place the popup beside the anchor rather than above or below it.
     */
    private boolean isSideArrow() {
        return getArrowMode() == 32 ||
                getArrowMode() == 64;
    }

    private void setupAccessibility() {
        // Makes the content layout reachable by accessibility services so hover and focus events
        // reach the delegate below.
        contentLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        contentLayout.setFocusableInTouchMode(true);

        ViewCompat.setAccessibilityDelegate(contentLayout,
                new AccessibilityDelegateCompat() {
                    // Hover exit or losing accessibility focus counts as leaving the guide.
                    private boolean isDismissEvent(@NonNull AccessibilityEvent event) {
                        int eventType = event.getEventType();
                        return eventType == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT ||
                                eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED;
                    }

                    @Override
                    public boolean dispatchPopulateAccessibilityEvent(@NonNull View host,
                                                                      @NonNull AccessibilityEvent event) {
                        // The superclass result is kept and returned unchanged, so dismissing has
                        // no effect on event population.
                        boolean result = super.dispatchPopulateAccessibilityEvent(host, event);
                        if (isDismissEvent(event)) {
                            dismissAnimated(true);
                        }
                        return result;
                    }

                    @Override
                    public void onInitializeAccessibilityEvent(@NonNull View host,
                                                               @NonNull AccessibilityEvent event) {
                        // Checked here as well, so a dismiss event triggers the dismissal on this
                        // path too.
                        super.onInitializeAccessibilityEvent(host, event);
                        if (isDismissEvent(event)) {
                            dismissAnimated(true);
                        }
                    }
                });
    }

    /**
     * Set the guide text using string ID.
     * @param resId The resource id of the string guide.
     */
    public void setGuideTextRes(int resId) {
        setGuideText(getContext().getString(resId));
    }

    /**
     * Set the guide text.
     * Use '\n' in the guide text to separate the lines.
     * @param guide guide text, separate lines with '\n'.
     */
    public void setGuideText(String guide) {
        // Appends to the current lines rather than replacing them.
        addGuideLines(guide);
    }

    /**
     * Set the timeout of the popup showing, unit is millisecond.
     * @param milliSecond timeout in millisecond
     */
    public void setTimeout(int milliSecond) {
        timeout = milliSecond;
    }

    /**
     * Whether the popup is positioned by the guide layout or shown as a plain anchored arrow popup.
     * @param guideMode true to position the popup by the guide layout,
     *                  otherwise align to the anchor view.
     */
    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    /**
     * Also reached through the superclass's showAsDropDown overrides, which forward to
     * showAnchored.
     */
    @Override
    public void showAnchored(View anchor, int xOffsetInPixels, int yOffsetInPixels) {
        if (guideMode) {
            positionGuide(anchor);
        } else {
            super.showAnchored(anchor, xOffsetInPixels, yOffsetInPixels);
        }
    }

    /**
     * Show guide popup once.
     * The popup will be dismissed after {@link #timeout} millisecond if cancelable is true.
     * @param anchor The anchor view.
     * @param xOffsetInPixels Guide popup horizontal offset relative to anchor view in pixel.
     * @param yOffsetInPixels Guide popup vertical offset relative to anchor view in pixel.
     * @param cancelable This popup will be dismissed after {@link #timeout} millisecond if true.
     */
    public void showGuide(View anchor, int xOffsetInPixels, int yOffsetInPixels, boolean cancelable) {
        // Set before showing, because both show paths pass isAutoDismiss to popupView during the
        // show.
        setAutoDismiss(cancelable);
        showAnchored(anchor, xOffsetInPixels, yOffsetInPixels);
        if (cancelable) {
            // The delay is read at show time, so setTimeout must be called before showGuide to
            // take effect.
            popupView.postDelayed(dismissTask, timeout);
        }
        // Haptic feedback on the anchor runs only when HapticCompat.supportsVersion("2.0") returns
        // false.
        if (!miuix.view.HapticCompat.supportsVersion("2.0")) {
            miuix.view.HapticCompat.performHapticFeedback(anchor,
                    miuix.view.HapticFeedbackConstants.POPUP);
        }
    }

}
