/*
 * Bank-card screen base that adds two things to the shared card fragment: a check that the
 * UnionPay TSM service is connected, and a custom alert dialog with optional title, subtitle, icon
 * and message. Each resume also runs the inherited fingerprint check. The dialog helpers can end
 * the activity with a result code when the user confirms.
 */
package com.miui.dalmedor.ui.bankcard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.unionpay.tsmservice.mi.UPTsmAddon;

import miui.app.AlertDialog;

public class BaseBankCardFragment<T extends BankCardInfo> extends BaseCardFragment<T> {

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    @Override
    public void doResume() {
        super.doResume();
        // Runs on every resume, not only the first, so the check repeats after the user comes back
        // to the screen.
        checkFingerStatus();
    }

    /**
     * Returns true at once when the service is connected. Otherwise it shows a dialog that cannot
     * be dismissed and returns false without waiting for it. Either button then finishes the
     * activity, with result 12 for OK and 11 for cancel, so callers should stop their work when
     * this returns false.
     */
    protected boolean checkUPServiceStatus() {
        if (!UPTsmAddon.getInstance(getActivity()).isConnected()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.bank_card_uptsmaddon_exception_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(12);
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(11);
                            finish();
                        }
                    }).create();

            dialog.show();
            return false;
        }
        return true;
    }

    @Override
    protected String getRoutingNotESEPrompt() {
        return getString(R.string.error_routing_not_ese_for_bank);
    }

    /**
     * The second argument fills the message slot, not the subtitle. For example,
     * showAlertDialog(R.string.x, "msg") shows the title text and "msg", hides the subtitle and
     * icon, and finishes on confirm.
     */
    protected void showAlertDialog(int title, String subTitle) {
        showAlertDialog(getString(title), "", 0, subTitle, true);
    }


    protected void showAlertDialog(String title, String subTitle) {
        showAlertDialog(title, "", 0, subTitle, true);
    }

    /**
     * Each part is hidden with GONE when empty, or when icon is 0, so the layout closes up around
     * the parts that are shown.
     */
    protected void showAlertDialog(String title, String subTitle, int icon, String msg, boolean isFinish) {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.bind_bank_card_faq_dialog_view, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView subTitleView = (TextView) dialogView.findViewById(R.id.sub_title);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.img);
        TextView msgView = (TextView) dialogView.findViewById(R.id.msg);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setText(subTitle);
        }
        if (icon == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(icon);
        }
        if (TextUtils.isEmpty(msg)) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setText(msg);
        }
        // The inherited dismissDialog runs first. The new dialog is not stored, so only its own
        // button closes it, because it is not cancelable.
        dismissDialog();
        new android.app.AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(R.string.alert_button_roger, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When isFinish is false, the button only closes the dialog and the screen
                        // stays open.
                        if (isFinish) {
                            getActivity().setResult(1);
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
