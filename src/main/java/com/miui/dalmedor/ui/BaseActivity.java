/*
 * Base for the app's activities. It logs each lifecycle step with the subclass name. In onCreate
 * it sets the orientation, enables cutout use, updates the action bar strategy and screen state,
 * applies responsive margins, and pads the bottom of an optional content container by the system
 * bar and cutout insets. As the ConfigurationHelper listener, it applies the orientation and
 * action bar strategy again when the screen layout changes. One result handler can take activity
 * results ahead of the default handling and record whether it took them.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;

import display.ScreenDimens;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ScreenStateHelper;
import responsive.ResponsiveConfig;

public class BaseActivity extends AppCompatActivity
        implements ConfigurationHelper.ConfigurationChangeListener {

    /**
     * Holds the runtime subclass name, used as the prefix of every lifecycle log line.
     */
    protected String className = getClass().getName();
    protected ConfigurationHelper configurationHelper;
    public static final int baseMarginSmall = ScreenDimens.baseMargin;
    /**
     * These two margins feed buildResponsiveConfig: the base margin, and 14 screen units.
     */
    public static final int baseMarginLarge = ScreenDimens.unitSize * 14;
    /**
     * There is one handler per activity, null until set; each call to setActivityResultHandler
     * replaces it.
     */
    private ActivityResultHandler activityResultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.info(className + " onCreate");
        this.configurationHelper = new ConfigurationHelper(this, this);
        // The orientation is set before super.onCreate, and only when the shouldSetOrientation
        // hook allows it.
        if (shouldSetOrientation()) {
            this.configurationHelper.setOrientation(this);
        }
        super.onCreate(savedInstanceState);
        enableCutoutMode();
        ActionBarUtils.updateActionBarStrategy(this);
        ScreenStateHelper.update(this);
        applyResponsiveConfig();
        // The listener reads the root insets rather than the ones passed in, and always returns
        // the passed insets unchanged. Only the bottom padding is replaced; the other sides keep
        // their padding.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsets onApplyWindowInsets(@NonNull View view, @NonNull WindowInsets windowInsets) {
                WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(view);
                if (windowInsetsCompat == null) {
                    return windowInsets;
                }
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                ViewGroup contentContainer = getContentContainer();
                if (contentContainer != null) {
                    // With clipping to padding off, children can still draw into the bottom
                    // padding area.
                    contentContainer.setClipToPadding(false);
                    contentContainer.setPadding(contentContainer.getPaddingLeft(),
                            contentContainer.getPaddingTop(), contentContainer.getPaddingRight(), insets.bottom);
                }
                return windowInsets;
            }
        });
    }

    /**
     * This hook returns null by default, which skips the inset padding; subclasses return a
     * container to get it.
     */
    protected ViewGroup getContentContainer() {
        return null;
    }

    // 启用刘海异形屏，数字表示启用模式
    // 0:默认不启用刘海屏，另起一行显示
    // 1: 可以使用刘海屏区域进行显示
    private void enableCutoutMode() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 1 means allow using notch.
        lp.layoutInDisplayCutoutMode = 1;
        window.setAttributes(lp);
    }

    @Override
    protected void onStart() {
        LogUtil.info(className + " onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtil.info(className + " onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogUtil.info(className + " onResume");
        super.onResume();

        // The screen state is refreshed on every resume as well as on create and on configuration
        // change.
        ScreenStateHelper.update(this);
    }

    @Override
    protected void onPause() {
        LogUtil.info(className + " onPause");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        LogUtil.info(className + " onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        final ActivityResultHandler handler = this.activityResultHandler;
        if (handler != null) {
            // A consumed result is marked handled and skips super, so the default handling never
            // sees it. Otherwise it is marked unhandled and passed on.
            if (handler.handleActivityResult(requestCode, resultCode, data)) {
                handler.getExtra().putBoolean("isHandled", true);
                return;
            } else {
                handler.getExtra().putBoolean("isHandled", false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        LogUtil.info(className + " onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.info(className + " onDestroy");
        super.onDestroy();
        LogUtil.info(className + " onDestroyed");
    }

    public void setActivityResultHandler(final ActivityResultHandler activityResultHandler) {
        this.activityResultHandler = activityResultHandler;
    }

    protected boolean isResultHandled() {
        final ActivityResultHandler handler = this.activityResultHandler;
        // This returns false when no handler is set or before any result has been recorded.
        return handler != null && handler.getExtra().getBoolean("isHandled", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configurationHelper.onConfigurationChanged(newConfig);
        ScreenStateHelper.update(this);
    }

    @Override
    public void onBackPressed() {
        // The extras decide whether back finishes the whole task or only this activity.
        if (ViewUtil.shouldRemoveTask(getIntent().getExtras())) {
            finishAndRemoveTask();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onScreenLayoutChanged() {
        if (shouldSetOrientation()) {
            configurationHelper.setOrientation(this);
        }
        if (shouldRefreshOnScreenLayout()) {
            ActionBarUtils.updateActionBarStrategy(this);
        }
    }

    /**
     * Returns true by default; subclasses override it to keep their orientation.
     */
    protected boolean shouldSetOrientation() {
        return true;
    }

    /**
     * Returns true by default; subclasses override it to keep their action bar strategy on layout
     * changes.
     */
    protected boolean shouldRefreshOnScreenLayout() {
        return true;
    }

    private void applyResponsiveConfig() {
        ResponsiveConfig responsiveConfig = buildResponsiveConfig();
        // A null config from an overriding builder leaves the responsive config unset.
        if (responsiveConfig != null) {
            setResponsiveConfig(responsiveConfig);
        }
    }

    protected ResponsiveConfig buildResponsiveConfig() {
        ResponsiveConfig.Builder builder = new ResponsiveConfig.Builder();
        // Uses a width threshold of 600 with the small and large margins.
        return builder.setMargin(baseMarginSmall).setWidthThreshold(600)
                .setMargins(new int[]{baseMarginSmall, baseMarginLarge})
                .build();

    }

    /**
     * Lets an owner take activity results before BaseActivity passes them on.
     */
    public interface ActivityResultHandler {

        /**
         * Interface fields are implicitly static, so every handler in every activity shares this
         * one Bundle and its isHandled flag.
         */
        Bundle extraBundle = new Bundle();

        default Bundle getExtra() {
            return extraBundle;
        }

        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }
}
