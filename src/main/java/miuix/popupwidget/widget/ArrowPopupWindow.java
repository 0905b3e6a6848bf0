package miuix.popupwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import miuix.popupwidget.R;
import miuix.popupwidget.internal.widget.ArrowPopupView;

/**
 * This class is a replacement implementation for PopupWindow.
 * It provides a PopupWindow that can show an arrow near the anchor view.
 */
public class ArrowPopupWindow extends PopupWindow {

    private Context context;
    private int maxListHeight;
    private int fullScreenHeight;
    private boolean autoDismiss;
    protected ArrowPopupView popupView;
    protected int layoutRtlMode = 2;

    private void init() {
        maxListHeight = context.getResources().getDimensionPixelOffset(
                R.dimen.miuix_appcompat_arrow_popup_window_list_max_height);
        popupView = (ArrowPopupView) getLayoutInflater().inflate(
                R.layout.miuix_appcompat_arrow_popup_view, null, false);
        // The super setters are used because this class overrides setContentView, setWidth and
        // setHeight to act on the inner content view. The window's own root is popupView, which
        // fills the screen.
        super.setContentView(popupView);
        super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        super.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        popupView.setArrowPopupWindow(this);
        // setTouchInterceptor is overridden to forward to popupView, so only the super call makes
        // popupView the window's interceptor.
        super.setTouchInterceptor(getTouchInterceptor());
        popupView.initialize();
        initContent();
        update();
    }

    /**
     * Dismiss this Popup with or without animation
     * @param animated need animation
     */
    public void dismissAnimated(boolean animated) {
        // With animation, the dismissal is left to popupView's animation; otherwise the window
        // closes at once.
        if (animated) {
            popupView.animateToDismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Gets the mode of the arrow
     * @return mode of the arrow
     */
    public int getArrowMode() {
        return popupView.getArrowMode();
    }

    /**
     * Return whether the popup window will be dismissed automatically after show or touch outside.
     * @return autoDismiss
     */
    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    /**
     * Returns the height of the contentView
     * @return contentView height
     */
    public int getContentHeight() {
        View contentView = getContentView();
        return contentView != null ? contentView.getHeight() : 0;
    }

    /**
     * Returns the width of the contentView
     * @return contentView width
     */
    public int getContentWidth() {
        View contentView = getContentView();
        return contentView != null ? contentView.getWidth() : 0;
    }

    /**
     * Return the context
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Return the Touch interceptor otherwise set by
     * {@link PopupWindow#setTouchInterceptor(View.OnTouchListener)}
     * @return OnTouchListener
     */
    public View.OnTouchListener getTouchInterceptor() {
        return popupView;
    }

    /**
     * Return the content layout in this popup window.
     * @return Return the content layout otherwise set by
     * {@link PopupWindow#setContentView(View)} or returned by
     * {@link #getContentView()}.
     */
    @Override
    public View getContentView() {
        return popupView.getContentView();
    }

    /**
     * Return the height of this whole popup window.
     * @return Return the contentView height rather than the whole popup window.
     */
    @Override
    public int getHeight() {
        // Callers see the content size, not the full-screen window. The result is 0 while there is
        // no content view.
        return getContentHeight();
    }

    /**
     * Return the width of this whole popup window.
     * @return Return the contentView width rather than the whole popup window.
     */
    @Override
    public int getWidth() {
        return getContentWidth();
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    /**
     * Hook called from the constructor through init(), after popupView exists and before update().
     * It runs before a subclass's own field initializers, so a subclass field that has an
     * initializer is set again after this returns.
     */
    protected void initContent() {
    }

    /**
     * You will usually call this before show().
     * @param arrowMode the mode of the arrow
     */
    public void setArrowMode(int arrowMode) {
        popupView.setArrowMode(arrowMode);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * Set contentView height; a ListView content is limited to maxListHeight.
     * Use this method instead of {@link PopupWindow#setHeight(int)}
     * @param height contentView height
     */
    public void setContentHeight(int height) {
        int contentFrameHeight = height;
        if (height == fullScreenHeight) {
            contentFrameHeight = height
                    - (popupView.getContentFrameWrapperBottomPadding()
                    + popupView.getContentFrameWrapperTopPadding());
        }

        // The title height is taken off only while the title is shown.
        if (!popupView.isTitleHidden()) {
            contentFrameHeight = contentFrameHeight - popupView.getTitleHeight();
        }
        View contentView = getContentView();
        // With maxListHeight 600, a request of 900 becomes 600, while 400 stays 400.
        if (contentView instanceof ListView) {
            //List height limited to maxListHeight
            contentFrameHeight = contentFrameHeight > maxListHeight
                    ? maxListHeight
                    : contentFrameHeight;
        }

        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = contentFrameHeight;
            contentView.setLayoutParams(lp);
        }
    }

    /**
     * Set contentView width.
     * Use this method instead of {@link PopupWindow#setWidth(int)}
     * @param width contentView width
     */
    public void setContentWidth(int width) {
        View contentView = getContentView();
        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.width = width;
            contentView.setLayoutParams(lp);
        }
    }

    /**
     * These reach PopupWindow's own size, which setWidth and setHeight no longer do.
     */
    protected void setPopupHeight(int height) {
        super.setHeight(height);
    }

    protected void setPopupWidth(int width) {
        super.setWidth(width);
    }

    /**
     * Show the popup at the location which anchor located, anchored to the anchor view.
     * @param anchor the anchor view.
     * @param xOffsetInPixels specifies offset from the anchor's start edge in pixels.
     * @param yOffsetInPixels specifies offset from the anchor's top edge in pixels.
     */
    public void showAnchored(View anchor, int xOffsetInPixels, int yOffsetInPixels) {
        // The anchor and offsets go to popupView before the window is shown. The window itself is
        // placed at 0,0 with top-start gravity, so the offsets never move the window.
        popupView.setAnchor(anchor);
        popupView.setOffset(xOffsetInPixels, yOffsetInPixels);
        showAtLocation(anchor, Gravity.TOP | Gravity.START, 0, 0);
        popupView.setAutoDismiss(autoDismiss);
        popupView.animateToShow();
    }

    @Override
    public final void setContentView(View contentView) {
        popupView.setContentView(contentView);
    }

    @Override
    public void setHeight(int height) {
        setContentHeight(height);
    }

    /**
     * Set touch interceptor to the popup.
     * @param cancelTouchOutside rule to handle touch outside events.
     */
    @Override
    public void setTouchInterceptor(View.OnTouchListener cancelTouchOutside) {
        popupView.setTouchInterceptor(cancelTouchOutside);
    }

    @Override
    public void setWidth(int width) {
        setContentWidth(width);
    }

    @Override
    public void showAsDropDown(View anchor, int xOffsetInPixels, int yOffsetInPixels) {
        // Shown as an anchored arrow popup instead of a plain drop down.
        this.showAnchored(anchor, xOffsetInPixels, yOffsetInPixels);
    }

    @Override
    public void showAsDropDown(View anchor, int xOffsetInPixels, int yOffsetInPixels, int gravity) {
        // The gravity argument is ignored.
        this.showAnchored(anchor, xOffsetInPixels, yOffsetInPixels);
    }

    /**
     * Update the contentView, only height will be respected.
     * @param x Not used
     * @param y Not used
     * @param width Not used
     * @param height the contentView height.
     * @param force passed on to the popup window update.
     */
    @Override
    public void update(int x, int y, int width, int height, boolean force) {
        // The window stays at 0,0 and wraps its content. x, y and width are dropped, and only
        // height reaches the content view.
        super.update(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, force);
        setContentHeight(height);
    }

    public ArrowPopupWindow(Context context) {
        this(context, null);
    }

    public ArrowPopupWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ArrowPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // Auto dismiss is on by default, before init() and any show.
        this.autoDismiss = true;
        init();
        // Runs after init(), so popupView gets the field's initial value 2. GuidePopupWindow reads
        // 1 as always taking the right-to-left branch and 2 as following the anchor's layout
        // direction.
        popupView.setLayoutRtlMode(layoutRtlMode);
    }
}
