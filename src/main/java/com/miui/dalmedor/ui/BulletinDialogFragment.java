/*
 * Shows a queue of bulletins one after another using a single dialog fragment that re-shows
 * itself. newInstance stores the parent and the list and shows the first entry; onCreateDialog
 * builds the dialog for the current index from its title, content and buttons. Each dismissal
 * advances the index and shows the next bulletin while the parent fragment is still active. A
 * button tap can record the bulletin as read and then opens its link as a hybrid page, an activity
 * class or an intent action, depending on the link type.
 */
package com.miui.dalmedor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BulletinResponseInfo.BulletinInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo.ButtonInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ReflectionUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class BulletinDialogFragment extends DialogFragment {
    /**
     * Weak so that a queued bulletin does not keep the hosting fragment alive.
     */
    private WeakReference<ProgressFragment> parentRef ;
    private BulletinModel model;
    private List<BulletinInfo> bulletins;
    /**
     * Position of the bulletin being shown; onDismiss moves it forward.
     */
    private int index;

    /**
     * Must run before the dialog is shown; it throws when the parent is null because later steps
     * rely on the parent and its activity.
     */
    private void setup(ProgressFragment parent, List<BulletinInfo> bulletins) {
        if (parent == null)
            throw new IllegalArgumentException("parentFragment can't be null");
        this.parentRef = new WeakReference<>(parent);
        this.bulletins = bulletins;
        index = 0;
        // The model is built from the application context so that it does not hold the activity.
        this.model = BulletinModel.create(parent.getActivity().getApplicationContext());
    }

    public static BulletinDialogFragment newInstance(ProgressFragment parent, List<BulletinInfo> bulletins) {
        BulletinDialogFragment dialog = new BulletinDialogFragment();
        // An empty or null list yields a dialog that is never set up or shown.
        if (bulletins == null || bulletins.isEmpty()) {
            return dialog;
        }
        dialog.setup(parent, bulletins);
        // The first bulletin is shown with the tag miuix; later ones are re-shown with a null tag.
        dialog.show(parent.getFragmentManager(), "miuix");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing list (after recreation) or an index past the end dismisses and returns a plain
        // dialog instead of reading out of range.
        if (bulletins == null || index >= bulletins.size()) {
            Logger.warn("mIndex is illegal onCreateDialog");
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        BulletinInfo bulletinInfo = bulletins.get(index);
        String bulletinId = bulletinInfo.getId();
        miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(bulletinInfo.getTitle())) {
            builder.setTitle(Html.fromHtml(bulletinInfo.getTitle()));
        }
        if (!TextUtils.isEmpty(bulletinInfo.getContent())) {
            builder.setMessage(Html.fromHtml(bulletinInfo.getContent()));
        }
        ButtonInfo positiveButton = bulletinInfo.getPositiveButton();
        if (positiveButton != null) {
            // A button with a blank title falls back to the tips_confirm string; the negative
            // button below uses the same default.
            String positiveText = TextUtils.isEmpty(positiveButton.getTitle())
                    ? getResources().getString(R.string.tips_confirm) : positiveButton.getTitle();
            builder.setPositiveButton(positiveText, new ButtonClickListener(positiveButton, bulletinId));
        }
        ButtonInfo negativeButton = bulletinInfo.getNegativeButton();
        if (negativeButton != null) {
            String negativeText = TextUtils.isEmpty(negativeButton.getTitle())
                    ? getResources().getString(R.string.tips_confirm) : negativeButton.getTitle();
            builder.setNegativeButton(negativeText, new ButtonClickListener(negativeButton, bulletinId));
        }
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so only a button tap closes each bulletin and moves the queue forward.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ProgressFragment parent = parentRef == null ? null : parentRef.get();
        // Short-circuiting means the index only advances while the parent is active; with 3
        // bulletins it stops after index 2 is dismissed.
        if (parent == null || !parent.isFragmentActive() || ++index >= bulletins.size()) {
            return;
        }
        // The same instance is shown again, so onCreateDialog builds the dialog for the new index.
        show(parent.getFragmentManager(), null);
    }

    private void dismissAndRecord(boolean isNeedRecord, String bulletinId) {
        dismiss();
        if (isNeedRecord) {
            // Only buttons flagged as no-more-prompt save the bulletin as read, and they do so
            // asynchronously.
            model.saveBulletinReadAsync(bulletinId);
        }
    }

    private class ButtonClickListener implements DialogInterface.OnClickListener {
        ButtonInfo button;
        String bulletinId;
        private ButtonClickListener(ButtonInfo button, String bulletinId) {
            this.button = button;
            this.bulletinId = bulletinId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the link is handled, which already moves the queue
            // on.
            dismissAndRecord(button.isNoMorePrompt(), bulletinId);
            ProgressFragment parent = parentRef.get();
            // Links are opened only while the parent is active and only for a non-blank link.
            if (parent == null || !parent.isFragmentActive() || TextUtils.isEmpty(button.getLink())) {
                return;
            }
            switch (button.getLinkType()) {
                // Type 1 opens the link as a hybrid page from the parent fragment.
                case 1:
                    NextPayNavigator.openHybrid(parent, button.getLink(), null);
                    break;
                case 2:
                    // Type 2 treats the link as a class name and starts it only when it loads and
                    // is an AppCompatActivity.
                    Class<?> clazz = ReflectionUtils.loadClass(button.getLink());
                    if (clazz != null && AppCompatActivity.class.isAssignableFrom(clazz)) {
                        Intent activityIntent = new Intent(parent.getActivity(), clazz);
                        startActivity(activityIntent);
                    }
                    break;
                case 3:
                    PackageManager pm = parent.getActivity().getPackageManager();
                    Intent intent = new Intent(button.getLink());
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    // Type 3 treats the link as an intent action and starts it only if some
                    // activity resolves it, which avoids an unresolved start.
                    if (activities.size() > 0) {
                        startActivity(intent);
                    }
                    break;
            }
        }
    }
}
