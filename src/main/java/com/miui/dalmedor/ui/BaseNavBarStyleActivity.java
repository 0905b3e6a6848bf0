/*
 * Lays the activity out edge to edge under a transparent status bar, then adapts the navigation
 * bar to the global force_fsg_nav_bar setting. onCreate calls setupNavBarStyle, which sets the
 * layout flags, registers a ContentObserver for that setting and triggers it once to apply the
 * current value. Each observer callback posts a message to a Handler. That handler, holding the
 * activity weakly, calls updateNavBarStyle, which either pads content for the system bars or makes
 * the navigation bar translucent. onDestroy drops pending messages and unregisters the observer.
 */
package com.miui.dalmedor.ui;

import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.miui.dalmedor.util.LogUtils;

import java.lang.ref.WeakReference;

public class BaseNavBarStyleActivity extends BaseActivity {
    private static final int MSG_NAV_BAR_STYLE_CHANGE = 100001;
    private static final String FORCE_FSG_NAV_BAR = "force_fsg_nav_bar";

    private View contentView;
    private ContentObserver navBarObserver;

    /**
     * Created during construction, so it is bound to that thread's looper. For an activity this is
     * the main thread, where all view changes happen.
     */
    private Handler handler = new NavBarStyleHandler(this);

    private static class NavBarStyleHandler extends Handler {
        /**
         * The weak reference stops a queued message from keeping a destroyed activity alive. If
         * the activity has been collected, the message is simply dropped.
         */
        private WeakReference<BaseNavBarStyleActivity> activityRef;

        public NavBarStyleHandler(BaseNavBarStyleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_NAV_BAR_STYLE_CHANGE:
                    LogUtils.log("handleMessage: MSG_NAV_BAR_STYLE_CHANGE");
                    BaseNavBarStyleActivity activity = activityRef.get();
                    if (null == activity) {
                        break;
                    }
                    activity.updateNavBarStyle();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setupNavBarStyle, because the update it triggers touches
        // contentView.
        contentView = findViewById(android.R.id.content);

        setupNavBarStyle();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removes queued style-change messages so no restyle runs after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (navBarObserver != null) {
            unregisterSettingObserver();
        }
        super.onDestroy();
    }

    private void setupNavBarStyle() {
        // ORs the layout flags into the existing visibility, so flags already set elsewhere are
        // kept.
        getWindow().getDecorView()
                .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // With a null Handler, onChange may arrive on a non-UI thread, so it only posts a message
        // instead of touching views.
        navBarObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_NAV_BAR_STYLE_CHANGE);
                }
            }
        };
        registerSettingObserver();
        // Applies the current setting at startup. The work still runs later through the handler,
        // not inline here.
        navBarObserver.onChange(false);
    }

    private void updateNavBarStyle() {
        // An unset value defaults to 0 and counts as the non-full-screen case. Any other value,
        // e.g. 1, takes the gesture branch.
        boolean isNoFullScreenMode =
                Settings.Global.getInt(getContentResolver(), FORCE_FSG_NAV_BAR, 0) == 0;
        LogUtils.log("is no full screen mode: " + isNoFullScreenMode);

        if (isNoFullScreenMode) {
            // Content is padded by the system bars, and hide-navigation is cleared so layout no
            // longer extends under the navigation bar.
            contentView.setFitsSystemWindows(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow()
                    .getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else {
            contentView.setFitsSystemWindows(false);
            // One-shot listener: on the next insets pass it makes the navigation bar translucent
            // and consumes the insets so content is not padded. It then removes itself.
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    WindowInsets consumed = insets.consumeSystemWindowInsets();
                    contentView.setOnApplyWindowInsetsListener(null);
                    return consumed;
                }
            });
            // Forces an insets dispatch so the listener above actually runs.
            contentView.requestApplyInsets();
        }
    }

    private void registerSettingObserver() {
        getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(FORCE_FSG_NAV_BAR),
                false, navBarObserver);
    }

    private void unregisterSettingObserver() {
        getContentResolver().unregisterContentObserver(navBarObserver);
    }
}
