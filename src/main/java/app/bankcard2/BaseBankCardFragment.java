/*
 * Shared base for bank-card pages that keeps at most one AlertDialog in alertDialog: each new
 * dialog first dismisses the one still showing, and onDestroyView dismisses it too.
 * checkUnionPayConnected blocks the page with a non-cancelable dialog when the UnionPay addon is
 * not connected, and both of its buttons end the activity with a result code. The showAlert
 * helpers all go through showFaqDialog, which fills a FAQ layout, hides empty parts, hides
 * progress and, when asked, finishes with result 1.
 */
package app.bankcard2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.Logger;
import com.unionpay.tsmservice.mi.UPTsmAddon;

import miuix.appcompat.app.AlertDialog;

public class BaseBankCardFragment<T extends BankCardInfo> extends BaseCardFragment<T> {
    /** Bank-card pages post their presenter callbacks here, to run them on the main thread. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private AlertDialog alertDialog;

    /**
     * The reference is cleared only for a dialog still showing; one already dismissed stays
     * referenced until it is replaced.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismissWithoutAnimation();
            alertDialog = null;
        }
    }

    protected boolean checkUnionPayConnected() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // With no activity it reports connected, so callers carry on rather than stop.
            return true;
        }
        UPTsmAddon upTsmAddon = UPTsmAddon.getInstance(activity);
        if (!upTsmAddon.isConnected()) {
            dismissAlertDialog();
            alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.bank_card_uptsmaddon_exception_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirm ends with result 12 and cancel with 11, so the caller can
                            // tell the two apart.
                            mActivity.setResult(12);
                            finishActivity();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.setResult(11);
                            finishActivity();
                        }
                    }).create();
            alertDialog.show();
            // False tells the caller to stop; the dialog's buttons then decide how the activity
            // ends.
            return false;
        }
        return true;
    }

    /**
     * The string id becomes the title and stringType is shown as the message, with no subtitle or
     * image, and confirming finishes the activity.
     */
    protected void showAlertByResId(int stringId, String stringType) {
        showFaqDialog(getString(stringId), "", 0, stringType, true);
    }

    protected void showAlert(String title, String msg) {
        showFaqDialog(title, "", 0, msg, true);
    }

    protected void showFaqDialog(String title, String subTitle, int imgId, String msg, boolean
            finishActivity) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.w("BaseBankCardFragment.showAlertDialog aborted cuz activity is null!");
            return;
        }

        // Inflated with the app context and no parent, since the dialog hosts it through setView.
        final View faqLayout = LayoutInflater.from(mAppContext).inflate(R.layout.bind_bank_card_faq_dialog_view, null);
        TextView titleVIew = (TextView) faqLayout.findViewById(R.id.title);
        TextView subTitleView = (TextView) faqLayout.findViewById(R.id.sub_title);
        ImageView imageView = (ImageView) faqLayout.findViewById(R.id.img);
        TextView msgView = (TextView) faqLayout.findViewById(R.id.msg);
        // Each part is hidden when empty; for the image, a resource id of 0 means none, e.g.
        // showAlert and showAlertByResId pass 0, so their image is always gone.
        if (TextUtils.isEmpty(title)) {
            titleVIew.setVisibility(View.GONE);
        } else {
            titleVIew.setText(title);
        }

        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setText(subTitle);
        }

        if (imgId == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(imgId);
        }

        if (TextUtils.isEmpty(msg)) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setText(msg);
        }

        // Progress is hidden before the dialog appears.
        postHideProgress();

        dismissAlertDialog();
        alertDialog = new AlertDialog.Builder(activity)
                .setView(faqLayout)
                .setPositiveButton(R.string.alert_button_roger, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When finishActivity is false the button runs no code of its own here, so
                        // the page stays open.
                        if (finishActivity) {
                            BaseBankCardFragment.this.mActivity.setResult(1);
                            finishActivity();
                        }
                    }
                }).setCancelable(false)
                .create();
        alertDialog.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        dismissAlertDialog();
        super.onDestroyView();
    }

    /**
     * Default message for routing errors; protected so subclasses can supply their own.
     */
    protected String getRoutingErrorMessage() {
        return getString(R.string.error_routing_not_ese_for_bank);
    }
}
