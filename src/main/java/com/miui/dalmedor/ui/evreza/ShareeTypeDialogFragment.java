/*
 * Asks which kind of device a car key is shared to, phone or wearable, then starts the new-sharing
 * screen with that choice. The chosen item is held as "n" or "w" in shareeDeviceType, which is
 * saved and restored across recreation and preselected when the dialog is built. Confirming and
 * cancelling both finish the host activity.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.NextPayNavigator;

import miuix.appcompat.app.AlertDialog;

public class ShareeTypeDialogFragment extends DialogFragment {
    /**
     * Defaults to "n", which preselects the first item.
     */
    private String shareeDeviceType = "n";

    /**
     * Opens the help page in a hybrid view when the custom title's subtitle is tapped.
     */
    private void openHelpPage(View view) {
        NextPayNavigator.openHybrid(this, "https://help.example/#/p/00000000-0000-0000-0000-000000000000", "");
    }

    private void onDeviceTypeSelected(DialogInterface dialogInterface, int which) {
        // Item 0, the phone entry, maps to "n"; any other index maps to "w".
        this.shareeDeviceType = which == 0 ? "n" : "w";
    }

    private void onConfirm(Activity activity, DialogInterface confirmDialog, int which) {
        Intent intent = CarKeyNewSharingActivity.createIntent(activity);
        // The fragment's arguments are copied through, then the device type is added under
        // "shareeDeviceType".
        intent.putExtras(getArguments());
        intent.putExtra("shareeDeviceType", shareeDeviceType);

        startActivity(intent);

        // The host is finished after the next screen starts, so it does not remain behind it.
        activity.finish();
    }

    private static void onCancel(Activity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the choice after recreation, before the preselected index is computed
            // below.
            shareeDeviceType = savedInstanceState.getString("shareeDeviceType");
        }
        Activity activity = getActivity();
        String[] deviceTypeArray = new String[]{
                getString(R.string.sharee_type_dialog_item_phone),
                getString(R.string.sharee_type_dialog_item_wear),
        };

        View customTitle = LayoutInflater.from(getActivity()).
                inflate(R.layout.sharee_type_dialog_custom_title, null);
        customTitle.findViewById(R.id.sub_title).setOnClickListener(this::openHelpPage);

        // Preselects index 1 only for "w"; any other value, including a null restored one, selects
        // index 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(customTitle)
                .setSingleChoiceItems(deviceTypeArray, "w".equals(shareeDeviceType) ? 1 : 0, this::onDeviceTypeSelected)
                .setPositiveButton(R.string.confirm, (dialog, which) -> onConfirm(activity, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel(activity, dialog, which));
        // Not cancelable, so a back press or outside touch cannot dismiss it; the two buttons are
        // the only exits.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateDialog reads.
        outState.putString("shareeDeviceType", shareeDeviceType);
    }
}
