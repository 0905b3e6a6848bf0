// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): its secure number keyboard, a plain popup keypad.
package com.unionpay.tsmservice.mi.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A popup keypad of ten digits, delete and done. The typed digits stay inside; getInput() gives
 * them hex-encoded, and getInput(pan) gives the ISO 9564 format-0 PIN block of them and the PAN.
 */
public class UPSaftyKeyboard {

    public interface OnShowListener {
        void onShow();
    }

    public interface OnHideListener {
        void onHide();
    }

    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

    public interface OnEditorListener {
        void onEditorChanged(int length);
    }

    public interface OnOutsideTouchListener {
        void onTouch(float x, float y);
    }

    private static final int MAX_LENGTH = 12;

    private final Context mContext;
    private final StringBuilder mInput = new StringBuilder();
    private final LinearLayout mRoot;
    private final TextView mTitle;
    private final GridLayout mKeys;
    private final Button[] mDigitKeys = new Button[10];
    private final Button mDelKey;
    private final Button mDoneKey;
    private final PopupWindow mPopup;
    private boolean mDismissOnOutsideTouch = true;
    private boolean mDismissOnConfirmClick = true;

    private OnShowListener mOnShowListener;
    private OnHideListener mOnHideListener;
    private OnConfirmClickListener mOnConfirmClickListener;
    private OnEditorListener mOnEditorListener;
    private OnOutsideTouchListener mOnOutsideTouchListener;

    public UPSaftyKeyboard(Context context, int type) throws RemoteException {
        mContext = context;
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mRoot.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mKeys = new GridLayout(context);
        mKeys.setColumnCount(3);
        for (int digit = 1; digit <= 9; digit++) {
            addDigitKey(digit);
        }
        mDelKey = addKey("⌫", v -> delete());
        addDigitKey(0);
        mDoneKey = addKey("OK", v -> confirm());
        mRoot.addView(mKeys, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPopup = new PopupWindow(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                if (mOnOutsideTouchListener != null) {
                    mOnOutsideTouchListener.onTouch(event.getRawX(), event.getRawY());
                }
                if (mDismissOnOutsideTouch) {
                    hide();
                }
                return true;
            }
            return false;
        });
        mPopup.setOutsideTouchable(true);
    }

    private void addDigitKey(final int digit) {
        mDigitKeys[digit] = addKey(String.valueOf(digit), v -> type(digit));
    }

    private Button addKey(String label, View.OnClickListener listener) {
        Button key = new Button(mContext);
        key.setText(label);
        key.setOnClickListener(listener);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.width = 0;
        mKeys.addView(key, params);
        return key;
    }

    private void type(int digit) {
        if (mInput.length() < MAX_LENGTH) {
            mInput.append(digit);
            editorChanged();
        }
    }

    private void delete() {
        if (mInput.length() > 0) {
            mInput.setLength(mInput.length() - 1);
            editorChanged();
        }
    }

    private void confirm() {
        if (mOnConfirmClickListener != null) {
            mOnConfirmClickListener.onConfirmClick();
        }
        if (mDismissOnConfirmClick) {
            hide();
        }
    }

    private void editorChanged() {
        if (mOnEditorListener != null) {
            mOnEditorListener.onEditorChanged(mInput.length());
        }
    }

    public void setNumberKeySize(int size) {
        for (Button key : mDigitKeys) {
            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void setNumberKeyDrawable(Drawable[] drawables) throws KeyboardDrawableErrorException {
        if (drawables == null || drawables.length != 10) {
            throw new KeyboardDrawableErrorException("ten digit drawables are needed");
        }
        for (int digit = 0; digit < 10; digit++) {
            setKeyDrawable(mDigitKeys[digit], drawables[digit]);
        }
    }

    public void setDelKeyDrawable(Drawable drawable) throws KeyboardDrawableErrorException {
        setKeyDrawable(mDelKey, drawable);
    }

    public void setDoneKeyDrawable(Drawable drawable) throws KeyboardDrawableErrorException {
        setKeyDrawable(mDoneKey, drawable);
    }

    private static void setKeyDrawable(Button key, Drawable drawable) throws KeyboardDrawableErrorException {
        if (drawable == null) {
            throw new KeyboardDrawableErrorException("missing key drawable");
        }
        key.setText("");
        key.setBackground(drawable);
    }

    public void enableLightStatusBar(boolean light) {
    }

    public void setKeyBoardSize(int width, int height) {
        mPopup.setWidth(width);
        mPopup.setHeight(height);
    }

    public void setKeyboardBackground(Drawable background) {
        mRoot.setBackground(background);
    }

    public void setKeyboardPadding(int left, int top, int right, int bottom) {
        mRoot.setPadding(left, top, right, bottom);
    }

    public void setKeyAreaPadding(int left, int top, int right, int bottom) {
        mKeys.setPadding(left, top, right, bottom);
    }

    public void setNumKeyMargin(int horizontal, int vertical) {
        for (int i = 0; i < mKeys.getChildCount(); i++) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mKeys.getChildAt(i).getLayoutParams();
            params.setMargins(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2);
        }
        mKeys.requestLayout();
    }

    public void setTitleBackground(Drawable background) {
        mTitle.setBackground(background);
    }

    public void setTitleHeight(int height) {
        mTitle.setHeight(height);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setTitleSize(int size) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void enableDismissOnOutsideTouch(boolean enable) {
        mDismissOnOutsideTouch = enable;
    }

    public void enableDismissOnConfirmClick(boolean enable) {
        mDismissOnConfirmClick = enable;
    }

    public void setOnShowListener(OnShowListener listener) {
        mOnShowListener = listener;
    }

    public void setOnHideListener(OnHideListener listener) {
        mOnHideListener = listener;
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        mOnConfirmClickListener = listener;
    }

    public void setOnEditorListener(OnEditorListener listener) {
        mOnEditorListener = listener;
    }

    public void setOnOutsideTouchListener(OnOutsideTouchListener listener) {
        mOnOutsideTouchListener = listener;
    }

    public boolean show() {
        if (mPopup.isShowing() || !(mContext instanceof Activity)) {
            return false;
        }
        View anchor = ((Activity) mContext).getWindow().getDecorView();
        mPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        if (mOnShowListener != null) {
            mOnShowListener.onShow();
        }
        return true;
    }

    public boolean hide() {
        if (!mPopup.isShowing()) {
            return false;
        }
        mPopup.dismiss();
        if (mOnHideListener != null) {
            mOnHideListener.onHide();
        }
        return true;
    }

    /** The typed digits, hex-encoded. */
    public String getInput() {
        return toHex(mInput.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** ISO 9564 format-0 PIN block of the typed PIN and the PAN, as hex. */
    public String getInput(String pan) {
        String pin = mInput.toString();
        if (pan == null || !pan.matches("\\d{13,19}") || pin.length() < 4) {
            return getInput();
        }
        StringBuilder pinField = new StringBuilder(String.format(Locale.US, "0%X", pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            int a = Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16);
            int b = Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16);
            block[i] = (byte) (a ^ b);
        }
        return toHex(block);
    }

    public void clearPwd() {
        if (mInput.length() > 0) {
            mInput.setLength(0);
            editorChanged();
        }
    }

    public void cancelPay() {
        mInput.setLength(0);
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b));
        }
        return hex.toString();
    }
}
