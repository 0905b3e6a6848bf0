/*
 * Static helpers for Android UI work: fragment transactions on a FragmentActivity, margins,
 * padding and sizes read from dimension resources, toasts, dialogs, soft input, intents to system
 * and store pages, and split-screen embedding rules. Fragments are tagged with their class name
 * when added, so findFragmentByClass, showFragmentByClass and removeFragmentByClass can find them
 * again later. Several calls reach hidden framework or library members by reflection and log
 * failures instead of throwing. These members are the transition map, toast window params, MIUI
 * intent flags and RecyclerView's GapWorker. The class holds no state, and many later methods are
 * thin aliases that forward to an earlier one.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.DimenRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.window.embedding.ActivityFilter;
import androidx.window.embedding.ActivityRule;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.FragmentSwitcher;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miuix.appcompat.app.ProgressDialog;

public class ViewUtil {
    public static void removeRunningTransitions(View view) {
        if(view == null) return;
        try {
            // Reaches the framework's hidden static getRunningTransitions by reflection; the
            // returned map is keyed by the view group whose transitions are running.
            Class<?> transitionManager = ReflectionUtils.findClass("android.transition.TransitionManager");
            Method getRunningTransitions = transitionManager.getDeclaredMethod("getRunningTransitions");
            getRunningTransitions.setAccessible(true);
            Object result = getRunningTransitions.invoke(null);
            // Removing the key drops the transitions recorded for this view. Any other result type
            // is left alone, and any reflection failure is only logged.
            if (result instanceof ArrayMap) {
                ((ArrayMap<?, ?>) result).remove(view);
            }
        } catch (Exception e) {
            Logger.logException("removeRunningTransitions", e);
        }
    }

    public static void replaceFragment(FragmentActivity activity, int containerId, Fragment fragment,
                                       boolean withTransition) {
        replaceFragmentInContainer(activity, containerId, fragment, false, false, withTransition);
    }

    /**
     * Shared path for replaceFragment, replaceContentFragmentWithOptions and showFragment; a null
     * activity makes the whole call a no-op.
     */
    public static void replaceFragmentInContainer(FragmentActivity activity, int containerId, Fragment fragment,
                                                  boolean popAllBack, boolean addToBackStack, boolean withTransition) {
        if(activity == null) return;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (popAllBack) {
            // popBackStack() pops the top back-stack entry. It is queued like the commit below, so
            // the pop runs before the replace.
            fragmentManager.popBackStack();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (withTransition) {
            // The four animators are looked up by name: enter and exit for the forward replace,
            // then popEnter and popExit used when the back stack is popped.
            transaction.setCustomAnimations(ResourceUtils.getAnimatorResId(activity, "fragment_slide_left_enter")
                    , ResourceUtils.getAnimatorResId(activity, "fragment_slide_left_exit")
                    , ResourceUtils.getAnimatorResId(activity, "fragment_slide_right_enter")
                    , ResourceUtils.getAnimatorResId(activity, "fragment_slide_right_exit"));
        }
        // Tagging with the class name is what lets findFragmentByClass locate this fragment later;
        // two fragments of the same class in one manager share the tag.
        transaction.replace(containerId, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the change may be
        // lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    public static void replaceContentFragment(FragmentActivity activity, Fragment fragment, boolean withTransition) {
        replaceContentFragmentWithOptions(activity, fragment, false, false,withTransition);
    }

    public static void replaceContentFragmentWithOptions(FragmentActivity activity, Fragment fragment,
                                                         boolean popAllPreviousAfterReplacing, boolean addToBackStack, boolean withTransition) {
        // android.R.id.content is the activity's root content frame, so the fragment fills the
        // whole window.
        replaceFragmentInContainer(activity, android.R.id.content, fragment, popAllPreviousAfterReplacing, addToBackStack, withTransition);
    }

    public static void setBackgroundFromAttr(View view, @AttrRes int attrId) {
        if(view == null) return;
        // Resolves a theme attribute to a drawable. If the theme does not define it, getDrawable
        // yields null and the background is cleared.
        TypedArray ta = view.getContext().getTheme().obtainStyledAttributes(new int[]{attrId});
        Drawable[] backs = new Drawable[1];
        backs[0] = ta.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable is read, so it must not be used after
        // this line.
        ta.recycle();
        view.setBackground(backs[0]);
    }

    public static void setForceDarkAllowed(View view, boolean allowed) {
        // View.setForceDarkAllowed exists only from API 29, and a null view throws here.
        view.setForceDarkAllowed(allowed);
    }

    /**
     * Makes the app's BaseActivity subclasses open expanded over the whole window when activity
     * embedding splits the screen. Entries in shouldTargetMap whose value is true exclude the
     * activity with that class name.
     */
    public static void setFullScreenInSplitMode(Context context, Map<String, Boolean> shouldTargetMap) {
        if(context == null){
            Logger.warn("UiUtils", "setFullScreenInSplitMode context is null");
            return;
        }
        // isSdkAbove34 is strictly greater than 34, so on API 34 and lower no rule is added.
        if(!isSdkAbove34()) return;

        long startTime = SystemClock.elapsedRealtime();
        final Set<ActivityFilter> activityFilterSet = new HashSet<>();
        // Classes come from the manifest's activity list; any that cannot be loaded are dropped
        // inside getActivityClasses.
        final List<Class<?>> list = getActivityClasses(context);
        for(final Class<?> activity : list) {
            if (activity == null) continue;
            // Example: with {"a.Pay": true}, a.Pay gets no filter, while {"a.Pay": false} still
            // filters it. A null map adds no filter at all, so the rule below is built with an
            // empty set.
            if (BaseActivity.class.isAssignableFrom(activity) && shouldTargetMap != null && !shouldTargetMap.entrySet().stream().anyMatch(entry -> matchesActivityEntry(activity, entry))) {
                activityFilterSet.add(new ActivityFilter(new ComponentName(context, activity), null));
            }
        }
        // setAlwaysExpand(true) makes each matching activity take the full task window instead of
        // sharing a split.
        final ActivityRule config = new ActivityRule.Builder(activityFilterSet)
                .setAlwaysExpand(true)
                .build();
        androidx.window.embedding.RuleController.getInstance(context).addRule(config);
        Logger.logTagged("UiUtils", String.format("setFullScreenInSplitMode cost %s ms", (SystemClock.elapsedRealtime() - startTime)));
    }

    /**
     * 水平设置view距离左右window边距的margin
     * @param dimenId
     */
    public static boolean setMarginHorizontal(View view, @DimenRes int dimenId) {
        if (view == null) return false;
        // Delegates with the same dimension for start and end; the null check is here because
        // setMarginHorizontalRange does not check the view.
        return setMarginHorizontalRange(view, dimenId, dimenId);
    }

    /**
     * 水平设置view距离左右window边距的margin
     * @param leftDimenId
     */
    public static boolean setMarginHorizontalRange(View view, @DimenRes int leftDimenId, @DimenRes int rightDimenId) {
        // The view must not be null. A view whose params are null or not MarginLayoutParams is
        // left untouched and false is returned.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp  instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            Context ctx = view.getContext();
            // Start and end, not left and right, are set, so in a right-to-left layout the left
            // dimension goes on the right side.
            mlp.setMarginStart(ctx.getResources().getDimensionPixelSize(leftDimenId));
            mlp.setMarginEnd(ctx.getResources().getDimensionPixelSize(rightDimenId));
            // Reassigning the same params object makes the view request a new layout so the new
            // margins apply.
            view.setLayoutParams(mlp);
            return true;
        }
        return false;
    }

    public static void setPaddingHorizontal(View view, @DimenRes int dimenId) {
        // getDimensionPixelOffset truncates the scaled value, where getDimensionPixelSize would
        // round it and keep it at least one pixel.
        int paddingH = view.getContext().getResources().getDimensionPixelOffset(dimenId);
        // prevCheck comes from gesture navigation mode, so in other navigation modes the padding
        // is never changed.
        setHorizontalPadding(view, paddingH, DeviceUtils.isGestureNavigationMode());
    }

    public static void setPaddingHorizontalSum(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        // The two offsets are truncated one by one and then added, e.g. 12.6 and 8.7 pixels become
        // 12 + 8 = 20.
        int paddingH = view.getContext().getResources().getDimensionPixelOffset(dimenId1) +
                view.getContext().getResources().getDimensionPixelOffset(dimenId2);
        setHorizontalPadding(view, paddingH, DeviceUtils.isGestureNavigationMode());
    }

    public static void setHorizontalPadding(View view, int padding, boolean prevCheck) {
        if (view == null) return;
        // Skipping when both sides already match avoids a redundant setPadding and the relayout it
        // triggers.
        if(view.getPaddingLeft()== padding && view.getPaddingRight() == padding) {
            Logger.log("src and dst horizontal padding are equal, aborted");
            return;
        }
        if(prevCheck) {
            // Top and bottom padding are kept; left and right both get the same value.
            view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
        }
    }

    public static void setSize(View view, int w, int h) {
        if(view == null) return;
        // Requires the view to already have layout params; a view that has none makes the next
        // line throw.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Accepts raw pixel values or the layout constants MATCH_PARENT and WRAP_CONTENT.
        lp.width = w;
        lp.height = h;
        view.setLayoutParams(lp);
    }

    public static void setSizeFromDimen(View view, @DimenRes int widthId, @DimenRes int heightId) {
        if(view == null) return;
        Resources resource = view.getResources();
        // getDimensionPixelSize rounds to whole pixels, and any nonzero dimension becomes at least
        // one pixel.
        setSize(view,resource.getDimensionPixelSize(widthId), resource.getDimensionPixelSize(heightId));
    }

    public static boolean setBottomMargin(View view, @DimenRes int dimenId) {
        // No null check here, unlike setTopMargin; only the bottom margin changes and false means
        // the params cannot hold margins.
        ViewGroup.LayoutParams lp =  view.getLayoutParams();
        if(lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
            mlp.bottomMargin = view.getContext().getResources().getDimensionPixelSize(dimenId);
            view.setLayoutParams(mlp);
            return true;
        }
        return false;
    }

    public static boolean setTopMargin(View view, @DimenRes int dimenId) {
        if(view == null) return false;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
            mlp.topMargin = view.getContext().getResources().getDimensionPixelSize(dimenId);
            view.setLayoutParams(mlp);
            return true;
        }
        return  false;
    }

    public static void setMinimumWidthFromDimen(View view, @DimenRes int dimenId) {
        if(view == null) return;
        view.setMinimumWidth(view.getResources().getDimensionPixelSize(dimenId));
    }

    public static void setSizeFromDimens(View view, @DimenRes int widthId, @DimenRes int heightId) {
        if(view == null) return;
        Resources resources = view.getResources();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Same result as setSizeFromDimen, written inline; it also needs existing layout params.
        lp.width = resources.getDimensionPixelSize(widthId);
        lp.height = resources.getDimensionPixelSize(heightId);
        view.setLayoutParams(lp);
    }

    /**
     * Does nothing; setupActivity and setupWindow forward here.
     */
    public static void noOp(FragmentActivity activity) {
    }

    public static void setTextSizeFromDimen(TextView textView, @DimenRes int dimenId) {
        if(textView == null) return;
        // COMPLEX_UNIT_PX passes the already scaled pixel size, so the text is not scaled a second
        // time by the font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimensionPixelSize(dimenId));
    }

    /**
     * Finds the fragment by its class-name tag, so it must have been added with that tag, as
     * replaceFragmentInContainer and the three-argument addFragment do.
     */
    public static void showFragmentByClass(FragmentActivity host, Class<? extends Fragment> fragmentCls, boolean allowStateLoss) {
        FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
        Fragment target = findFragmentByClass(host, fragmentCls);
        transaction.show(target);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Shows an error as a toast or a non-cancelable dialog, reusing the given dialog if there is
     * one, and returns the dialog so the caller can pass it back on the next error.
     */
    public static AlertDialogFragment showErrorTips(Fragment fragment, String title, ErrorInfo errorInfo, AlertDialogFragment dialog, FragmentSwitcher switcher,  Runnable finishRunnable ) {
        // A null fragment returns at once without running finishRunnable.
        if (fragment ==null) {
            Logger.log("showErrorTips context is null");
            return null;
        }
        if (errorInfo == null) {
            Logger.log("showErrorTips errorInfo is null");
            // With no error to show, finishRunnable runs in place of a dialog, and null is
            // returned.
            if (finishRunnable != null) {
                finishRunnable.run();
            }
            return null;
        }
        if (errorInfo.isToast()) {
            showToast(fragment.getContext(), errorInfo.getMsg());
            return null;
        }
        // A dialog handed in keeps its own title, message and buttons; only new dialogs are built
        // from errorInfo.
        if (dialog == null) {
            // An empty or null title falls back to the generic alert_tips string.
            dialog = new AlertDialogFragment.Builder(1)
                    .setTitle(TextUtils.isEmpty(title) ? fragment.getString(R.string.alert_tips) : title)
                    .setMessage(errorInfo.getMsg())
                    .build();
            if (errorInfo.isDialog()) {
                dialog.setPositiveButtonText(errorInfo.getButton(), null);
            } else if (errorInfo.isRedirect()) {
                dialog.setNegativeButtonText(fragment.getString(R.string.cancel), null);
                // A redirect error gets Cancel plus a button that opens the redirect URL through
                // redirectOnError.
                dialog.setPositiveButtonText(errorInfo.getButton(), (dialog1, which) -> redirectOnError(errorInfo, switcher, fragment, dialog1, which));
            }
            // Set for every new dialog, so it closes only through its buttons.
            dialog.setCancelable(false);
        }
        // The isShowing check keeps a reused dialog from being added to the fragment manager
        // twice.
        if (!dialog.isShowing()) {
            DialogUtils.showDialogAllowingStateLoss(dialog, fragment.getParentFragmentManager(), "miuix");
        }
        return dialog;
    }

    public static void showDialogMessageFromResource(Context context, ProgressDialog dialog, int resId) {
        showDialogMessage(dialog, context.getString(resId));
    }

    public static void showDialogMessage(ProgressDialog dialog, String message) {
        // A null dialog is ignored; otherwise the message is updated in place and the dialog is
        // shown if hidden.
        if(dialog == null) return;
        dialog.setMessage(message);
        if (!dialog.isShowing()) dialog.show();
    }

    public static void setSoftInputVisible(Context context, View view, boolean shouldShow) {
        if(view == null) return;
        // "input_method" is the string value of Context.INPUT_METHOD_SERVICE.
        InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");
        if (shouldShow) {
            // SHOW_IMPLICIT marks the request as implicit rather than user-initiated, so the
            // system may ignore it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses the view's window token, so the view must be attached for the call to
            // reach its window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToastFromResource(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        // LENGTH_LONG is used for every toast shown through this helper.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        try {
            // getWindowParams is not public Toast API, so it is reached by reflection; on failure
            // the toast is still shown, just without the lock-screen flag.
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ReflectionUtils.invokeMethod(toast, "getWindowParams", null);
            if (layoutParams != null) {
                // FLAG_SHOW_WHEN_LOCKED lets the toast window appear above the keyguard.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.logException("getWindowParams failed", e);
        }
        toast.show();
    }

    public static void addFragment(FragmentActivity owner, Fragment fragment, boolean shouldSetTransition, boolean shouldAddToBackStack, boolean allowingStateLoss, String tag) {
        FragmentTransaction transaction = owner.getSupportFragmentManager().beginTransaction();
        if (shouldSetTransition) {
            transaction.setCustomAnimations(ResourceUtils.getAnimatorResId(owner, "fragment_slide_left_enter")
                    , ResourceUtils.getAnimatorResId(owner, "fragment_slide_left_exit")
                    , ResourceUtils.getAnimatorResId(owner, "fragment_slide_right_enter")
                    , ResourceUtils.getAnimatorResId(owner, "fragment_slide_right_exit"));
        }

        // add, not replace: the new fragment stacks over whatever is already in the content frame.
        transaction.add(android.R.id.content, fragment, tag);
        if (shouldAddToBackStack) {
            transaction.addToBackStack(null);
        }
        if (allowingStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public static void startFragmentActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        // An ActivityResultHost fragment takes precedence and handles the launch itself.
        if(fragment instanceof ActivityResultHost) {
            ((ActivityResultHost)fragment).startForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The MIUI flag is set only in gesture navigation mode; otherwise the intent is left
     * unchanged.
     */
    public static void addMiuiFlags(Intent intent, int value) {
        if (DeviceUtils.isGestureNavigationMode()) {
            try {
                // addMiuiFlags(int) exists only on MIUI builds of Intent, so it is called by
                // reflection and failures are logged.
                ReflectionUtils.invokeMethod(intent, "addMiuiFlags", new Class<?>[]{int.class}, value);
            } catch (Exception e) {
                Logger.logException("call addMiuiFlags", e);
            }
        }
    }

    public static void openTsmCardList(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            // Limiting the intent to this app's package makes only this app resolve the deep link.
            intent.setPackage("com.miui.dalmedor");
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("dalmedor://card?type=BANKCARD&action=mipay_list"));
            context.startActivity(intent);
        }
    }

    public static void dismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // Skips the dismiss animation; a null or hidden dialog is left alone.
            dialog.dismissWithoutAnimation();
        }
    }

    public static void openNfcSettings(Activity activity) {
        String action;
        // The action is chosen once, from whether wallet fusion is enabled.
        if (DeviceUtils.isWalletFusionEnabled()) action = "android.settings.MIUI_NFC_DETIL";
        else action = "android.settings.NFC_SETTINGS";
        Intent nfcSettings = new Intent(action);
        try {
            activity.startActivity(nfcSettings);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(action));
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }

    /**
     * Returns whichever fragment currently sits in the activity's root content frame, or null.
     */
    public static Fragment getContentFragment(FragmentActivity owner) {
        if(owner == null) return null;
        return getFragment(owner, android.R.id.content);
    }


    public static void openMarketDetails(Context context, String packageName) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The package name is inserted into the URI as given, with no encoding.
        intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));
        // Pinning the market app's package means no other store can handle the intent; if it is
        // missing, the exception is logged.
        intent.setPackage("com.xiaomi.market");
        // NEW_TASK with CLEAR_TASK opens the store page in a fresh task, clearing any task it
        // already had.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException("cannot find plugin in market,packageName:" + packageName, e);
        }
    }

    public static Fragment getFragment(FragmentActivity owner, int containerId) {
        if(owner == null) return null;
        return owner.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static void showOnLockScreen(Activity activity) {
        // Both calls exist from API 27. Together they wake the screen and let this activity show
        // above the lock screen.
        activity.setTurnScreenOn(true);
        activity.setShowWhenLocked(true);
    }

    public static Fragment findFragmentByClass(FragmentActivity host, Class<? extends Fragment> fragmentCls) {
        return findFragmentByTag(host, fragmentCls.getName());
    }

    public static Fragment findFragmentByTag(FragmentActivity owner, String tag) {
        // A null owner or tag yields null; findFragmentByClass passes the class's binary name as
        // the tag.
        if(owner == null  || tag == null) return null;
        return owner.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void finishActivity(Activity activity, Bundle extra) {
        if(activity == null) return;
        if (shouldRemoveTask(extra)) {
            // finishAndRemoveTask also removes the task from recents, chosen when the extras ask
            // for it through shouldRemoveTask.
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }
    private static List<Class<?>>  getActivityClasses(Context context) {
        final List<Class<?>> result = new ArrayList<Class<?>>();
        final PackageManager packageManager = context.getPackageManager();
        try {
            // GET_ACTIVITIES fills packageInfo.activities with the manifest's activity entries for
            // this app.
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            final ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                for(final ActivityInfo activity : activities) {
                    final String name = activity.name;
                    try {
                        // Class.forName loads and initializes each activity class. Ones that fail
                        // to load are logged and skipped, so the list may be shorter than the
                        // manifest.
                        final Class<?> clazz = Class.forName(name);
                        result.add(clazz);
                    } catch (ClassNotFoundException e) {
                        Logger.warn("UiUtils","ClassNotFoundException: " + e);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("UiUtils","NameNotFoundException: " + e);
        }
        // Never null: on any failure the list is only shorter, down to empty.
        return result;
    }

    public static float computeColumnGap(Context context, float swipeWidth,float itemWidth, int spanCount) {
        // Spreads the space left after one item and a bottom-margin dimension over the gaps
        // between columns. Example: (1000 - 40 - 300) / (3 - 1) = 330, then clamped to the min and
        // max dimensions.
        float gap = (swipeWidth - context.getResources().getDimension(R.dimen.swiping_card_margin_bottom) - itemWidth) / (spanCount - 1);
        // Clamps to [switch_card_col_gap, switch_card_max_col_gap]. A spanCount of 1 divides by
        // zero; a positive remainder then gives Infinity, which clamps to the max.
        if (gap >= context.getResources().getDimension(R.dimen.switch_card_max_col_gap)) {
            gap = context.getResources().getDimension(R.dimen.switch_card_max_col_gap);
        } else if (gap <= context.getResources().getDimension(R.dimen.switch_card_col_gap)) {
            gap = context.getResources().getDimension(R.dimen.switch_card_col_gap);
        }
        return gap;
    }

    public static int getMiuiFlags(Intent intent) {
        try {
            // getMiuiFlags exists only on MIUI builds of Intent; when the call fails, 0 is
            // returned as if no flag were set.
            return (int) ReflectionUtils.invokeMethod(intent, "getMiuiFlags", null);
        } catch (Exception e) {
            Logger.logException("call getMiuiFlags", e);
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, giving a height of 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static boolean shouldRemoveTask(Bundle extra) {
        if(extra == null ) return false;
        // A missing key or a null bundle both mean false.
        return extra.getBoolean("removeTaskForRootActivity", false);
    }

    public static void removeFragmentByClass(FragmentActivity host, Class<? extends Fragment> fragmentCls, boolean allowStateLoss) {
        FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
        Fragment target = findFragmentByClass(host, fragmentCls);
        // Like showFragmentByClass, this relies on the fragment having been added with its class
        // name as its tag.
        transaction.remove(target);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public static boolean isActivityAlive(Fragment fragment){
        // True only if the fragment exists, has an activity that is not finishing, and is neither
        // being removed nor detached.
        return fragment != null
                && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()
                && !fragment.isDetached();
    }

    public static boolean isSdkAbove34() {
        // Strictly greater than UPSIDE_DOWN_CAKE (34), so it holds on API 35 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isImeVisible(Context context, View view) {
        if(view == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the IME visibility is read from the root window insets, which are null
            // while the view is detached.
            return view.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Before API 30 this reports whether the view is the input method's active target,
            // which is not the same as the keyboard being on screen.
            return imm.isActive(view);
        }
    }

    public static boolean isFullScreenMode(Activity targetActivity) {
        if(targetActivity == null) return false;
        // True only when the activity is in split mode and its intent's MIUI flags have the bit
        // with value 4 set.
        return isSplitActivity(targetActivity) && (getMiuiFlags(targetActivity.getIntent()) & 4) != 0;
    }

    public static boolean isSplitActivity(Activity targetActivity) {
        if(targetActivity == null) return false;
        return fold.FoldStateHelper.isSplitMode(targetActivity);
    }

    private static boolean matchesActivityEntry(Class activity, Map.Entry entry) {
        // Unboxes the entry's value, so a null value throws; the key is compared with the class's
        // binary name.
        return entry != null
                && (boolean)entry.getValue()
                && (activity.getName().equals(entry.getKey()));
    }

    private static void redirectOnError(ErrorInfo errorInfo, FragmentSwitcher switcher, Fragment fragment, DialogInterface dialog, int which) {
        String url = errorInfo.getRedirectURL();
        // An empty URL opens nothing but is still logged below.
        if (!TextUtils.isEmpty(url)) {
            // A FragmentSwitcher, if given, shows the URL inside the current flow; otherwise it
            // opens through NextPayNavigator's hybrid page.
            if (switcher != null) {
                switcher.showFragment(fragment, url);
            } else {
                NextPayNavigator.openHybrid(fragment, url, "");
            }
        }
        Logger.log("showErrorTips redirect url:" + url);
    }

    public static boolean needsStandardLayout(Activity activity) {
        // True unless the device is in gesture navigation mode and the activity is in full-screen
        // split mode at once.
        return !DeviceUtils.isGestureNavigationMode()
                || !isFullScreenMode(activity);
    }

    public static void popBackStackAll(FragmentActivity owner) {
        if(owner != null) {
            // Pops the top back-stack entry asynchronously; it runs on the fragment manager's next
            // pass, not before this call returns.
            owner.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Unregisters a RecyclerView from the current thread's GapWorker, RecyclerView's internal
     * prefetch helper, so it no longer holds or prefetches for that view.
     */
    public static void removeFromGapWorker(RecyclerView pageRecyclerView) {
        Logger.log("removeFromGapWorker is call");
        if (pageRecyclerView == null) {
            Logger.log("removeFromGapWorker recyclerView is null");
            return;
        }
        try {
            //Reflect GapWorker Class
            Class<?> preClass = ReflectionUtils.findClass("androidx.recyclerview.widget.GapWorker");

            //get sGapworker field
            Field declaredField = preClass.getDeclaredField("sGapWorker");
            declaredField.setAccessible(true);
            // sGapWorker is a static ThreadLocal, so the argument to get is ignored and only this
            // thread's worker is reached.
            ThreadLocal<?> currentThreadGapWorKerCalss = (ThreadLocal<?>) declaredField.get(preClass);

            //get current thread gapWorker
            Object currentThreadGapWork = currentThreadGapWorKerCalss.get();
            // A thread that has never prefetched has no worker, and there is nothing to remove.
            if (currentThreadGapWork == null) {
                Logger.log("removeFromGapWorker gapWorker is null");
                return;
            }

            Field recycleViewsField = ReflectionUtils.findField(currentThreadGapWork, "mRecyclerViews");
            if (recycleViewsField == null) {
                Logger.log("removeFromGapWorker recycleViewsField is null");
                return;
            }
            recycleViewsField.setAccessible(true);
            ArrayList<?> mRecyclerViews = (ArrayList<?>) recycleViewsField.get(currentThreadGapWork);
            // Loops because the list may hold the same view more than once; each removal logs a
            // fresh Exception so its call stack shows in the log.
            while (mRecyclerViews.contains(pageRecyclerView)) {
                Logger.logException("removeFromGapWorker is success", new Exception());
                mRecyclerViews.remove(pageRecyclerView);
            }
        } catch (Exception e) {
            // Any reflection failure, such as renamed internals, is logged and the view stays
            // registered.
            Logger.logException("removeFromGapWorker", e);
        }
    }

    public static boolean setHorizontalMargin(View view, @DimenRes int dimenId) {
        // Alias of setMarginHorizontal, with the same null handling and return value.
        return setMarginHorizontal(view, dimenId);
    }

    /**
     * Sets the horizontal margin from the first dimension and the horizontal padding from the
     * second.
     */
    public static void setMarginAndPaddingHorizontal(View view, @DimenRes int marginDimenId, @DimenRes int paddingDimenId) {
        if (view == null) return;
        // The margin step checks its own params type, so padding is still applied when margins
        // cannot be set.
        setMarginHorizontal(view, marginDimenId);
        setPaddingHorizontal(view, paddingDimenId);
    }

    public static void setPaddingHorizontal(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        // These four-argument overloads and the three aliases below all set both sides to the sum
        // of the two dimensions.
        setPaddingHorizontalSum(view, dimenId1, dimenId2);
    }

    public static void setHorizontalPadding(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        setPaddingHorizontalSum(view, dimenId1, dimenId2);
    }

    public static void updateHorizontalPadding(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        setPaddingHorizontalSum(view, dimenId1, dimenId2);
    }

    public static void setContentHorizontalPadding(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        setPaddingHorizontalSum(view, dimenId1, dimenId2);
    }

    /**
     * Sets only the right padding, to the sum of the two dimensions.
     */
    public static void setRightPadding(View view, @DimenRes int dimenId1, @DimenRes int dimenId2) {
        if (view == null) return;
        Resources resources = view.getResources();
        // Offsets are truncated before adding; left, top and bottom padding are kept.
        int padding = resources.getDimensionPixelOffset(dimenId1) + resources.getDimensionPixelOffset(dimenId2);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    public static void setViewEnabled(View view, boolean enabled) {
        // A disabled view ignores clicks and shows its disabled state; the two aliases below do
        // the same.
        if (view != null) view.setEnabled(enabled);
    }

    public static void setTouchEffect(View view, boolean enabled) {
        setViewEnabled(view, enabled);
    }

    public static void setTouchEffectEnabled(View view, boolean enabled) {
        setViewEnabled(view, enabled);
    }

    /**
     * Drops every child view under root, so the destroyed page holds no views.
     */
    public static void releaseViews(View root) {
        // Non-group views and null are ignored; removeAllViews detaches only the direct children.
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).removeAllViews();
        }
    }

    public static void setupActivity(FragmentActivity activity) {
        noOp(activity);
    }

    public static void setupWindow(FragmentActivity activity) {
        noOp(activity);
    }

    public static boolean isAlive(Fragment fragment) {
        // All three aliases apply isActivityAlive's five checks unchanged.
        return isActivityAlive(fragment);
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        return isActivityAlive(fragment);
    }

    public static boolean isFragmentValid(Fragment fragment) {
        return isActivityAlive(fragment);
    }

    public static void showToastRes(Context context, int resId) {
        showToastFromResource(context, resId);
    }

    /**
     * Adds the fragment over the content, tagged with its class name so that findFragment finds
     * it again after the activity is recreated.
     */
    public static void addFragment(FragmentActivity owner, Fragment fragment, boolean shouldSetTransition) {
        // Uses add without back stack and with a normal commit, so it throws if the activity's
        // state is already saved.
        addFragment(owner, fragment, shouldSetTransition, false, false, fragment.getClass().getName());
    }

    public static Fragment findFragment(FragmentActivity host, Class<? extends Fragment> fragmentCls) {
        return findFragmentByClass(host, fragmentCls);
    }

    /**
     * Puts the fragment in the content and on the back stack, so back returns to the page before.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment, boolean withTransition) {
        // Replaces the content, adds the change to the back stack, and does not pop anything
        // first.
        replaceContentFragmentWithOptions(activity, fragment, false, true, withTransition);
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        startFragmentActivityForResult(fragment, intent, requestCode);
    }

    public static AlertDialogFragment showErrorDialog(Fragment fragment, String title, ErrorInfo errorInfo, AlertDialogFragment dialog, FragmentSwitcher switcher, Runnable finishRunnable) {
        // Both names forward to showErrorTips with the same arguments and result.
        return showErrorTips(fragment, title, errorInfo, dialog, switcher, finishRunnable);
    }

    public static AlertDialogFragment showErrorInfoDialog(Fragment fragment, String title, ErrorInfo errorInfo, AlertDialogFragment dialog, FragmentSwitcher switcher, Runnable finishRunnable) {
        return showErrorTips(fragment, title, errorInfo, dialog, switcher, finishRunnable);
    }
}
