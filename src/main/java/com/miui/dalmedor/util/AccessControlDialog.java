/*
 * Shows a non-cancelable alert dialog built from a server-supplied UI description and attached to
 * a fragment. It routes button taps either to launching a link or to a completion callback. show
 * builds the dialog once from the style's title, HTML content and up to two buttons, then displays
 * it only while the fragment is still active. Later calls reuse the built dialog and only replace
 * the callback. The positive button's listener opens its link according to the link type and then
 * notifies the callback, while the negative button only notifies it. release dismisses the dialog
 * and drops the fragment and callback, after which show just logs and returns.
 */
package com.miui.dalmedor.util;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo.AccessControlButtonInfo;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo.AccessControlUIInfo;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo.AccessControlUIStyle;

import java.net.URISyntaxException;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class AccessControlDialog {
    private Fragment fragment;
    /**
     * Built lazily on the first show and kept until release, so a later show with different UI
     * info still displays the first content.
     */
    private AlertDialog dialog;
    /**
     * Replaced on every show and read by both button listeners at tap time, so a tap reports to
     * whichever callback was passed last.
     */
    private Callback listener;

    public AccessControlDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * True only when the fragment has an activity that is not finishing and the fragment is
     * neither being removed nor detached; it guards both showing the dialog and handling link
     * taps.
     */
    public boolean isFragmentActive() {
        return fragment.getActivity() != null && !fragment.getActivity().isFinishing() && !fragment.isRemoving()
                && !fragment.isDetached();
    }

    /**
     * The dialog is dismissed and dropped, but the fragment is cleared too, so show on this
     * instance returns early from then on.
     */
    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        listener = null;
        fragment = null;
    }

    public void show(AccessControlUIInfo accessControlUIInfo, Callback listener) {
        if (fragment == null || fragment.getActivity() == null) {
            Logger.i("mParentFragment can't be null");
            return;
        }
        // Stored before the build check so a reused dialog reports to the newest callback.
        this.listener = listener;
        if (dialog == null) {
            AccessControlUIStyle styleUI = accessControlUIInfo.getStyle();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
            // Empty title or content is skipped rather than set, so the builder leaves that part
            // out.
            if (!TextUtils.isEmpty(styleUI.getTitle())) {
                dialogBuilder.setTitle(styleUI.getTitle());
            }
            if (!TextUtils.isEmpty(styleUI.getContent())) {
                dialogBuilder.setMessage(Html.fromHtml(styleUI.getContent()));
            }
            AccessControlButtonInfo positiveButton = styleUI.getPositiveButton();
            if (positiveButton != null) {
                // A missing button title falls back to a local string; for example, an empty
                // positive title becomes the confirm text.
                String title = TextUtils.isEmpty(positiveButton.getTitle())
                        ? fragment.getString(R.string.tips_confirm)
                        : positiveButton.getTitle();
                dialogBuilder.setPositiveButton(title, new ButtonClickListener(positiveButton));
            }
            AccessControlButtonInfo negativeButton = styleUI.getNegativeButton();
            if (negativeButton != null) {
                String title = TextUtils.isEmpty(negativeButton.getTitle())
                        ? fragment.getString(R.string.cancel)
                        : negativeButton.getTitle();
                // The negative button only completes and never opens a link.
                dialogBuilder.setNegativeButton(title, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AccessControlDialog.this.listener != null) {
                            AccessControlDialog.this.listener.onComplete();
                        }
                    }
                });
            }
            dialog = dialogBuilder.create();
            // Touch-outside and back cancelling are both off, so the dialog closes only through
            // its buttons or release.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        // Avoids showing on a dying activity and avoids a second show when show is called again
        // while the dialog is visible.
        if (isFragmentActive() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Positive-button handler that opens the button's link by its link type and then calls the
     * current callback.
     */
    private class ButtonClickListener implements OnClickListener {
        AccessControlButtonInfo buttonInfo;

        private ButtonClickListener(AccessControlButtonInfo buttonInfo) {
            this.buttonInfo = buttonInfo;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // When the fragment is set but no longer active, or the link is empty, it returns
            // before the callback, so the owner gets no completion in that case.
            if ((fragment != null && !isFragmentActive())
                    || TextUtils.isEmpty(buttonInfo.getLink())) {
                return;
            }
            int linkType = buttonInfo.getLinkType();
            // Link type values other than 1 and 2 open nothing but still reach the callback below.
            switch (linkType) {
                // link is an intent uri
                case 1:
                    try {
                        Intent intent1 = Intent.parseUri(buttonInfo.getLink(),
                                Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
                        // The selector is cleared and all four URI-grant flags are stripped, so
                        // the launch carries no selector and grants no URI permissions.
                        intent1.setSelector(null);
                        intent1.setFlags(intent1.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        // Launched only when the best default match is an exported activity;
                        // otherwise the link is just logged.
                        if (resolvesToExportedActivity(intent1)) {
                            fragment.startActivity(intent1);
                        } else {
                            Logger.i("Intent link has no exported activity to handle it");
                        }
                    } catch (URISyntaxException e) {
                        // A malformed intent URI is logged, and the callback still runs
                        // afterwards.
                        Logger.e("Intent parseUri with exception ", e);
                    }
                    break;
                // link is opened only if some activity can handle it
                case 2:
                    // Plain data URI with no action; it is started only if at least one activity
                    // matches it with MATCH_DEFAULT_ONLY.
                    PackageManager pkManager = fragment.getActivity().getPackageManager();
                    Intent intent2 = new Intent();
                    intent2.setData(Uri.parse(buttonInfo.getLink()));
                    List<ResolveInfo> list = pkManager.queryIntentActivities(intent2,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        fragment.startActivity(intent2);
                    }
                    break;
            }
            // Runs after any link handling, including when nothing was launched.
            if (listener != null) {
                listener.onComplete();
            }
        }

        /**
         * A null resolve result or missing activityInfo returns false.
         */
        private boolean resolvesToExportedActivity(Intent intent) {
            PackageManager pm = fragment.getActivity().getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return info != null && info.activityInfo != null && info.activityInfo.exported;
        }
    }

}
