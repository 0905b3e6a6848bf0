/*
 * Base for preference screens that sets up three helpers and routes framework callbacks to them.
 * ConfigurationHelper is created in onCreateView, with this fragment as its listener, and is fed
 * configuration changes. PermissionHelper is created in onCreate and receives permission results.
 * ActivityResultLauncherHelper is also created in onCreate, from getDefaultRequestType and any
 * saved state; it launches startForResult intents, and its state is saved in onSaveInstanceState.
 * Subclasses provide onCreatePreferencesImpl and handle results in onActivityResult.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.ActivityResultLauncherHelper;
import com.miui.dalmedor.util.ActivityResultHost;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PermissionHelper;

import miuix.preference.PreferenceFragment;

public abstract class BasePreferenceFragment extends PreferenceFragment implements ConfigurationHelper.ConfigurationChangeListener, ActivityResultHost {
    /**
     * Simple name of the runtime subclass, not of this base class, used as the log tag.
     */
    protected final String tag = getClass().getSimpleName();

    private ConfigurationHelper configurationHelper;
    protected PermissionHelper permissionHelper;
    private ActivityResultLauncherHelper activityResultManager;

    /**
     * Passed to ActivityResultLauncherHelper.create in onCreate; subclasses override it to pass a
     * different value.
     */
    protected int getDefaultRequestType() {
        return 2;
    }

    /** A result of startForResult reaches onActivityForResult, then onActivityResult, which the screens override. */
    private void dispatchActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        onActivityForResult(requestCode, resultCode, data);
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startForResult(Intent intent, int requestCode) {
        // Depends on onCreate having created activityResultManager, so it can't be used before
        // onCreate.
        activityResultManager.launch(intent, requestCode);
    }

    public void onActivityForResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.d(tag, "onActivityForResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // The subclasses handle their results in onActivityResult.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onScreenLayoutChanged() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Subclasses build their preferences in onCreatePreferencesImpl, and onCreatePreferences forwards to it.
        onCreatePreferencesImpl(savedInstanceState, rootKey);
    }

    protected abstract void onCreatePreferencesImpl(Bundle savedInstanceState, String rootKey);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (configurationHelper != null) {
            configurationHelper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new helper is made each time the view is created, holding the hosting activity and
        // this fragment as its listener.
        configurationHelper = new ConfigurationHelper(getActivity(), this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are created here, before any view exists. savedInstanceState is null on a
        // first start, and it is otherwise what saveState filled in onSaveInstanceState.
        permissionHelper = PermissionHelper.create(this);
        activityResultManager = ActivityResultLauncherHelper.create(
                this,
                getDefaultRequestType(),
                this::dispatchActivityResult,
                savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass runs first, then the helper receives the same arguments.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        activityResultManager.saveState(savedInstanceState);
    }
}
