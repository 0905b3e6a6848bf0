/*
 * Pixel, screen and layout helpers for the card pages: dp and sp conversions that round half up,
 * screen size from the default display's metrics, and card, banner and cutout-margin sizing
 * derived from those. The fingerprint-sensor lookups read system properties either reflectively
 * through android.os.SystemProperties.get(key, null) or through DeviceUtils.getProperty, and treat
 * each value as a comma-separated list. A missing value or too few parts yields false or
 * Integer.MAX_VALUE rather than an exception. The two banner config builders differ only in the
 * range they pass.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;

import java.lang.reflect.Method;

import constants.TimeConstants;
import settings.ActionBarConfig;

public class DisplayUtils {
    public static boolean isFullHdResolution() {
        Class<?> cls = ReflectionUtils.loadClass("android.os.SystemProperties");
        // The property must have at least three comma parts, and only a first part of 1080 and a
        // second of 2400 count, so "1080,2400,440" gives true. Non-numeric parts make parseInt
        // throw.
        String property = (String) ReflectionUtils.invoke(ReflectionUtils.getMethod(cls, "get", String.class, String.class), cls, "persist.sys.miui_resolution", null);
        if (property == null) {
            return false;
        }
        String[] split = property.split(",");
        if (split.length < 3) {
            return false;
        }
        return Integer.parseInt(split[0]) == 1080 && Integer.parseInt(split[1]) == 2400;
    }

    public static int dpToPx(Context context, float f) {
        // Adding 0.5 before the int cast rounds non-negative results half up: 10dp at density 2.75
        // is 27.5, which becomes 28.
        return (int) ((f * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int getCardWidth(Context context) {
        if (context == null) {
            return 0;
        }
        // Screen width minus two horizontal item margins, minus twice the base margin for the
        // screen size, then scaled by 0.63125 and truncated. With a 1080 px screen, 40 px margins
        // and a 30 px base margin this is (1080 - 80 - 60) * 0.63125 = 593.375, so 593.
        return (int) (((getScreenWidth(context) - (context.getResources().getDimensionPixelSize(R.dimen.item_card_margin_horizontal) * 2)) - (dpToPx(context, DeviceUtils.isLargeScreen(context) ? BaseActivity.baseMarginLarge : BaseActivity.baseMarginSmall) * 2)) * 0.63125f);
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Takes the second comma part of the size property, for example 150 from "150,150";
     * Integer.MAX_VALUE stands for no value.
     */
    public static int getFodHeight() {
        String property = DeviceUtils.getProperty("persist.vendor.sys.fp.fod.size.width_height");
        if (property == null) {
            return Integer.MAX_VALUE;
        }
        String[] split = property.split(",");
        if (split.length < 2) {
            return Integer.MAX_VALUE;
        }
        return Integer.parseInt(split[1]);
    }

    public static int getFodSensorY(Context context) {
        // Above Android 12 the sensor location comes from FingerprintManager.getSensorLocation,
        // called reflectively. Only an array with more than two entries is used, and index 1 is
        // the Y value; in any other case the code falls through to the system properties.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getApplicationContext().getSystemService("fingerprint");
            Object location = ReflectionUtils.invoke(ReflectionUtils.getMethod(fingerprintManager.getClass(), "getSensorLocation"), fingerprintManager);
            if (location != null && location.getClass().isArray()) {
                int[] iArr = (int[]) location;
                if (iArr.length > 2) {
                    return iArr[1];
                }
            }
        }
        String str;
        Class<?> cls = ReflectionUtils.loadClass("android.os.SystemProperties");
        Method method = ReflectionUtils.getMethod(cls, "get", String.class, String.class);
        // Devices at 1080x2400 read the ".fhd" variant of the location property, and all others
        // read the plain one; Y is the second comma part.
        if (isFullHdResolution()) {
            str = (String) ReflectionUtils.invoke(method, cls, "persist.vendor.sys.fp.fod.location.X_Y.fhd", null);
        } else {
            str = (String) ReflectionUtils.invoke(method, cls, "persist.vendor.sys.fp.fod.location.X_Y", null);
        }
        if (str == null) {
            return Integer.MAX_VALUE;
        }
        String[] split = str.split(",");
        if (split.length < 2) {
            return Integer.MAX_VALUE;
        }
        return Integer.parseInt(split[1]);
    }

    public static ActionBarConfig buildTopBannerConfig() {
        // Default period and a timeout of 600 for both banners; the top banner's range is 10 to 14
        // * ONE_DAY, while the bottom one starts at 0 and spans 7 * ONE_DAY.
        return new ActionBarConfig.Builder().setPeriod(TimeConstants.DEFAULT_PERIOD).setTimeout(600).setRange(10, TimeConstants.ONE_DAY * 14).build();
    }

    public static ActionBarConfig buildBottomBannerConfig() {
        return new ActionBarConfig.Builder().setPeriod(TimeConstants.DEFAULT_PERIOD).setTimeout(600).setRange(0, TimeConstants.ONE_DAY * 7).build();
    }

    public static int getBaseWidthPx(Context context) {
        return dpToPx(context, DeviceUtils.isLargeScreen(context) ? BaseActivity.baseMarginLarge : BaseActivity.baseMarginSmall);
    }

    public static void setBannerSize(Context context, GuideIndicatorBannerView<SwipeCardPageResourcesInfo> guideIndicatorBannerView) {
        int height;
        int width;
        // In gesture navigation on a large screen, the height is fixed by a dimension and the
        // width is 1.42 times that height. Otherwise the banner spans the screen width and the
        // height is width / 1.42, so 1080 gives 760. The view's existing LayoutParams are changed
        // in place, so the view must already have them.
        if (DeviceUtils.isGestureNavigationMode() && DeviceUtils.isLargeScreen(context)) {
            height = context.getResources().getDimensionPixelSize(R.dimen.switch_card_guide_banner_height);
            width = (int) (height * 1.42f);
        } else {
            width = getScreenWidth(context);
            height = (int) (width / 1.42f);
        }
        ViewGroup.LayoutParams layoutParams = guideIndicatorBannerView.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
    }

    public static int pxToSp(Context context, float f) {
        // Divides by scaledDensity and rounds half up: 44 px at 3.0 gives 14.67 + 0.5, which
        // becomes 15.
        return (int) ((f / context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public static void applyCutoutMargins(Context context, View view) {
        if (view == null) {
            return;
        }
        // The cast requires the view to sit in a FrameLayout. On a closed flip device running API
        // 30 or higher, the margins take the widths of the cutout's left and right bounding rects.
        // Any other device state resets them to 0, which clears margins set earlier. Below API 30
        // on a closed flip device nothing changes.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams != null) {
            if (DeviceUtils.isFlipDeviceClosed(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    DisplayCutout displayCutout = ((WindowManager) context.getSystemService("window")).getCurrentWindowMetrics().getWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        layoutParams.leftMargin = displayCutout.getBoundingRectLeft().width();
                        layoutParams.rightMargin = displayCutout.getBoundingRectRight().width();
                    }
                }
            } else {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
        }
    }

    public static int spToPx(Context context, float f) {
        return (int) ((f * context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }
}
