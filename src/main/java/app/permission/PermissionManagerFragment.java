/*
 * Shows whether this app holds its runtime permissions, and opens an app permission editor when a
 * row is tapped. Static tables map permission names to groups, and groups to string resource
 * names. loadPermissions, run on every onStart, reads the fixed package's requested permissions,
 * keeps one dangerous permission per known group, and turns each into a display entry with a
 * granted flag. The adapter is created in onViewCreated over the same list instance, which onStart
 * refills before asking the adapter to redraw.
 */
package app.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DangerousPermissionInfo;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ResourceUtils;

import decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManagerFragment extends ProgressFragment {

    private RecyclerView recyclerView;
    private PermissionAdapter adapter;

    /**
     * One list instance shared with the adapter; loadPermissions clears and refills it in place
     * rather than replacing it.
     */
    private List<DangerousPermissionInfo> permissions = new ArrayList();
    /**
     * Maps a dangerous permission to the group it is shown under; a dangerous permission missing
     * from this map never gets a row.
     */
    private static Map<String, String> permissionGroupMap = new HashMap();
    /**
     * Maps a signature-level permission to a group; when granted, it marks that group's row as
     * authorized as well.
     */
    private static Map<String, String> protectedPermissionGroups;
    /**
     * Per group, the resource names of the row's title and description strings, resolved by name
     * when the list loads.
     */
    private static Map<String, Map<String, String>> permissionGroupInfo = new HashMap();

    static {
        permissionGroupMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionGroupMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionGroupMap.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.READ_PHONE_NUMBERS", "android.permission-group.PHONE");
        // From Android 12 on, nearby-device entries are added. UWB ranging uses its own group key,
        // so it gets a row separate from Bluetooth scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionGroupMap.put("android.permission.UWB_RANGING", "tsm.permission-group.NEARBY_DEVICES");
            permissionGroupMap.put("android.permission.BLUETOOTH_SCAN", "android.permission-group.NEARBY_DEVICES");
        }
        protectedPermissionGroups = new HashMap();
        protectedPermissionGroups.put("android.permission.READ_PRIVILEGED_PHONE_STATE", "android.permission-group.PHONE");
        Map<String, String> permissionNameAndDesc = new HashMap();
        permissionNameAndDesc.put("title", "permission_location_name");
        // The description is chosen by login state once, when the class initializes, and is not
        // re-evaluated on later loads.
        if (AppEnvironment.isLoggedIn()) {
            permissionNameAndDesc.put("desc", "permission_location_desc");
        } else {
            permissionNameAndDesc.put("desc", "permission_location_desc_none_nfc");
        }
        permissionGroupInfo.put("android.permission-group.LOCATION", permissionNameAndDesc);
        permissionNameAndDesc = new HashMap();
        permissionNameAndDesc.put("title", "permission_sms_name");
        if (AppEnvironment.isLoggedIn()) {
            permissionNameAndDesc.put("desc", "permission_sms_desc");
        } else {
            permissionNameAndDesc.put("desc", "permission_sms_desc_none_nfc");
        }
        permissionGroupInfo.put("android.permission-group.SMS", permissionNameAndDesc);
        permissionNameAndDesc = new HashMap();
        permissionNameAndDesc.put("title", "permission_phone_name");
        permissionNameAndDesc.put("desc", "permission_phone_desc");
        permissionGroupInfo.put("android.permission-group.PHONE", permissionNameAndDesc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionNameAndDesc = new HashMap();
            permissionNameAndDesc.put("title", "permission_nearby_devices_name");
            permissionNameAndDesc.put("desc", "permission_nearby_devices_desc");
            permissionGroupInfo.put("android.permission-group.NEARBY_DEVICES", permissionNameAndDesc);
            permissionNameAndDesc = new HashMap();
            permissionNameAndDesc.put("title", "permission_uwb_nearby_devices_name");
            permissionNameAndDesc.put("desc", "permission_uwb_nearby_devices_desc");
            permissionGroupInfo.put("tsm.permission-group.NEARBY_DEVICES", permissionNameAndDesc);
        }
    }

    private void loadPermissions() {
        PackageInfo packageInfo;
        String[] requestedPermissions = null;
        try {
            PackageManager packageManager = mAppContext.getPackageManager();
            packageInfo = packageManager.getPackageInfo("com.miui.dalmedor", PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo.requestedPermissions;
            // Cleared only after getPackageInfo succeeds, so a failed lookup leaves the previous
            // entries in place.
            permissions.clear();
            // Both maps are keyed by group name, so each group produces at most one row.
            Map<String, PermissionInfo> dangerousPermissions = new HashMap();
            Map<String, PermissionInfo> protectedPermissions = new HashMap();
            for (int i = 0; i < requestedPermissions.length; i++) {
                String permission = requestedPermissions[i];
                PermissionInfo info;
                try {
                    // A requested permission the system does not know is logged and skipped.
                    info = packageManager.getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.log("query permission not found");
                    continue;
                }
                // getProtection returns the base protection level without flag bits, so a
                // dangerous permission carrying extra flags still matches.
                int protectionLevel = info.getProtection();
                if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS && permissionGroupMap.containsKey(info.name)) {
                    String groupName = permissionGroupMap.get(info.name);
                    // Within a group, the first permission seen takes the slot, and a later one
                    // replaces it only if granted. For example, when fine location comes first and
                    // coarse location is granted, the row uses coarse location.
                    if (!dangerousPermissions.containsKey(groupName) || ContextCompat.checkSelfPermission(mActivity, info.name) == PackageManager.PERMISSION_GRANTED) {
                        dangerousPermissions.put(groupName, info);
                    }
                }
                // A signature permission is recorded only when protectedPermissionGroups names a
                // group for it.
                if (protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
                    String permissionGroupName = protectedPermissionGroups.get(info.name);
                    if (!TextUtils.isEmpty(permissionGroupName)) {
                        protectedPermissions.put(permissionGroupName, info);
                    }
                }
            }
            // HashMap iteration order is unspecified, so row order need not follow the manifest
            // order.
            for (Map.Entry entry : dangerousPermissions.entrySet()) {
                PermissionInfo info = (PermissionInfo) entry.getValue();
                DangerousPermissionInfo dangerousPermissionInfo = new DangerousPermissionInfo();
                // Groups with an entry in permissionGroupInfo use those named strings; any other
                // group falls back to the permission's own label and description.
                Map<String, String> permissionGroup = (Map) permissionGroupInfo.get(entry.getKey());
                if (permissionGroup != null) {
                    dangerousPermissionInfo.setPermName(ResourceUtils.getStringByName(mActivity, permissionGroup.get("title")));
                    dangerousPermissionInfo.setPermDesc(ResourceUtils.getStringByName(mActivity, permissionGroup.get("desc")));
                } else {
                    dangerousPermissionInfo.setPermName(info.loadLabel(packageManager).toString());
                    CharSequence description = info.loadDescription(packageManager);
                    // A missing or empty description becomes "".
                    String str = TextUtils.isEmpty(description) ? "" : description.toString();
                    dangerousPermissionInfo.setPermDesc(str);
                }
                // a granted privileged permission of the same group also counts as authorized
                PermissionInfo serverPermInfo = protectedPermissions.get(permissionGroupMap.get(info.name));
                // Example: a READ_PHONE_STATE row reads as granted when
                // READ_PRIVILEGED_PHONE_STATE is granted, even if READ_PHONE_STATE itself is not.
                dangerousPermissionInfo.setAuthStatus(ContextCompat.checkSelfPermission(mActivity, info.name) == PackageManager.PERMISSION_GRANTED || (serverPermInfo != null && ContextCompat.checkSelfPermission(mActivity, serverPermInfo.name) == PackageManager.PERMISSION_GRANTED));
                permissions.add(dangerousPermissionInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("getPackageInfo error: " + e.getMessage());
        }
    }

    /**
     * Starts the editor with request code 1 and the package name as an extra. On a device with no
     * handler for the action, this only logs.
     */
    private void openPermissionEditor(View v) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", "com.miui.dalmedor");
            startForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Logger.log("activity not found: " + e.getMessage());
        }
    }

    /**
     * Status mode is turned on only when the named security package exists and its application
     * metadata sets the checked flag to true. A null context, a missing package or absent metadata
     * all give false.
     */
    private boolean supportsPermissionInstruction(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Bundle bundle = context.getPackageManager().getPackageInfo("com.lbe.security.miui", PackageManager.GET_META_DATA).applicationInfo.metaData;
            if (bundle == null) {
                return false;
            }
            return bundle.getBoolean("miui.supportPermissionInstruction", false);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("supportPermissionInstruction is not existed");
            return false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
        // The adapter wraps the same list object that loadPermissions later refills.
        adapter = new PermissionAdapter(permissions);
        adapter.setOnClickListener(view1 -> openPermissionEditor(view1));
        recyclerView.setAdapter(adapter);
        // Set before onStart, whose updateItems refresh draws the rows in the chosen mode.
        adapter.setShowAuthStatus(supportsPermissionInstruction(mAppContext));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permission_manager_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up changes made in the permission editor once the user
        // returns.
        loadPermissions();
        adapter.updateItems(permissions);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Rebinds all rows after the base class updates margins.
        adapter.refresh();
    }
}
