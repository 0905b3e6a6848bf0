/*
 * Wraps a UnionPay secure number keyboard, choosing its mode from one of three type constants and
 * styling it from app resources once, in the constructor. Afterwards callers register listeners,
 * show or hide it, read the entered value and finally call release. Every public method checks the
 * held keyboard for null first, so when no keyboard exists, calls do nothing, getInput returns an
 * empty string and hideUpSafetyKeyboard returns false.
 */
package com.miui.tsmclient.ui.bankcard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.miui.tsmclient.R;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.LogUtils;
import com.unionpay.tsmservice.mi.widget.KeyboardDrawableErrorException;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard;

public class UpSafeKeyboardManger {

  public static final int KEYBOARD_TYPE_UPPAY = 0;
  public static final int KEYBOARD_TYPE_PINBLOCK = 1;
  public static final int KEYBOARD_TYPE_CVN2 = 2;

  /**
   * Application context taken from the host and used for resources and the accessibility check;
   * the Activity itself is only handed to the keyboard constructor.
   */
  private Context mContext;
  /**
   * Null until initByType builds it and again after release.
   */
  private UPSaftyKeyboard mUpSafetyKeyboard;

  public UpSafeKeyboardManger(Activity host, int keyboardType) {
    mContext = host.getApplicationContext();
    initByType(host, keyboardType);
  }

  /**
   * Lets a caller pass one SimpleUpKeyboardListener subclass instead of five separate listeners;
   * nothing is registered when no keyboard exists.
   */
  public void setUpKeyboardListener(SimpleUpKeyboardListener listener) {
    if (mUpSafetyKeyboard != null) {
      mUpSafetyKeyboard.setOnConfirmClickListener(listener);
      mUpSafetyKeyboard.setOnEditorListener(listener);
      mUpSafetyKeyboard.setOnHideListener(listener);
      mUpSafetyKeyboard.setOnOutsideTouchListener(listener);
      mUpSafetyKeyboard.setOnShowListener(listener);
    }
  }

  public void setOnEditorListener(UPSaftyKeyboard.OnEditorListener listener) {
    if (mUpSafetyKeyboard != null){
      mUpSafetyKeyboard.setOnEditorListener(listener);
    }
  }

  public void setOnHideListener(UPSaftyKeyboard.OnHideListener listener) {
    if (mUpSafetyKeyboard != null){
      mUpSafetyKeyboard.setOnHideListener(listener);
    }
  }

  public void setOnShowListener(UPSaftyKeyboard.OnShowListener listener) {
    if (mUpSafetyKeyboard != null){
      mUpSafetyKeyboard.setOnShowListener(listener);
    }
  }

  public void setOnOutsideTouchListener(UPSaftyKeyboard.OnOutsideTouchListener listener) {
    if (mUpSafetyKeyboard != null){
      mUpSafetyKeyboard.setOnOutsideTouchListener(listener);
    }
  }

  public void setOnConfirmClickListener(UPSaftyKeyboard.OnConfirmClickListener listener) {
    if (mUpSafetyKeyboard != null){
      mUpSafetyKeyboard.setOnConfirmClickListener(listener);
    }
  }

  /**
   * Returns an empty string when no keyboard exists, so an empty result can't tell "nothing typed"
   * apart from "already released".
   */
  public String getInput() {
    if(mUpSafetyKeyboard != null){
      return mUpSafetyKeyboard.getInput();
    }
    return "";
  }

  public String getInput(String target) {
    if(mUpSafetyKeyboard != null){
      return mUpSafetyKeyboard.getInput(target);
    }
    return "";
  }

  public void showUpSafetyKeyboard() {
    if (mUpSafetyKeyboard != null) {
      mUpSafetyKeyboard.show();
    }
  }

  /**
   * Returns false both when no keyboard exists and when the keyboard itself reports false.
   */
  public boolean hideUpSafetyKeyboard() {
    if (mUpSafetyKeyboard != null) {
      return mUpSafetyKeyboard.hide();
    }
    return false;
  }

  public void clearPwd() {
    if (mUpSafetyKeyboard != null) {
      mUpSafetyKeyboard.clearPwd();
    }
  }

  /**
   * Builds the keyboard and applies all styling; a caught RemoteException or
   * KeyboardDrawableErrorException is only logged, which leaves the keyboard partly styled, or
   * null if raised while creating it.
   */
  private void initByType(Activity activity, int keyboardType) {
    Resources resources = mContext.getResources();
    try {
      // map to the UnionPay keyboard type codes
      switch (keyboardType) {
        case KEYBOARD_TYPE_UPPAY:
          mUpSafetyKeyboard = new UPSaftyKeyboard(activity, 2002);
          break;
        case KEYBOARD_TYPE_CVN2:
          mUpSafetyKeyboard = new UPSaftyKeyboard(activity, 2001);
          break;
        case KEYBOARD_TYPE_PINBLOCK:
          mUpSafetyKeyboard = new UPSaftyKeyboard(activity, 2000);
          break;
      }

      // With accessibility enabled only the number key size changes and the keyboard keeps its own
      // key images; otherwise custom images replace the digits and the delete and done keys.
      if(AccessibilityHelper.getInstance().isEnable(mContext)){
        mUpSafetyKeyboard.setNumberKeySize(resources.getDimensionPixelSize(R.dimen.up_keyboard_number_size));
      }else{
        // Each index must equal the digit shown, element 0 num_0 through element 9 num_9, so
        // reordering puts wrong images on the keys.
        Drawable[] numDrawables = {
            resources.getDrawable(R.drawable.num_0),
            resources.getDrawable(R.drawable.num_1),
            resources.getDrawable(R.drawable.num_2),
            resources.getDrawable(R.drawable.num_3),
            resources.getDrawable(R.drawable.num_4),
            resources.getDrawable(R.drawable.num_5),
            resources.getDrawable(R.drawable.num_6),
            resources.getDrawable(R.drawable.num_7),
            resources.getDrawable(R.drawable.num_8),
            resources.getDrawable(R.drawable.num_9),
        };

        mUpSafetyKeyboard.setDelKeyDrawable(resources.getDrawable(R.drawable.up_delete));
        mUpSafetyKeyboard.setDoneKeyDrawable(resources.getDrawable(R.drawable.up_done));
        mUpSafetyKeyboard.setNumberKeyDrawable(numDrawables);
      }
      // set keyboard status_bar
      mUpSafetyKeyboard.enableLightStatusBar(true);
      // set keyboard size
      mUpSafetyKeyboard.setKeyBoardSize(
              resources.getDimensionPixelSize(R.dimen.up_keyboard_width),
              resources.getDimensionPixelSize(R.dimen.up_keyboard_height)
      );
      // set keyboard background
      mUpSafetyKeyboard.setKeyboardBackground(resources.getDrawable(R.drawable.up_bg));

      // set padding
      int padding = (int) resources.getDimension(R.dimen.up_keyboard_padding);
      // Left, right and bottom share one padding value; top is 0.
      mUpSafetyKeyboard.setKeyboardPadding(padding, 0, padding, padding);

      int top_padding = (int) resources.getDimension(R.dimen.up_keyArea_top_padding);
      mUpSafetyKeyboard.setKeyAreaPadding(0, padding, 0, 0);

      mUpSafetyKeyboard.setNumKeyMargin(top_padding, top_padding);

      // set keyboard title
      mUpSafetyKeyboard.setTitleBackground(resources.getDrawable(R.drawable.up_title_bg));
      mUpSafetyKeyboard.setTitleHeight(resources.getDimensionPixelSize(R.dimen.up_keyboard_title_height));
      mUpSafetyKeyboard.setTitleText("银联安全键盘");
      mUpSafetyKeyboard.setTitleSize(resources.getDimensionPixelSize(R.dimen.up_keyboard_title_size));
      mUpSafetyKeyboard.setTitleColor(resources.getColor(R.color.up_keyboard_title_color));
      // Neither an outside touch nor the confirm key closes the keyboard, so closing is left to
      // hideUpSafetyKeyboard or release.
      mUpSafetyKeyboard.enableDismissOnOutsideTouch(false);
      mUpSafetyKeyboard.enableDismissOnConfirmClick(false);

    } catch (RemoteException e) {
      LogUtils.e("call UP keyboard error", e);
    } catch (KeyboardDrawableErrorException e) {
      LogUtils.e("UP keyboard drawable error", e);
    }
  }

  /**
   * Clears the typed value before cancelPay and then drops the reference, so later calls on this
   * manager do nothing; a second call is harmless because it finds null.
   */
  public void release() {
    if (mUpSafetyKeyboard != null) {
      mUpSafetyKeyboard.clearPwd();
      mUpSafetyKeyboard.cancelPay();
      mUpSafetyKeyboard = null;
    }
  }

  /**
   * Empty bodies for every callback, so a subclass overrides only the ones it needs and passes
   * itself to setUpKeyboardListener.
   */
  public static class SimpleUpKeyboardListener
      implements UPSaftyKeyboard.OnShowListener, UPSaftyKeyboard.OnHideListener,
      UPSaftyKeyboard.OnConfirmClickListener, UPSaftyKeyboard.OnEditorListener,
      UPSaftyKeyboard.OnOutsideTouchListener {

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onConfirmClick() {

    }

    @Override
    public void onEditorChanged(int length) {

    }

    public void onShownError(String msg1, String msg2) {

    }

    @Override
    public void onTouch(float x, float y) {

    }
  }

}
