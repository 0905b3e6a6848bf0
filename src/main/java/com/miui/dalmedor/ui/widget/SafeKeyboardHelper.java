/*
 * Puts a custom in-app keyboard (SafeKeyboardView) beneath an input view through static helpers.
 * attachKeyboardTo registers focus, key, touch and attach listeners on the view. The first time a
 * window needs the keyboard, showKeyboard rewraps the activity content: the original content
 * children move into a new FrameLayout that takes over the android.R.id.content id, and that
 * FrameLayout sits beside the inflated keyboard in a container chosen from the window's soft input
 * mode. The keyboard is always looked up by R.id.keyboard from the root view, so all attached
 * views in one window hierarchy share one keyboard. A static listener list receives broadcasts
 * from notifyKeyboardVisibility.
 */
package com.miui.dalmedor.ui.widget;

import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import androidx.core.graphics.Insets;

public class SafeKeyboardHelper {

    static SafeKeyboardView getKeyboardView(@NonNull View focusedView) {
        return findKeyboardView(focusedView);
    }

    static void onFocusLost(@NonNull View focusedView) {
        hideKeyboardIfVisible(focusedView);
    }

    static void onFocusGained(@NonNull View focusedView) {
        applyAdjustResize(focusedView);
    }

    /**
     * Read back from the keyboard view's tag by restoreInputModeFromTag, which casts the tag to
     * this type. Any other object stored as that tag would fail the cast.
     */
    private static class SavedInputState {
        private int softInputMode;

        static int getSoftInputMode(SavedInputState state) {
            return state.softInputMode;
        }
    }

    /**
     * Holds the new wrapper container and the layout params for its two children. Both params are
     * built to match the container type picked in the constructor, so they can only be added to
     * that container.
     */
    private static class KeyboardContainer {
        private ViewGroup container;

        private MarginLayoutParams keyboardParams;
        private MarginLayoutParams contentParams;

        public KeyboardContainer(Context context, int softInputMode) {
            // With ADJUST_NOTHING, a FrameLayout overlays the keyboard at the bottom over
            // full-height content. Any other mode uses a vertical LinearLayout in which the
            // content has weight 1 and shrinks to make room. For example, softInputMode 0 (no
            // activity found) masks to ADJUST_UNSPECIFIED, which is not ADJUST_NOTHING, so the
            // LinearLayout is chosen.
            if ((softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                container = new FrameLayout(context);
                keyboardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                container = linearLayout;
                keyboardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            }
            container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                @NonNull
                public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                    // Root insets are read rather than the passed ones. The bottom of the system
                    // bars and display cutout becomes the keyboard's bottom margin, keeping the
                    // keys above the navigation bar. The insets are returned unconsumed, so
                    // children still receive them.
                    final WindowInsetsCompat compat = ViewCompat.getRootWindowInsets(v);
                    if (compat == null) {
                        return insets;
                    }
                    Insets safeInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    MarginLayoutParams lp = keyboardParams;
                    lp.bottomMargin = safeInsets.bottom;

                    return insets;
                }
            });
        }

        private void wrapContent(View focusedView) {
            // Assumes the root has an android.R.id.content ViewGroup whose layout params are
            // MarginLayoutParams. Both casts fail otherwise.
            ViewGroup contentParent = (ViewGroup) focusedView.getRootView().findViewById(android.R.id.content);
            ArrayList<View> views = new ArrayList<>();
            for (int i = 0; i < contentParent.getChildCount(); i++) {
                views.add(contentParent.getChildAt(i));
            }

            contentParent.removeAllViews();
            // The id is cleared so the new FrameLayout can take android.R.id.content without two
            // views sharing it. Later lookups by that id then reach the inner parent.
            contentParent.setId(View.NO_ID);

            MarginLayoutParams lp = (MarginLayoutParams) contentParent.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            int leftMargin = lp.leftMargin;
            int rightMargin = lp.rightMargin;
            int topMargin = lp.topMargin;
            int bottomMargin = lp. bottomMargin;
            // The old parent's margins move onto the inner content params, and its padding and
            // background later move onto the new parent. The app content keeps its placement while
            // the old parent spans the whole window for the container.
            lp.setMargins(0, 0, 0, 0);
            MarginLayoutParams contentLayoutParams = contentParams;
            contentLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            contentParent.addView(container);
            int paddingLeft = contentParent.getPaddingLeft();
            int paddingRight = contentParent.getPaddingRight();
            int paddingTop = contentParent.getPaddingTop();
            int paddingBottom = contentParent.getPaddingBottom();
            contentParent.setPadding(0, 0, 0, 0);
            Drawable background = contentParent.getBackground();
            contentParent.setBackground(new ColorDrawable(Color.TRANSPARENT));

            final FrameLayout newContentParent = new FrameLayout(focusedView.getContext());
            for (View view : views) {
                newContentParent.addView(view);
            }
            newContentParent.setId(android.R.id.content);
            newContentParent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            newContentParent.setBackground(background);
            // Index 0 places the content before the keyboard. In the LinearLayout this puts it
            // above the keyboard; in the FrameLayout it is drawn beneath the keyboard.
            container.addView(newContentParent, 0, contentParams);
        }

        private void addKeyboardView(View focusedView) {
            SafeKeyboardView keyboardView = (SafeKeyboardView) LayoutInflater.from(focusedView.getContext()).inflate(R.layout.mi_safe_keyboard, null);
            container.addView(keyboardView, keyboardParams);
        }

        private LayoutTransition createLayoutTransition(Context context) {
            final LayoutTransition layoutTransition = new LayoutTransition();
            // Siblings resize without animation, while the keyboard's own appearing and
            // disappearing slide in and out with no start delay.
            layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            ObjectAnimator showAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.safe_keyboard_slide_bottom_enter);
            layoutTransition.setAnimator(LayoutTransition.APPEARING, showAnimator);
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
            ObjectAnimator hideAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.safe_keyboard_slide_bottom_exit);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, hideAnimator);
            layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

            return layoutTransition;
        }

        /**
         * The layout transition is set only after both children are added, so building the
         * hierarchy is not animated and only later visibility changes are.
         */
        public void install(View focusedView) {
            addKeyboardView(focusedView);
            wrapContent(focusedView);
            LayoutTransition layoutTransition = createLayoutTransition(focusedView.getContext());
            container.setLayoutTransition(layoutTransition);
        }
    }
    private static SafeKeyboardView findKeyboardView(View focusedView) {
        return (SafeKeyboardView) focusedView.getRootView().findViewById(R.id.keyboard);
    }

    /**
     * Only one layer of android.view.ContextThemeWrapper is unwrapped. Any other context yields
     * null, and callers then skip window changes.
     */
    private static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    private static int getSoftInputMode(@NonNull Activity activity) {
        return activity.getWindow().getAttributes().softInputMode;
    }

    public static void hideKeyboard(View focusedView) {
        hideKeyboardIfVisible(focusedView);
    }

    private static void hideKeyboardIfVisible(@NonNull View focusedView) {
        SafeKeyboardView keyboardView = findKeyboardView(focusedView);
        if (keyboardView != null && keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.hide();
        }
    }

    private static void wrapWithKeyboardContainer(@NonNull View focusedView) {
        Context context = focusedView.getContext();
        Activity activity = findActivity(context);
        // Stays 0 without an activity, which selects the LinearLayout container.
        int softInputMode = 0;
        if (activity != null) {
            softInputMode = getSoftInputMode(activity);
        }

        KeyboardContainer container = new KeyboardContainer(context, softInputMode);
        container.install(focusedView);
    }

    public static boolean isKeyboardVisible(@NonNull View focusedView) {
        View keyboardView = focusedView.getRootView().findViewById(R.id.keyboard);
        return keyboardView != null && keyboardView.getVisibility() == View.VISIBLE;
    }

    public interface SoftKeyboardListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    /**
     * Created on the first addListener call. Being static, registrations are shared across all
     * windows and stay until removeListener removes them.
     */
    private static List<SafeKeyboardHelper.SoftKeyboardListener> listeners;

    public static void notifyKeyboardVisibility(boolean visible) {
        if (!CollectionUtils.isListEmpty(listeners)) {
            for (SafeKeyboardHelper.SoftKeyboardListener listener : listeners) {
                listener.onKeyboardVisibilityChanged(visible);
            }
        }
    }

    private static void applyAdjustResize(View focusedView) {
        Activity activity = findActivity(focusedView.getContext());
        if (activity != null) {
            // Replaces the whole soft input mode with STATE_ALWAYS_HIDDEN, so the system keyboard
            // stays hidden and any earlier adjust flags are dropped.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public static void attachKeyboardTo(View focusedView) {
        focusedView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // showKeyboard runs first so the container and keyboard exist. toggleKeyboard
                    // then relies on finding a non-null keyboard.
                    showKeyboard(v);
                    onFocusGained(v);
                    toggleKeyboard(v);
                } else {
                    restoreInputMode(v);
                    onFocusLost(v);
                }
            }
        });

        focusedView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while the keyboard is visible and allows hiding. Otherwise
                // it falls through to normal handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    SafeKeyboardView keyboardView = getKeyboardView(v);
                    if (keyboardView != null && keyboardView.isHideEnabled() && isKeyboardVisible(v)) {
                        onFocusLost(v);
                        return true;
                    }
                }
                return false;
            }
        });

        focusedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on an already focused view brings the keyboard back. Returning false lets
                // normal touch handling, such as focus and cursor placement, continue.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toggleKeyboard(v);
                }
                return false;
            }
        });

        focusedView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // showKeyboard may rebuild the content hierarchy with removeAllViews, which can
                // drop focus, so the previously focused view asks for it again.
                View oldFocusedView = v.getRootView().findFocus();
                showKeyboard(v);
                if (oldFocusedView != null) {
                    oldFocusedView.requestFocus();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                SafeKeyboardView keyboardView = getKeyboardView(v);
                if (keyboardView != null) {
                    keyboardView.detach();
                }
            }
        });
    }

    public static void removeListener(SafeKeyboardHelper.SoftKeyboardListener listener) {
        if (!CollectionUtils.isListEmpty(listeners)) {
            listeners.remove(listener);
        }
    }

    private static void restoreInputMode(View focusedView) {
        restoreInputModeFromTag(focusedView);
    }

    private static void restoreInputModeFromTag(@NonNull View focusedView) {
        SafeKeyboardView keyBoardView = findKeyboardView(focusedView);
        if (keyBoardView == null) {
            return;
        }
        Object obj = keyBoardView.getTag();
        if (obj == null) {
            return;
        }
        // The tag is cleared once its mode is applied, so each saved state restores at most once.
        SavedInputState savedState = (SafeKeyboardHelper.SavedInputState) obj;
        Activity activity = findActivity(focusedView.getContext());
        if (activity != null) {
            activity.getWindow().setSoftInputMode(SafeKeyboardHelper.SavedInputState.getSoftInputMode(savedState));
        }

        keyBoardView.setTag(null);
    }

    static void showKeyboard(View focusedView) {
        SafeKeyboardView keyboardView = findKeyboardView(focusedView);
        if (keyboardView == null) {
            // On first use the container is built. The second lookup then depends on the inflated
            // mi_safe_keyboard root carrying the id R.id.keyboard; if it does not, attachTo
            // receives null.
            wrapWithKeyboardContainer(focusedView);
            keyboardView = findKeyboardView(focusedView);
        }
        keyboardView.attachTo(focusedView);

    }

    public static void toggleKeyboard(View focusedView) {
        SafeKeyboardView keyboardView = findKeyboardView(focusedView);
        // Precondition: showKeyboard has already run for this window, since the keyboard is used
        // without a null check. It is re-shown when bound to a different view or when it, or any
        // ancestor, is not shown.
        if (!keyboardView.isAttachedView(focusedView) || !keyboardView.isShown()) {
            keyboardView.attachAndShow(focusedView);
        }
    }

    public static void addListener(SafeKeyboardHelper.SoftKeyboardListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }
}
