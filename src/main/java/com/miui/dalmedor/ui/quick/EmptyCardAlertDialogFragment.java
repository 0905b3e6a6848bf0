/*
 * Shows a dialog made of optional parts: a title logo, a title, a subtitle, a description and an
 * image. Each part comes from a resource id and is hidden when that id is not positive. The nested
 * builder packs the five ids into the fragment's arguments, and onCreate reads them back into
 * fields. The button texts and all listeners are set through setters and live only in fields, not
 * in the arguments. They therefore have to be set before onCreateDialog runs.
 */
package com.miui.dalmedor.ui.quick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.dalmedor.R;

public class EmptyCardAlertDialogFragment extends DialogFragment {
    /**
     * Marks an absent resource: the code treats only ids greater than zero as set.
     */
    public static final int INVALID_RES = 0;
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_LOGO = "arg_logo";
    private static final String ARG_SUB_TITLE = "arg_sub_title";
    private static final String ARG_DESC = "arg_desc";
    private static final String ARG_IMAGE = "arg_img";
    /**
     * These listeners are not stored in the arguments, so only setter calls on this instance
     * supply them.
     */
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnClickListener mPositiveButtonClickListener;
    private DialogInterface.OnClickListener mNegativeButtonClickListener;
    private int mTitleRes, mTitleLogoRes, mSubTitleRes, mDescRes, mImageRes;
    /**
     * Staying at 0 means onCreateDialog adds no button of that kind.
     */
    private int mPositiveButtonTextRes = INVALID_RES;
    private int mNegativeButtonTextRes = INVALID_RES;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are required, so the fragment must come from the builder or be given arguments
        // in another way.
        if (arguments != null) {
            mTitleRes = arguments.getInt(ARG_TITLE, INVALID_RES);
            mTitleLogoRes = arguments.getInt(ARG_LOGO, INVALID_RES);
            mSubTitleRes = arguments.getInt(ARG_SUB_TITLE, INVALID_RES);
            mDescRes = arguments.getInt(ARG_DESC, INVALID_RES);
            mImageRes = arguments.getInt(ARG_IMAGE, INVALID_RES);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.no_card_dialog_view, null);
        final TextView titleTextView = view.findViewById(R.id.title);
        final ImageView titleLogoImageView = view.findViewById(R.id.title_logo);
        final TextView subtitleTextView = view.findViewById(R.id.sub_title);
        final ImageView imageView = view.findViewById(R.id.img);
        final TextView textView = view.findViewById(R.id.msg);
        // The title logo, title and description are switched to VISIBLE or GONE explicitly.
        if (mTitleLogoRes > 0) {
            titleLogoImageView.setVisibility(View.VISIBLE);
            titleLogoImageView.setImageResource(mTitleLogoRes);
        } else {
            titleLogoImageView.setVisibility(View.GONE);
        }
        if (mTitleRes > 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(mTitleRes);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        // Subtitle and image are only hidden here; when set, they keep the visibility the layout
        // file gives them.
        if (mSubTitleRes > 0) {
            subtitleTextView.setText(mSubTitleRes);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
        if (mDescRes > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(mDescRes);
        } else {
            textView.setVisibility(View.GONE);
        }
        if (mImageRes > 0) {
            imageView.setImageResource(mImageRes);
        } else {
            imageView.setVisibility(View.GONE);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);

        // The button text is read at dialog creation, so setPositiveButton called after this point
        // has no effect on an existing dialog.
        if (mPositiveButtonTextRes > 0) {
            builder.setPositiveButton(mPositiveButtonTextRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click is forwarded only while a listener exists and the fragment is
                    // neither being removed nor detached.
                    if (mPositiveButtonClickListener != null && !isRemoving() && !isDetached()) {
                        mPositiveButtonClickListener.onClick(dialog, which);
                    }
                }
            });
        }

        if (mNegativeButtonTextRes > 0) {
            builder.setNegativeButton(mNegativeButtonTextRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mNegativeButtonClickListener != null && !isRemoving() && !isDetached()) {
                        mNegativeButtonClickListener.onClick(dialog, which);
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Super runs first, then any listener set through setOnCancelListener.
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    /**
     * Passing 0 as textRes removes the button from dialogs built later, even if a listener is
     * given.
     */
    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        mPositiveButtonTextRes = textRes;
        mPositiveButtonClickListener = listener;
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        mNegativeButtonTextRes = textRes;
        mNegativeButtonClickListener = listener;
    }

    /**
     * Collects the five resource ids; any not set stays 0 and so is hidden in the dialog.
     */
    public static class EmptyCardAlertDialogFragmentBuilder {
        private int mTitleRes, mTitleLogoRes, mSubTitleRes, mDescRes, mImageRes;
        /**
         * Makes each builder usable once, so two fragments never come from the same builder.
         */
        private boolean mCreated;

        public EmptyCardAlertDialogFragmentBuilder setTitleRes(int titleRes) {
            mTitleRes = titleRes;
            return this;
        }

        public EmptyCardAlertDialogFragmentBuilder setTitleLogoRes(int logoRes) {
            mTitleLogoRes = logoRes;
            return this;
        }

        public EmptyCardAlertDialogFragmentBuilder setSubTitleRes(int subTitleRes) {
            mSubTitleRes = subTitleRes;
            return this;
        }

        public EmptyCardAlertDialogFragmentBuilder setDescRes(int descRes) {
            mDescRes = descRes;
            return this;
        }

        public EmptyCardAlertDialogFragmentBuilder setImageRes(int imageRes) {
            mImageRes = imageRes;
            return this;
        }

        /**
         * The first call returns a new fragment and sets the flag; a second call on the same
         * builder throws IllegalStateException.
         */
        public EmptyCardAlertDialogFragment create() {
            if (mCreated) {
                throw new IllegalStateException("dialog has been created");
            }
            mCreated = true;
            EmptyCardAlertDialogFragment dialogFragment = new EmptyCardAlertDialogFragment();
            Bundle args = new Bundle();
            // All five keys are written even when 0, so an unset id reads back as INVALID_RES in
            // onCreate.
            args.putInt(ARG_TITLE, mTitleRes);
            args.putInt(ARG_LOGO, mTitleLogoRes);
            args.putInt(ARG_SUB_TITLE, mSubTitleRes);
            args.putInt(ARG_DESC, mDescRes);
            args.putInt(ARG_IMAGE, mImageRes);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }
    }
}
