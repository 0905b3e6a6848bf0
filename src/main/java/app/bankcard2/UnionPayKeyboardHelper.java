/*
 * Wraps the UnionPay secure keyboard widget. The constructor picks a keyboard variant from an
 * integer type and styles it from app resources. Callers then show it, read the entered text
 * (plain or with an encryption key), clear it, hide it and finally release it. Every public method
 * first reads the keyboard field and does nothing, or returns an empty string or false, when it is
 * null. That happens when the type was not recognized, when the library constructor threw, or
 * after release.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.Logger;
import com.unionpay.tsmservice.mi.widget.KeyboardDrawableErrorException;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard.OnConfirmClickListener;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard.OnEditorListener;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard.OnHideListener;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard.OnOutsideTouchListener;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard.OnShowListener;

public class UnionPayKeyboardHelper {
    /**
     * Application context rather than the activity; used for resource lookups and the TalkBack
     * check.
     */
    private Context appContext;

    private UPSaftyKeyboard keyboard;

    /**
     * The activity goes to the library constructor, while only its application context is stored.
     */
    public UnionPayKeyboardHelper(Activity activity, int keyboardType) {
        this.appContext = activity.getApplicationContext();
        initKeyboard(activity, keyboardType);
    }

    /**
     * Library failures are logged and swallowed, so the field may end up null or hold a partly
     * styled keyboard if an exception came after construction.
     */
    private void initKeyboard(Activity activity, int type) {
        Resources resources = this.appContext.getResources();
        try {
            // Only types 0, 1 and 2 assign the keyboard, each to a different library constant; any
            // other value leaves the field null.
            switch (type) {
                case 0:
                    this.keyboard = new UPSaftyKeyboard(activity, 2002);
                    break;
                case 1:
                    this.keyboard = new UPSaftyKeyboard(activity, 2000);
                    break;
                case 2:
                    this.keyboard = new UPSaftyKeyboard(activity, 2001);
                    break;
            }
            // With TalkBack on, keys keep the library's own rendering and only the number key size
            // is set. Otherwise ten digit drawables are supplied, with index n showing digit n,
            // along with custom delete and done images.
            if (AccessibilityHelper.getInstance().isTalkBackEnabled(this.appContext)) {
                this.keyboard.setNumberKeySize(resources.getDimensionPixelSize(R.dimen.up_keyboard_number_size));
            } else {
                Drawable[] drawables = new Drawable[]{resources.getDrawable(R.drawable.num_0), resources.getDrawable(R.drawable.num_1), resources.getDrawable(R.drawable.num_2), resources.getDrawable(R.drawable.num_3), resources.getDrawable(R.drawable.num_4), resources.getDrawable(R.drawable.num_5), resources.getDrawable(R.drawable.num_6), resources.getDrawable(R.drawable.num_7), resources.getDrawable(R.drawable.num_8), resources.getDrawable(R.drawable.num_9)};
                this.keyboard.setDelKeyDrawable(resources.getDrawable(R.drawable.up_delete));
                this.keyboard.setDoneKeyDrawable(resources.getDrawable(R.drawable.up_done));
                this.keyboard.setNumberKeyDrawable(drawables);
            }
            this.keyboard.enableLightStatusBar(true);
            this.keyboard.setKeyBoardSize(-1, resources.getDimensionPixelSize(R.dimen.up_keyboard_height));
            this.keyboard.setKeyboardBackground(resources.getDrawable(R.drawable.up_bg));
            // The dimension is truncated to int and reused for the left, right and bottom keyboard
            // padding and for the key area's top padding.
            int pv = (int) resources.getDimension(R.dimen.up_keyboard_padding);
            this.keyboard.setKeyboardPadding(pv, 0, pv, pv);
            // This value feeds both number-key margins, not the key area padding.
            int keyAreaMargin = (int) resources.getDimension(R.dimen.up_keyArea_top_padding);
            this.keyboard.setKeyAreaPadding(0, pv, 0, 0);
            this.keyboard.setNumKeyMargin(keyAreaMargin, keyAreaMargin);
            this.keyboard.setTitleBackground(resources.getDrawable(R.drawable.up_title_bg));
            this.keyboard.setTitleHeight(resources.getDimensionPixelSize(R.dimen.up_keyboard_title_height));
            this.keyboard.setTitleText("银联安全键盘");
            this.keyboard.setTitleSize(resources.getDimensionPixelSize(R.dimen.up_keyboard_title_size));
            this.keyboard.setTitleColor(resources.getColor(R.color.up_keyboard_title_color));
            // A touch outside dismisses the keyboard but confirm does not, so a caller that wants
            // it gone after confirming must call hideKeyboard itself.
            this.keyboard.enableDismissOnOutsideTouch(true);
            this.keyboard.enableDismissOnConfirmClick(false);
        } catch (RemoteException exc) {
            Logger.error("call UP keyboard error", exc);
        } catch (KeyboardDrawableErrorException exc) {
            Logger.error("UP keyboard drawable error", exc);
        }
    }

    /**
     * Clears the entered digits but leaves the keyboard shown and the listeners attached.
     */
    public void clear() {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.clearPwd();
        }
    }

    public String getInput() {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        // Returns an empty string with no keyboard, which cannot be told apart from an empty
        // entry.
        return uPSaftyKeyboard != null ? uPSaftyKeyboard.getInput() : "";
    }

    /**
     * encKey is handed to the library's keyed getInput overload, and the form of the result is up
     * to the library.
     */
    public String getInputByKey(String encKey) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        return uPSaftyKeyboard != null ? uPSaftyKeyboard.getInput(encKey) : "";
    }

    /**
     * Returns false both when there is no keyboard and when the library's hide returns false.
     */
    public boolean hideKeyboard() {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        return uPSaftyKeyboard != null && uPSaftyKeyboard.hide();
    }

    /**
     * The order matters. setListener(null) must run while the field is still set, because it is a
     * no-op once the field is null. Afterwards every method becomes a no-op, and a second release
     * does nothing.
     */
    public void release() {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.clearPwd();
            this.keyboard.cancelPay();
            setListener(null);
            this.keyboard = null;
        }
    }

    /**
     * One object is registered for all five callback kinds; passing null detaches them all.
     */
    public void setListener(EmptyKeyboardListener keyboardListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnConfirmClickListener(keyboardListener);
            this.keyboard.setOnEditorListener(keyboardListener);
            this.keyboard.setOnHideListener(keyboardListener);
            this.keyboard.setOnOutsideTouchListener(keyboardListener);
            this.keyboard.setOnShowListener(keyboardListener);
        }
    }

    public void show() {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.show();
        }
    }

    /**
     * Each single setter replaces only its own slot, so it can override what setListener
     * installed.
     */
    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnConfirmClickListener(onConfirmClickListener);
        }
    }

    public void setOnEditorListener(OnEditorListener onEditorListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnEditorListener(onEditorListener);
        }
    }

    public void setOnHideListener(OnHideListener onHideListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnHideListener(onHideListener);
        }
    }

    public void setOnOutsideTouchListener(OnOutsideTouchListener onOutsideTouchListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnOutsideTouchListener(onOutsideTouchListener);
        }
    }

    public void setOnShowListener(OnShowListener onShowListener) {
        UPSaftyKeyboard uPSaftyKeyboard = this.keyboard;
        if (uPSaftyKeyboard != null) {
            uPSaftyKeyboard.setOnShowListener(onShowListener);
        }
    }

    /** No-op implementation of all keyboard callbacks; subclasses override what they need. */
    public static class EmptyKeyboardListener implements OnShowListener, OnHideListener, OnConfirmClickListener, OnEditorListener, OnOutsideTouchListener {
        @Override
        public void onConfirmClick() {
        }

        @Override
        public void onEditorChanged(int length) {
        }

        @Override
        public void onHide() {
        }

        public void onResult(String result, String msg) {
        }

        @Override
        public void onShow() {
        }

        /**
         * Receives the touch coordinates reported by the library for a touch outside the keyboard.
         */
        @Override
        public void onTouch(float px, float py) {
        }
    }
}
