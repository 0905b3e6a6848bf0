/*
 * A numeric keypad that turns taps into KeyEvents and writes them to the InputConnection of the
 * view it is attached to. attachTo gets a fresh connection from the anchor and reads the extended
 * input type from its extras to set up the special key. attachAndShow either shows at once or, if
 * the system soft input is visible, hides that first and waits for the watcher to report it gone.
 * Keys use touch listeners normally and click listeners under TalkBack; each key's tag holds the
 * key code it sends. Holding delete repeats deletes on a Handler until release.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Numeric on-screen keyboard that sends key events to the input connection of the attached view.
 */
public class SafeKeyboardView extends LinearLayout {
    /**
     * The order matches keyboard_num_key_text_array: entry i labels key i, ending with the special
     * key.
     */
    private static final int[] keyIds = new int[]{
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9, R.id.key_special
    };

    /**
     * View whose connection receives key events; null after detach, which makes show return early.
     */
    private View anchorView;
    private InputConnection inputConnection;
    private Drawable barBackground;
    private boolean hideEnabled;

    private MiuiDigitFontTextView specialKey;
    private ImageButton deleteKey;
    private ImageView hideIcon;
    private KeyboardWatcher softInputHelper;
    /**
     * Set when a show was asked for while the system soft input was visible; cleared when the
     * deferred show runs.
     */
    private boolean waitingShow;
    /**
     * Last system soft input visibility reported by the watcher.
     */
    private boolean softInputVisible;

    public SafeKeyboardView(Context context) {
        super(context);
    }
    /**
     * Sends one delete press and release, then reschedules itself at the system key-repeat delay
     * until the delete touch ends and removes it.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, parseKeyCode(deleteKey));
            inputConnection.sendKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, parseKeyCode(deleteKey));
            inputConnection.sendKeyEvent(upEvent);
            repeatHandler.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
        }
    };
    /**
     * Non-null only while a long-press repeat runs; also stops a second repeat from starting.
     */
    private Handler repeatHandler;
    /**
     * Maps touch down and up to key down and up and ignores other actions; returns false, so the
     * key view still processes the touch itself.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            KeyEvent keyEvent = null;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, parseKeyCode(v));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                keyEvent = new KeyEvent(KeyEvent.ACTION_UP, parseKeyCode(v));
            }

            if (keyEvent != null && inputConnection != null) {
                inputConnection.sendKeyEvent(keyEvent);
            }
            return false;
        }
    };
    /**
     * Under TalkBack, one click sends a full press and release pair.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, parseKeyCode(v));
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, parseKeyCode(v));
            if (inputConnection != null) {
                inputConnection.sendKeyEvent(downEvent);
                inputConnection.sendKeyEvent(upEvent);
            }
        }
    };
    private OnClickListener hideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
        }
    };
    /**
     * On hide, runs the show that attachAndShow deferred.
     */
    private KeyboardWatcher.OnKeyboardVisibilityListener softInputListener = new KeyboardWatcher.OnKeyboardVisibilityListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean visible) {
            if (visible) {
                softInputVisible = true;
            } else {
                softInputVisible = false;
                // The system keyboard is gone, so the deferred safe keyboard can be shown now
                if (waitingShow) {
                    waitingShow = false;
                    show();
                }
            }
        }
    };

    public SafeKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafeKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SafeKeyboardView, 0, 0);
        barBackground = a.getDrawable(R.styleable.SafeKeyboardView_keyboardBarBackground);
        // hideEnabled defaults to true.
        hideEnabled = a.getBoolean(R.styleable.SafeKeyboardView_keyboardHideEnabled, true);
        a.recycle();

        // The watcher reports system soft input visibility to softInputListener; the listener is
        // removed in onDetachedFromWindow.
        softInputHelper = new KeyboardWatcher(this);
        softInputHelper.addLayoutListener(softInputListener);
    }

    /**
     * Each key's tag must be a decimal key code string; updateSpecialKey rewrites the special
     * key's tag.
     */
    private int parseKeyCode(View v) {
        return Integer.parseInt((String) v.getTag());
    }

    private void initKeys() {
        String[] keyArray = getContext().getResources().getStringArray(R.array.keyboard_num_key_text_array);
        for (int i = 0; i < keyIds.length; i++) {
            View keyView = findViewById(keyIds[i]);
            // Labels stop where the text array ends; keys past it keep their layout text.
            if (i < keyArray.length) {
                ((MiuiDigitFontTextView) keyView).setText(keyArray[i]);
            }
            // TalkBack state is checked once here, at inflation, to choose click or touch
            // handling.
            if (AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
                keyView.setOnClickListener(clickListener);
            } else {
                keyView.setOnTouchListener(touchListener);
                keyView.setOnClickListener(null);
            }
        }
        View barView = findViewById(R.id.keyboard_bar);
        specialKey = findViewById(R.id.key_special);
        deleteKey = findViewById(R.id.key_del);
        hideIcon = findViewById(R.id.hide_icon);
        if (barBackground != null) {
            barView.setBackground(barBackground);
        }
        // When hiding is enabled, the whole bar closes the keyboard; otherwise the icon is
        // INVISIBLE, which keeps its space in the layout.
        if (isHideEnabled()) {
            barView.setOnClickListener(hideClickListener);
            hideIcon.setVisibility(View.VISIBLE);
        } else {
            hideIcon.setVisibility(View.INVISIBLE);
        }
        // A long press starts the repeat only if none is running; returning true consumes the long
        // click.
        deleteKey.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (repeatHandler == null) {
                    repeatHandler = new Handler();
                    repeatHandler.post(repeatRunnable);
                }
                return true;
            }
        });
        if (AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
            deleteKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, parseKeyCode(v));
                    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, parseKeyCode(v));
                    inputConnection.sendKeyEvent(downEvent);
                    inputConnection.sendKeyEvent(upEvent);
                }
            });
        } else {
            deleteKey.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    KeyEvent keyEvent = null;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, parseKeyCode(v));
                            inputConnection.sendKeyEvent(keyEvent);
                            break;
                        // CANCEL is handled like UP, so an interrupted press still sends a release
                        // and stops the repeat.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, parseKeyCode(v));
                            inputConnection.sendKeyEvent(keyEvent);
                            if (repeatHandler != null) {
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /* package */ boolean isHideEnabled() {
        return hideEnabled;
    }

    private void show() {
        if (anchorView == null) {
            return;
        }
        // Resets translation and enables the view, then focuses the anchor and reports visible
        // through SafeKeyboardHelper.
        setVisibility(View.VISIBLE);
        setTranslationY(0);
        setEnabled(true);
        anchorView.requestFocus();
        SafeKeyboardHelper.notifyKeyboardVisibility(true);
    }

    private void updateSpecialKey(int extendedInputType) {
        // Type 0 disables and blanks the special key, 1 makes it send KEYCODE_X and 2
        // KEYCODE_NUMPAD_DOT; any other value leaves it unchanged.
        switch (extendedInputType) {
            case 0:
                specialKey.setEnabled(false);
                specialKey.setText("");
                break;
            case 1:
                specialKey.setEnabled(true);
                specialKey.setText(getContext().getString(R.string.key_text_x));
                specialKey.setTag(String.valueOf(KeyEvent.KEYCODE_X));
                break;
            case 2:
                specialKey.setEnabled(true);
                specialKey.setText(getContext().getString(R.string.key_text_dot));
                specialKey.setTag(String.valueOf(KeyEvent.KEYCODE_NUMPAD_DOT));
                break;
        }
    }

    /* package */ void attachTo(View view) {
        anchorView = view;
        // The anchor fills this new EditorInfo in onCreateInputConnection, which is how the
        // extended type stored in its input extras arrives here; without extras the type stays 0.
        EditorInfo newInfo = new EditorInfo();
        inputConnection = anchorView.onCreateInputConnection(newInfo);
        int extendedInputType = 0;
        if (newInfo.extras != null) {
            extendedInputType = newInfo.extras.getInt("com.dalmedor.input_extra.extended_input_type");
        }
        updateSpecialKey(extendedInputType);
    }

    /* package */ void detach() {
        anchorView = null;
    }

    /* package */ void hide() {
        setVisibility(View.GONE);
        setEnabled(false);
        SafeKeyboardHelper.notifyKeyboardVisibility(false);
    }

    /* package */ boolean isAttachedView(View view) {
        // Compares by identity.
        return anchorView != null && anchorView == view;
    }

    /* package */ void attachAndShow(View view) {
        attachTo(view);
        // With the system soft input visible, it is hidden first, and the show waits for
        // softInputListener's hidden callback.
        if (softInputVisible) {
            waitingShow = true;
            ViewUtils.setSoftInputVisible(view.getContext(), view, false);
        } else {
            show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        softInputHelper.removeLayoutListener();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Keys are wired only after inflation, when findViewById can reach the children.
        initKeys();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // When the window becomes visible again with an anchor set, the keyboard is shown for it
        // through SafeKeyboardHelper; visibility is reported only if this view is actually shown.
        if (visibility == View.VISIBLE && anchorView != null) {
            SafeKeyboardHelper.showKeyboard(anchorView);
            if (isShown()) {
                SafeKeyboardHelper.notifyKeyboardVisibility(true);
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }
}
