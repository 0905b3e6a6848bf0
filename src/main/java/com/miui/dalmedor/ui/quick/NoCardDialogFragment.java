/*
 * Shows a dialog whose logo, title, subtitle, message and image are each given as a resource ID,
 * plus optional positive and negative buttons. The nested builder packs the five content IDs into
 * the fragment arguments. onCreate reads them back, and onCreateDialog inflates a layout, filling
 * each view whose ID is above zero. Button texts, button listeners and the cancel listener are
 * plain fields set by the caller; they are not stored in the arguments. A fragment restored from
 * saved state dismisses itself.
 */
package com.miui.dalmedor.ui.quick;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miui.dalmedor.R;

import miuix.appcompat.app.AlertDialog;

public class NoCardDialogFragment extends DialogFragment {
    /**
     * Called after the default cancel handling; null means nothing extra runs on cancel.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * A text ID of 0 or below means no such button is added.
     */
    private int negativeTextRes;
    private DialogInterface.OnClickListener positiveListener;
    private int positiveTextRes;
    private int descRes;
    private int imageRes;
    private int logoRes;
    private int subTitleRes;
    private int titleRes;

    /**
     * Single-use: a second call to build throws IllegalStateException. Any ID left unset stays 0,
     * so its view is hidden.
     */
    public static class NoCardDialogBuilder {
        private int titleRes;
        private int subTitleRes;
        private int logoRes;
        private int descRes;
        private int imageRes;
        private boolean built;

        public NoCardDialogFragment build() {
            if (this.built) {
                throw new IllegalStateException("dialog has been created");
            }
            this.built = true;
            NoCardDialogFragment dialog = new NoCardDialogFragment();
            Bundle args = new Bundle();
            // These keys must match the ones read in onCreate, or the values fall back to 0 and
            // their views are hidden.
            args.putInt("arg_title", this.titleRes);
            args.putInt("arg_logo", this.logoRes);
            args.putInt("arg_sub_title", this.subTitleRes);
            args.putInt("arg_desc", this.descRes);
            args.putInt("arg_img", this.imageRes);
            dialog.setArguments(args);
            return dialog;
        }

        public NoCardDialogBuilder setDescRes(int res) {
            this.descRes = res;
            return this;
        }

        public NoCardDialogBuilder setImageRes(int res) {
            this.imageRes = res;
            return this;
        }

        public NoCardDialogBuilder setSubTitleRes(int res) {
            this.subTitleRes = res;
            return this;
        }

        public NoCardDialogBuilder setLogoRes(int res) {
            this.logoRes = res;
            return this;
        }

        public NoCardDialogBuilder setTitleRes(int res) {
            this.titleRes = res;
            return this;
        }
    }

    /**
     * Both button text IDs start at 0, so a dialog has no buttons unless setPositiveButton or
     * setNegativeButton is called.
     */
    public NoCardDialogFragment() {
        this.positiveTextRes = 0;
        this.negativeTextRes = 0;
    }

    /**
     * Read only when onCreateDialog builds the dialog, so this must be called before the dialog is
     * created to take effect.
     */
    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        this.negativeTextRes = textRes;
        this.negativeListener = listener;
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        this.positiveTextRes = textRes;
        this.positiveListener = listener;
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseBundle args = getArguments();
        // The fragment must be made through the builder or given arguments, since a fragment
        // without arguments fails here.
        if (args == null) {
            throw new IllegalArgumentException();
        }
        // A dialog restored from saved state is closed instead of being shown again.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
        // A missing key yields 0, which hides the matching view in onCreateDialog.
        this.titleRes = args.getInt("arg_title", 0);
        this.logoRes = args.getInt("arg_logo", 0);
        this.subTitleRes = args.getInt("arg_sub_title", 0);
        this.descRes = args.getInt("arg_desc", 0);
        this.imageRes = args.getInt("arg_img", 0);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.no_card_dialog_view, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        ImageView logo = (ImageView) v.findViewById(R.id.title_logo);
        TextView subTitle = (TextView) v.findViewById(R.id.sub_title);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView msg = (TextView) v.findViewById(R.id.msg);
        // Logo, title and message are set to VISIBLE or GONE explicitly. For example, logoRes 0
        // hides the logo, and any positive ID shows it with that image.
        if (this.logoRes > 0) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageResource(this.logoRes);
        } else {
            logo.setVisibility(View.GONE);
        }
        if (this.titleRes > 0) {
            title.setVisibility(View.VISIBLE);
            title.setText(this.titleRes);
        } else {
            title.setVisibility(View.GONE);
        }
        // Subtitle and image are hidden when their ID is 0 or below; otherwise they keep whatever
        // visibility the layout gives them.
        if (this.subTitleRes > 0) {
            subTitle.setText(this.subTitleRes);
        } else {
            subTitle.setVisibility(View.GONE);
        }
        if (this.descRes > 0) {
            msg.setVisibility(View.VISIBLE);
            msg.setText(this.descRes);
        } else {
            msg.setVisibility(View.GONE);
        }
        if (this.imageRes > 0) {
            img.setImageResource(this.imageRes);
        } else {
            img.setVisibility(View.GONE);
        }
        AlertDialog.Builder customDialogBuilder = new AlertDialog.Builder(getActivity()).setView(v);
        if (this.positiveTextRes > 0) {
            customDialogBuilder.setPositiveButton(this.positiveTextRes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A click only reaches the caller's listener while the fragment is neither
                    // being removed nor detached, so clicks during teardown are dropped.
                    if (NoCardDialogFragment.this.positiveListener != null && !NoCardDialogFragment.this.isRemoving() && !NoCardDialogFragment.this.isDetached()) {
                        NoCardDialogFragment.this.positiveListener.onClick(dialog, which);
                    }
                }
            });
        }
        if (this.negativeTextRes > 0) {
            customDialogBuilder.setNegativeButton(this.negativeTextRes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Same guard as the positive button: no listener, or a fragment being removed
                    // or detached, means the click does nothing.
                    if (NoCardDialogFragment.this.negativeListener != null && !NoCardDialogFragment.this.isRemoving() && !NoCardDialogFragment.this.isDetached()) {
                        NoCardDialogFragment.this.negativeListener.onClick(dialog, which);
                    }
                }
            });
        }
        return customDialogBuilder.create();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }
}
