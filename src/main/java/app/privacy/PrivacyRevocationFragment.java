/*
 * Runs the privacy revocation flow: a countdown confirmation dialog, a network check, then
 * PrivacyViewModel.checkStatus while the progress dialog shows. The view model's result LiveData
 * reports success with a toast, or failure with a toast and finish. Its failing-reasons LiveData
 * turns the screen, which starts with the action bar hidden, into a list of reasons whose rows
 * open a hybrid page and finish. The view model is created in onPostCreate and read in
 * onViewCreated, so that order is required.
 */
package app.privacy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PrivacyFailingReason;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.CountdownDialogBuilder;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.BaseLinkUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.viewmodel.PrivacyViewModel;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class PrivacyRevocationFragment extends ProgressFragment {
    private PrivacyReasonAdapter reasonAdapter;
    private RecyclerView reasonRecyclerView;
    private PrivacyViewModel revocationViewModel;
    private View revocationContainer;
    private TextView headTitleView;
    private CountdownDialogBuilder revocationDialog;

    private void updateTitle() {
        // Posted so the measurement runs after layout, when the title view has a width.
        headTitleView.post(this::applyTitleText);
    }

    /**
     * Uses the normal title if its measured text fits the view width, else the alternate string;
     * for example a view 300 px wide with text measuring 320 px gets the alternate title.
     */
    private void applyTitleText() {
        double maxWidth = headTitleView.getWidth();
        String title = getString(R.string.privacy_cancellation_reason_title);
        double textWidth = headTitleView.getPaint().measureText(title);
        if (textWidth > maxWidth) {
            headTitleView.setText(R.string.privacy_cancellation_reason_title_no_single_line);
        } else {
            headTitleView.setText(title);
        }
    }

    /**
     * On failure it shows the mapped error and closes the activity; on success it shows a
     * confirmation, calls AppUtils.clearNextPayCta and stays open.
     */
    private void handleRevocationResult(ServiceResult status) {
        if (!status.isSuccess()) {
            Toast.makeText(mActivity, ErrorMessages.getErrorMessage(mAppContext, status.code, status.message), Toast.LENGTH_LONG).show();
            finishActivity();
            return;
        }
        Toast.makeText(mActivity, R.string.privacy_successful_cancellation, Toast.LENGTH_LONG).show();
        AppUtils.clearNextPayCta(mAppContext);
    }

    /**
     * Hides the progress dialog, reveals the action bar that onViewCreated hid and the reason
     * container, sets the window background, loads the reasons and refits the title.
     */
    private void showReasons(List<PrivacyFailingReason> failingReasons) {
        mAlertDialog.hide();
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        revocationContainer.setVisibility(View.VISIBLE);
        Window window = mActivity.getWindow();
        window.setBackgroundDrawableResource(R.color.privacy_revocation_window_bg);
        reasonAdapter.setReasons(failingReasons);
        updateTitle();
    }

    /**
     * Opens the reason's link as a hybrid page titled for cancellation, then closes this screen.
     */
    private void onReasonSelected(String url) {
        BaseLinkUtils.openHybrid(this, url, getString(R.string.privacy_cancellation));
        finishActivity();
    }

    /**
     * Starts the request from the confirmation dialog.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        requestRevocation();
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        finishActivity();
    }

    /**
     * Offline: shows a dialog whose only button closes the activity, and sends no request. Online:
     * shows the progress dialog and calls checkStatus; the answer arrives through the observers
     * set up in onPostCreate.
     */
    private void requestRevocation() {
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.network_offline)
                    .setMessage(R.string.privacy_cancellation_network_offline_desc)
                    .setPositiveButton(R.string.alert_button_roger, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    })
                    .create()
                    .show();
            return;
        }
        mAlertDialog.setMessage(getString(R.string.privacy_cancellation_processing));
        mAlertDialog.show();
        revocationViewModel.checkStatus();
    }

    private void showRevocationDialog() {
        // The dialog cannot be cancelled, so one of its two buttons must be used: the one given to
        // setPositiveButton along with 10 starts the request, and the other closes the activity.
        revocationDialog = new CountdownDialogBuilder(mActivity)
                .setTitle(getString(R.string.privacy_cancellation))
                .setMessage(getString(R.string.privacy_cancellation_dialog_msg))
                .setCancelable(false)
                .setButtonWhich(DialogInterface.BUTTON_NEGATIVE)
                .setPositiveButton(getString(R.string.privacy_cancellation_dialog_negative_text), this::onRetryClick, 10)
                .setButton(getString(R.string.cancel), this::onCancelClick, DialogInterface.BUTTON_POSITIVE);
        revocationDialog.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBarUtils.enableHomeAsUp(mActivity);

        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // The action bar stays hidden until showReasons reveals it.
            actionBar.hide();
        }

        revocationContainer = view.findViewById(R.id.revocation_container);
        headTitleView = view.findViewById(R.id.head_title);
        reasonRecyclerView = view.findViewById(R.id.reason_detail_recycle_view);

        reasonAdapter = new PrivacyReasonAdapter(new ArrayList<>());
        reasonRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        reasonRecyclerView.setAdapter(reasonAdapter);
        reasonAdapter.setOnItemClickListener(this::onReasonSelected);

        // Relies on revocationViewModel being assigned in onPostCreate already. When getValue() on the
        // failing reasons is not null, the dialog is skipped for the recreated view.
        if (revocationViewModel.getFailingReasons().getValue() == null) {
            showRevocationDialog();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Scoped to this fragment, so the view model and its LiveData values outlive a view
        // recreation, which is what the check in onViewCreated reads.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        revocationViewModel = viewModelProvider.get(PrivacyViewModel.class);
        // Both observers follow this fragment's lifecycle and feed the result and reason handlers.
        revocationViewModel.getResult().observe(this, this::handleRevocationResult);
        revocationViewModel.getFailingReasons().observe(this, this::showReasons);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_revocation_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        // Horizontal margins apply only in gesture navigation mode.
        return DeviceUtils.isGestureNavigationMode();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialogs go away with the view so none outlives it.
        if (revocationDialog != null) {
            revocationDialog.dismiss();
        }
        if (mAlertDialog.isShowing()) {
            mAlertDialog.hide();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Refits the title, since a margin change can change its width.
        updateTitle();
    }
}
