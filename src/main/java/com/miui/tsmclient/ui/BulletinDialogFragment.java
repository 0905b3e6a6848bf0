/*
 * Shows a list of bulletins one at a time as alert dialogs, reusing a single dialog fragment. The
 * static show stores the list and parent fragment and displays the first entry. onCreateDialog
 * builds the dialog for the current index, and each dismissal advances the index and reshows the
 * same fragment until the list runs out. A button click dismisses the dialog, optionally records a
 * no-more-prompt choice through BulletinModel, then opens the button's link.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.tsmclient.model.BulletinModel;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.ReflectUtil;
import com.miui.dalmedor.util.WebViewHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class BulletinDialogFragment extends DialogFragment {

    private BulletinModel mBulletinModel;

    private List<BulletinResponseInfo.BulletinInfo> mBulletinList;

    /**
     * Held weakly so a pending bulletin does not keep a destroyed parent alive; every use checks
     * for null and validity first.
     */
    private WeakReference<BaseFragment> mParentFragment;

    /**
     * Position in mBulletinList of the bulletin on screen; only onDismiss moves it forward.
     */
    private int mIndex;

    public static BulletinDialogFragment show(BaseFragment fragment, List<BulletinResponseInfo.BulletinInfo> bulletinList) {
        BulletinDialogFragment bulletinDialogFragment = new BulletinDialogFragment();
        // With a null or empty list, the fragment is returned without being shown or given a list.
        if (bulletinList == null || bulletinList.isEmpty()) {
            return bulletinDialogFragment;
        }

        bulletinDialogFragment.setBulletinList(fragment, bulletinList);
        bulletinDialogFragment.show(fragment.getFragmentManager(), null);
        return bulletinDialogFragment;
    }

    private void setBulletinList(BaseFragment fragment, List<BulletinResponseInfo.BulletinInfo> bulletinList) {
        if (fragment == null) {
            throw new IllegalArgumentException("parentFragment can't be null");
        }
        mParentFragment = new WeakReference<BaseFragment>(fragment);
        mBulletinList = bulletinList;
        mIndex = 0;
        mBulletinModel = BulletinModel.create(fragment.getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so back or an outside touch cannot close it; only the buttons dismiss it
        // and advance the sequence.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An index past the end requests dismissal and returns the default dialog instead of
        // building one.
        if (mIndex >= mBulletinList.size()) {
            LogUtils.w("mIndex is illegal onCreateDialog");
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        BulletinResponseInfo.BulletinInfo bulletinInfo = mBulletinList.get(mIndex);
        String bulletinId = bulletinInfo.getId();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(bulletinInfo.getTitle())) {
            builder.setTitle(Html.fromHtml(bulletinInfo.getTitle()));
        }

        if (!TextUtils.isEmpty(bulletinInfo.getContent())) {
            builder.setMessage(Html.fromHtml(bulletinInfo.getContent()));
        }

        BulletinResponseInfo.ButtonInfo positiveButton = bulletinInfo.getPositiveButton();
        if (positiveButton != null) {
            // An empty button title falls back to the tips_confirm string; the negative button
            // below uses the same fallback.
            builder.setPositiveButton(TextUtils.isEmpty(positiveButton.getTitle()) ? getResources().getString(R.string.tips_confirm) : positiveButton.getTitle(),
                    new OnClickListener(positiveButton, bulletinId));
        }

        BulletinResponseInfo.ButtonInfo negativeButton = bulletinInfo.getNegativeButton();
        if (negativeButton != null) {
            builder.setNegativeButton(TextUtils.isEmpty(negativeButton.getTitle()) ? getResources().getString(R.string.tips_confirm) : negativeButton.getTitle(),
                    new OnClickListener(negativeButton, bulletinId));
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BaseFragment parentFragment = mParentFragment.get();
        if (parentFragment == null || !parentFragment.isFragmentValid()) {
            return;
        }
        // With three bulletins, dismissing index 0 sets mIndex to 1 and reshows; after index 2 is
        // dismissed, mIndex becomes 3 and the sequence stops.
        mIndex++;
        if (mIndex < mBulletinList.size()) {
            BulletinDialogFragment.this.show(parentFragment.getFragmentManager(), null);
        }
    }

    private void dismiss(boolean noMorePrompt, String bulletinId) {
        // dismiss() leads to onDismiss, which advances to the next bulletin; the no-prompt save
        // then runs asynchronously.
        dismiss();
        if (noMorePrompt) {
            mBulletinModel.saveBulletinNoPromptAsync(bulletinId);
        }
    }

    /**
     * Carries its button and bulletin id so one listener class serves both the positive and the
     * negative button.
     */
    private class OnClickListener implements DialogInterface.OnClickListener {

        BulletinResponseInfo.ButtonInfo mButtonInfo;
        String mBulletinId;

        private OnClickListener(BulletinResponseInfo.ButtonInfo buttonInfo, String bulletinId) {
            mButtonInfo = buttonInfo;
            mBulletinId = bulletinId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss(mButtonInfo.isNoMorePrompt(), mBulletinId);
            BaseFragment parentFragment = mParentFragment.get();
            // Navigation is skipped when the parent is gone or invalid or the link is empty, but
            // the dismissal and no-prompt save above have already happened.
            if (parentFragment == null || !parentFragment.isFragmentValid() || TextUtils.isEmpty(mButtonInfo.getLink())) {
                return;
            }

            // link type: 1 = web page, 2 = activity class name, 3 = intent action
            switch(mButtonInfo.getLinkType()) {
                case 1:
                    WebViewHelper.startNextPayHybrid(parentFragment, mButtonInfo.getLink(), null);
                    break;
                case 2:
                    // The class name is resolved by reflection and started only if it is an
                    // Activity subclass; anything else is ignored.
                    Class<?> targetClass = ReflectUtil.getClassFromName(mButtonInfo.getLink());
                    if (targetClass != null && Activity.class.isAssignableFrom(targetClass)) {
                        Intent intent = new Intent(parentFragment.getActivity(), targetClass);
                        BulletinDialogFragment.this.startActivity(intent);
                    }
                    break;
                case 3:
                    PackageManager packageManager = parentFragment.getActivity().getPackageManager();
                    Intent intent = new Intent(mButtonInfo.getLink());
                    // Started only if at least one activity resolves the action, so an unhandled
                    // action does nothing instead of throwing.
                    if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        BulletinDialogFragment.this.startActivity(intent);
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
