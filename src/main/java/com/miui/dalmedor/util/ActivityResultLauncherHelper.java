/*
 * Pools a fixed number of start-activity-for-result launchers on a fragment and maps each result
 * back to the request code it was launched with. create registers the launchers and sets up the
 * requestCodes slot array, where Integer.MIN_VALUE marks a free slot. launch takes the first free
 * slot, and the result handler reports that slot's code and frees it. saveState and restoreState
 * carry the slot array through instance state so pending codes survive recreation. Because create
 * registers launchers, it must run while the fragment still allows registerForActivityResult.
 */
package com.miui.dalmedor.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityResultLauncherHelper {

    /**
     * Number of launchers and slots; launch scans only this many.
     */
    private int launcherCount;
    private List<ActivityResultLauncher<Intent>> launchers = new ArrayList<>();
    /**
     * Weak, so init returns before registering anything if the fragment has already been
     * collected.
     */
    private WeakReference<Fragment> fragmentRef;
    /**
     * One entry per launcher, holding the request code currently in flight or Integer.MIN_VALUE
     * when the slot is free.
     */
    private int[] requestCodes;

    private ActivityResultLauncherHelper(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    private void handleResult(int index, ResultCallback callback, ActivityResult result) {
        int request = requestCodes[index];
        // The slot is freed before the null check, so even a null result releases it.
        requestCodes[index] = Integer.MIN_VALUE;
        if (result == null) {
            Logger.i("registerForActivityResult result is null");
            return;
        }
        // Reports the saved code; for example, slot 1 launched with code 7 calls onResult(7,
        // resultCode, data).
        callback.onResult(request, result.getResultCode(), result.getData());
    }

    private void init(int count, ResultCallback callback, Bundle savedInstanceState) {
        this.launcherCount = count;
        Fragment fragment = fragmentRef.get();
        if (fragment == null) {
            Logger.i("registerForActivityResult fragment is null");
            return;
        }
        for (int index = 0; index < launcherCount; index++) {
            // Copied into a final local so each lambda keeps its own slot index.
            final int i = index;
            ActivityResultLauncher<Intent> launcher = fragment.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                handleResult(i, callback, result);
            });
            launchers.add(launcher);
        }
        // Slots are built or restored after registration, when launcherCount is known.
        restoreState(savedInstanceState);
    }

    public static ActivityResultLauncherHelper create(Fragment fragment, int launcherCount, ResultCallback callback,
                                                      Bundle savedInstanceState) {
        ActivityResultLauncherHelper helper = new ActivityResultLauncherHelper(fragment);
        helper.init(launcherCount, callback, savedInstanceState);
        return helper;
    }

    public void launch(Intent intent, int requestCode) {
        // MIN_VALUE is the free-slot marker, so it cannot serve as a request code.
        if (requestCode == Integer.MIN_VALUE) {
            throw new IllegalArgumentException(
                    String.format("request code can not equals to %s!", Integer.MIN_VALUE));
        }
        // Slots are scanned in order and the first free one is used; a busy slot with the same
        // code stops the scan. For example, slots [5, free] with code 5 returns at slot 0 without
        // launching, while [free, 5] with code 5 launches in slot 0.
        for (int index = 0; index < launcherCount; index ++) {
            int request = requestCodes[index];
            if (request == Integer.MIN_VALUE) {
                try {
                    // The slot is marked only after launch succeeds; on ActivityNotFoundException
                    // it stays free and the loop tries the next slot.
                    launchers.get(index).launch(intent);
                    //标记launcher 被占用并且记录requestCode
                    requestCodes[index] = requestCode;
                    return;
                } catch (ActivityNotFoundException e) {
                    Logger.e("launchStartActivityForResult ActivityNotFoundException", e);
                }
            } else if (requestCode == request) {
                Logger.i(String.format("there is a request with request code %s is executing," +
                        " ignore any new request with same request code before it is finished", requestCode));
                return;
            }
        }

        // Reached when no free slot launched, including when every free slot threw
        // ActivityNotFoundException.
        throw new IllegalStateException("Use up to "
                + launcherCount
                + " StartActivityForResultLauncher. If you want to exceed "
                + launcherCount
                + " , please modify it through the getStartActivityForResultLauncherCount method.");
    }

    /**
     * With a bundle, slots come from the saved array, so pending codes still match results after
     * recreation; without one, all slots start free.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            requestCodes = savedInstanceState.getIntArray("launcher_request_array");
        } else {
            requestCodes = new int[launcherCount];
            for(int i =0; i < launcherCount; i++) {
                requestCodes[i] = Integer.MIN_VALUE;
            }
        }
    }

    public void saveState(Bundle outBundle) {
        if (outBundle != null) {
            outBundle.putIntArray("launcher_request_array", requestCodes);
        }
    }

    public interface ResultCallback {
        void onResult(int request, int result, Intent data);
    }
}
