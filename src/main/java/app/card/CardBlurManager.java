/*
 * Picks and animates a blurred or fallback background for a card screen, based on the device tier
 * from DeviceUtils, BlurSupport's device and feature switches, and the API level. One shared
 * instance keeps the fill colors and material token that the first blurred applyCardBlur builds.
 * applyBlurRadius then reuses them on every animation frame, so that branch must run before any
 * view-level blur animation. Every animation goes through animateBlurRadius, which drives a Folme
 * value named "blurRadius" and passes each integer frame to a listener. The listener sets either a
 * view's blur radius plus color fill, or the window's background blur radius.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.Logger;

import java.util.Collection;

import blur.BlurEffect;
import blur.BlurStyle;
import blur.BlurSupport;
import blur.ViewBlurUtils;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.theme.token.MaterialDayNightToken;
import miuix.theme.token.MaterialToken;

import gradient.BlendMode;
import gradient.ColorGradient;

import palette.DayNightColors;

public class CardBlurManager {

    private static final String TAG = "g";
    /**
     * Built lazily on the first blurred applyCardBlur and then kept. applyBlurRadius moves
     * startFill and endFill to the current progress on every frame.
     */
    private MaterialToken token;
    private ColorGradient maskColors;
    private BlurEffect.ColorStops.ColorStopsBuilder startFill;
    private BlurEffect.ColorStops.ColorStopsBuilder endFill;
    private BlurEffect.ColorStops colorStops;

    public interface BlurRadiusListener {
        void onRadiusChanged(int radius);
    }

    private CardBlurManager() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class-initialization locking guards that creation.
     */
    private static class InstanceHolder {
        private static final CardBlurManager instance = new CardBlurManager();

        static CardBlurManager instance() {
            return instance;
        }
    }

    public static CardBlurManager getInstance() {
        return InstanceHolder.instance();
    }

    /**
     * Both checks log on every call; animateEnter can call this twice for one entry.
     */
    private boolean isBlurEnabled(Context context) {
        return isDeviceEnabled() && isFeatureEnabled(context);
    }

    private boolean isDeviceEnabled() {
        boolean isEnable = BlurSupport.isEnabled();
        Logger.logWithTag(TAG, "isEnable:" + isEnable);
        return isEnable;
    }

    private boolean isFeatureEnabled(Context context) {
        boolean isFeatureEnable = BlurSupport.isFeatureEnabled(context);
        Logger.logWithTag(TAG, "isFeatureEnable:" + isFeatureEnable);
        return isFeatureEnable;
    }

    /**
     * Forwards to applyBlurRadius, so it needs the fill fields built by applyCardBlur.
     */
    private void applyBlurProgress(Context context, View view, int blurValue) {
        applyBlurRadius(context, view, blurValue);
    }

    private void applyActivityBlur(Activity activity, View view, int blurValue) {
        applyBlurRadius(activity, view, blurValue);
    }

    /**
     * Window.setBackgroundBlurRadius only exists from API 31 (S), so every caller of these three
     * wrappers checks the SDK level first.
     */
    private static void setWindowBlur(Activity activity, int radius) {
        activity.getWindow().setBackgroundBlurRadius(radius);
    }

    private static void setWindowBlurOut(Activity activity, int radius) {
        activity.getWindow().setBackgroundBlurRadius(radius);
    }

    private static void setWindowBlurFade(Activity activity, int radius) {
        activity.getWindow().setBackgroundBlurRadius(radius);
    }

    /**
     * Below S this does nothing. On S and above it sets a fixed color drawable and
     * FLAG_BLUR_BEHIND, then animates the window blur from 0 to 100 px over 500 ms.
     */
    private void applyFallbackBackground(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#664A4A4A")));
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            animateBlurRadius(500, 0, 100, radius -> setWindowBlurFade(activity, radius));
        }
    }

    /**
     * Jumps the "blurRadius" value to from, then eases it to to with sineOut over duration ms.
     * Each frame's integer value goes to listener; a null listener runs the animation with no
     * effect. Cleaning the value on complete or cancel lets the next call start from a fresh
     * state.
     */
    private void animateBlurRadius(int duration, float from, float to, BlurRadiusListener listener) {
        Folme.useValue("blurRadius")
                .setTo("blurRadius", from)
                .to("blurRadius",
                        to,
                        new AnimConfig().setEase(FolmeEase.sineOut(duration)).
                                addListeners(new TransitionListener() {
                                    @Override
                                    public void onComplete(Object toTag) {
                                        super.onComplete(toTag);
                                        Folme.clean("blurRadius");
                                    }

                                    @Override
                                    public void onCancel(Object toTag) {
                                        super.onCancel(toTag);
                                        Folme.clean("blurRadius");
                                    }

                                    @Override
                                    public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                                        UpdateInfo radiusInfo = UpdateInfo.findByName(updateList, "blurRadius");
                                        // An update batch may not contain this property; that
                                        // frame is skipped.
                                        if (radiusInfo == null) return;
                                        int current = radiusInfo.getIntValue();
                                        if (listener != null) {
                                            listener.onRadiusChanged(current);
                                        }

                                    }
                                }));
    }

    /**
     * Sets the view blur, then maps the radius onto the fill gradient. If dpToPx(context, 100)
     * returns 300, a blurValue of 150 gives progress 0.5, halfway between startFill (0) and
     * endFill (1). startFill, endFill and colorStops must already exist.
     */
    private void applyBlurRadius(Context context, View view, int blurValue) {
        ViewBlurUtils.setBlurRadius(view, blurValue);

        // Fill colors follow the radius as a fraction of the full 100dp blur
        float progress = ((float) blurValue) / DisplayUtils.dpToPx(context, 100);
        startFill.setProgress(progress);
        endFill.setProgress(progress);
        BlurSupport.applyColorFill(view, colorStops, startFill, endFill);
    }

    /**
     * Radius rises from 0 to the full 100dp value over 500 ms, so the fill progress runs from 0 to
     * 1.
     */
    private void animateBlurIn(Context context, View view) {
        animateBlurRadius(500, 0, DisplayUtils.dpToPx(context, 100), blurValue ->
                applyBlurProgress(context, view, blurValue)
        );
    }

    /**
     * Animates the entry blur down to 0 over 350 ms. The start is 100dp in pixels on a
     * blur-enabled high tier and a raw 100 otherwise. A blur-enabled high tier animates the view
     * with its fill; other high-tier devices and normal devices on S or later animate the window
     * blur. Any other tier gets no animation.
     */
    public void animateEnter(Activity activity, View root) {
        float startVal = 100;

        if (DeviceUtils.isHighAndUltraDevice() && isBlurEnabled(activity)) {
            startVal = DisplayUtils.dpToPx(activity, 100);
        }

        // The lambdas below need an effectively final copy of startVal.
        float finalStartVal = startVal;

        if (DeviceUtils.isHighAndUltraDevice()) {
            if (isBlurEnabled(activity)) {
                animateBlurRadius(350, finalStartVal, 0, blurValue ->
                        applyActivityBlur(activity, root, blurValue)
                );
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    animateBlurRadius(350, finalStartVal, 0, blurValue ->
                            setWindowBlur(activity, blurValue)
                    );
            }
        } else if (DeviceUtils.isNormalDevice()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                animateBlurRadius(350, finalStartVal, 0, blurValue ->
                        setWindowBlurOut(activity, blurValue)
                );
            }
        }
    }

    /**
     * Full blur on a blur-enabled high tier, a fallback window background on other high-tier and
     * normal devices, and a plain color resource on any other tier.
     */
    public void applyCardBlur(Activity activity, View view) {
        if (DeviceUtils.isHighAndUltraDevice()) {
            if (isBlurEnabled(activity)) {
                ViewBlurUtils.setBlurEnabled(view, true);

                // The token check guards the whole lazy setup, and each field is also null-checked
                // on its own. startFill starts at progress 0 from maskColors, and endFill at
                // progress 1 from colorStops' colors and blend modes.
                if (token == null) {
                    if (maskColors == null) {
                        maskColors=new ColorGradient.ColorGradientBuilder()
                                .setColors(new int[]{4013373}, new int[]{BlendMode.LUMINOSITY.value})
                                .build();
                    }
                    if (startFill == null) {
                        startFill = new BlurEffect.ColorStops.ColorStopsBuilder(new BlurEffect.ColorStops(maskColors.colors, maskColors.blendModes), 0.0F);
                    }
                    if (colorStops == null) {
                        colorStops = new BlurEffect.ColorStops(new int[]{1715289405}, new int[]{BlendMode.LUMINOSITY.value});
                    }

                    if (endFill == null) {
                        endFill = new BlurEffect.ColorStops.ColorStopsBuilder(new BlurEffect.ColorStops(colorStops.colors, colorStops.blendModes), 1.0F);
                    }

                    token = new MaterialToken.Builder(10, "dalmedor-mask", "switch_card_background")
                            .setColorGradient(maskColors)
                            .setBlurRadius(100)
                            .build();
                }
                // If fromToken yields null, no blur is applied and the fade-in animation does not
                // start.
                BlurEffect blurEffect = BlurEffect.fromToken(token);
                if (blurEffect != null) {
                    BlurSupport.applyBlur(view, blurEffect.getBlurResult());
                    animateBlurIn(activity, view);
                }
            } else {
                applyFallbackBackground(activity);
            }
        } else if (DeviceUtils.isNormalDevice()) {
            applyFallbackBackground(activity);
        } else {
            activity.getWindow().setBackgroundDrawableResource(R.color.switch_bg_color);
        }
    }

    /**
     * Uses the day or night blur result of a day/night token on a blur-enabled high tier, choosing
     * day when DeviceUtils reports no night mode. Every other case gets the card_blur_balance_bg
     * drawable.
     */
    public void applyBalanceBackground(Context context, View rootView) {
        if (DeviceUtils.isHighAndUltraDevice() && isBlurEnabled(context)) {
            ViewBlurUtils.setBlurEnabled(rootView, true);
            MaterialDayNightToken dayNightToken =new MaterialDayNightToken(DayNightColors.cardBalanceDay, DayNightColors.cardBalanceNight);
            BlurStyle blurStyle = BlurStyle.fromToken(dayNightToken);
            BlurEffect.BlurResult blurResult = blurStyle != null ? blurStyle.getBlurResult(!DeviceUtils.isNightMode(context)) : null;
            // When no blur result is produced, the view keeps its current background; no fallback
            // drawable is set.
            if (blurResult != null) {
                BlurSupport.applyBlur(rootView, blurResult);
            }
        } else {
            rootView.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.card_blur_balance_bg, null));
        }
    }
}
