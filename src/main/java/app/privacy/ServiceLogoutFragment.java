/*
 * Runs the service logout flow: the confirm button checks the network, shows a progress dialog and
 * calls PrivacyViewModel.checkStatus. Results come back through two LiveData observers bound in
 * onPostCreate. One toasts success or failure and closes on failure; the other replaces the
 * service details and button with the reasons the logout failed, each row opening its link as a
 * hybrid page and closing the activity.
 */
package app.privacy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PrivacyFailingReason;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.BaseLinkUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.PrivacyViewModel;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class ServiceLogoutFragment extends ProgressFragment {

    private PrivacyViewModel logoutViewModel;
    private View contentDetailLayout;
    private TextView headTitleView;
    private TextView headSubtitleView;
    private PrivacyReasonAdapter reasonAdapter;
    private Button confirmButton;
    private RecyclerView reasonRecyclerView;
    private View serviceDetailLayout;

    /**
     * A null status counts as failure and is passed to ErrorMessages as code -1 with an empty
     * message; on success the activity stays open after AppUtils.clearNextPayCta.
     */
    private void handleLogoutResult(ServiceResult status) {
        if (status == null || !status.isSuccess()) {
            int errCode = status == null ? -1 : status.code;
            String errMsg = status == null ? "" : status.message;
            Toast.makeText(mActivity, ErrorMessages.getErrorMessage(mAppContext, errCode, errMsg), Toast.LENGTH_LONG).show();
            finishActivity();
        } else {
            Toast.makeText(mActivity, R.string.service_logout_successful, Toast.LENGTH_LONG).show();
            AppUtils.clearNextPayCta(mAppContext);
        }
    }

    /**
     * Hides the confirm button, the progress dialog and the service details, shows the reason list
     * and swaps the headings to the failure tip.
     */
    private void showReasons(List<PrivacyFailingReason> failingReasons) {
        confirmButton.setVisibility(View.GONE);
        mAlertDialog.hide();
        serviceDetailLayout.setVisibility(View.GONE);
        reasonRecyclerView.setVisibility(View.VISIBLE);
        headTitleView.setText(R.string.service_logout_failing_tip_title);
        headSubtitleView.setText(R.string.service_logout_failing_tip_desc);
        reasonAdapter.setReasons(failingReasons);
    }

    /**
     * Opens the link as a hybrid page titled for logout, then closes this screen.
     */
    private void onReasonSelected(String url) {
        BaseLinkUtils.openHybrid(this, url, getString(R.string.service_logout));
        finishActivity();
    }

    private void onConfirmClick(View source) {
        requestLogout();
    }

    /**
     * Offline: shows a dialog whose only button closes the activity, and sends no request. Online:
     * shows the progress dialog and calls checkStatus, whose answer reaches the observers from
     * onPostCreate.
     */
    private void requestLogout() {
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.network_offline)
                    .setMessage(R.string.service_logout_network_offline_desc)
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
        mAlertDialog.setMessage(getString(R.string.service_logout_processing));
        mAlertDialog.show();
        logoutViewModel.checkStatus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBarUtils.enableHomeAsUp(mActivity);

        contentDetailLayout = view.findViewById(R.id.content_detail_layout);

        headTitleView = view.findViewById(R.id.head_title);
        headSubtitleView = view.findViewById(R.id.head_subtitle);

        reasonRecyclerView = view.findViewById(R.id.reason_detail_recycle_view);
        reasonAdapter = new PrivacyReasonAdapter(new ArrayList<>());
        reasonRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        reasonRecyclerView.setAdapter(reasonAdapter);
        reasonAdapter.setOnItemClickListener(this::onReasonSelected);


        serviceDetailLayout = view.findViewById(R.id.service_content_detail_layout);
        confirmButton = view.findViewById(R.id.service_logout_confirm);
        // The confirm button is the only trigger for requestLogout.
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        // Scoped to this fragment; both observers follow its lifecycle.
        logoutViewModel = viewModelProvider.get(PrivacyViewModel.class);
        logoutViewModel.getResult().observe(this, this::handleLogoutResult);
        logoutViewModel.getFailingReasons().observe(this, this::showReasons);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.service_logcat_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the progress dialog along with the view.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.hide();
        }
    }

    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        // Re-applies both horizontal margins on each layout change, using views found in
        // onViewCreated.
        ViewUtils.setMarginHorizontal(contentDetailLayout, R.dimen.common_margin_horizontal);
        ViewUtils.setMarginHorizontal(confirmButton, R.dimen.button_common_horizontal_margin);
    }
}
