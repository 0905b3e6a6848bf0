/*
 * Shows a loading screen while cards are loaded, then reports the outcome to the caller and
 * leaves. After account verification it asks the presenter to load, and the LoadView callbacks
 * drive the screen: onLoadStarted shows progress, onLoadSuccess finishes with RESULT_OK, and
 * onLoadFailed reveals an error layout whose retry button loads again. Back navigation cancels at
 * once from the error state; otherwise it asks for confirmation through one reused dialog.
 * Arguments read in onCreate choose between a full themed page and a transparent overlay, which
 * also changes how finishing works.
 */
package app.cardcache;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.entity.ServiceResponseParcelable;
import com.miui.tsmclient.presenter.CacheLoadPresenterImpl;
import com.miui.tsmclient.presenter.LoadPresenter;
import com.miui.tsmclient.presenter.LoadView;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.Logger;

import mvp.BasePresenter;

public class CacheLoaderFragment extends BaseCardFragment<CardInfo> implements LoadView {
    private LoadPresenter presenter;
    private boolean loadingOnActivity;
    private View errorLayout;
    private TextView errorDescription;
    private String actionBarTitle;
    private AlertDialogFragment dialog;
    private ServiceResponseParcelable serviceResponse;
    private CacheLoaderFragment.OnFinishListener listener;

    // Reports the result to the caller and either pops this fragment or closes the page.
    private void finishWithResult(int resultCode) {
        // When isFragmentActive reports false, no result is set and no navigation happens.
        if (!isFragmentActive()) {
            return;
        }
        mActivity.setResult(resultCode);
        // serviceResponse comes only from the arguments, so without one only the activity result
        // is reported; success passes an empty Bundle.
        if (serviceResponse != null) {
            Bundle bundle = new Bundle();
            if (resultCode == Activity.RESULT_OK) {
                Logger.i("CacheLoader finish onResult");
                serviceResponse.onResult(bundle);
            } else {
                Logger.i("CacheLoader finish onError");
                serviceResponse.onError(99, null);
            }
        }
        // Only a successful overlay pops itself and notifies the listener, so setListener must
        // have been called first or this throws a NullPointerException. Every other case, such as
        // a cancel from an overlay (loadingOnActivity false, RESULT_CANCELED), finishes the host
        // activity with no transition animation.
        if (!loadingOnActivity && resultCode == Activity.RESULT_OK) {
            mActivity.getSupportFragmentManager().popBackStack();
            listener.onFinish();
        } else {
            getActivity().overridePendingTransition(0, 0);
            finishActivity();
        }
    }

    private void updateTitle() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The title changes only when a non-empty one was passed and an action bar exists;
        // otherwise the current title stays.
        if (actionBar != null && !TextUtils.isEmpty(actionBarTitle)) {
            actionBar.setTitle(actionBarTitle);
        }
    }

    private void updateProgress() {
        // progressBar comes from the base class and may be null; otherwise cutout margins are
        // applied again on each call.
        if (progressBar == null) {
            return;
        }
        DisplayUtils.applyCutoutMargins(mAppContext, progressBar);
    }

    public void onExitRequested() {
        onBackPressed();
    }

    public void setListener(CacheLoaderFragment.OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = view.findViewById(R.id.error_description);

        // Retry loads with true, while the first load after account verification passes false.
        view.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.load(true);
            }
        });
        updateTitle();
    }

    @Override
    public boolean onBackPressed() {
        Logger.d("CacheLoaderFragment doBackPressed");
        // Needs onViewCreated to have run, since errorLayout is set there.
        if (errorLayout.getVisibility() == View.VISIBLE) {
            finishWithResult(Activity.RESULT_CANCELED);
        } else {
            // The dialog is built on first use and reused afterwards; the continue button has no
            // listener, and the dialog cannot be cancelled, so only its buttons close it.
            if (dialog == null) {
                dialog = new AlertDialogFragment.Builder(1)
                                .setTitle(getString(R.string.loading_cards_alert_title))
                                .setMessage(getString(R.string.loading_cards_alert_msg)).build();
                dialog.setNegativeButtonRes(
                        R.string.loading_cards_continue, null);
                dialog.setPositiveButtonRes(R.string.loading_cards_confirm_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                });
                dialog.setCancelable(false);
            }
            // Without this check, repeated back presses would try to show the same dialog fragment
            // twice.
            if (!dialog.isAdded()) {
                DialogUtils.showDialogAllowingStateLoss(dialog, getFragmentManager(), "miuix");
            }
        }
        // Always returns true, so the back event is consumed in both branches.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, loadingOnActivity stays false, so overlay mode is the default.
            loadingOnActivity = args.getBoolean("loading_cache_on_activity");
            serviceResponse = args.getParcelable("key_response");
            actionBarTitle = args.getString("extra_actionbar_title");
        }
        setThemeStyle(loadingOnActivity ? R.style.DalmeDor_Theme_DayNight_NoTitle : R.style.DalmeDor_Theme_Transparent);
        // Overlay mode gets a transparent background, a dark progress drawable and white text.
        if (!loadingOnActivity) {
            setParentBgColorRes(R.color.transparent);
            setLargeProgressRes(R.drawable.progress_bar_indeterminate_dark);
            setContentDescColor(R.color.white);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_error_layout, null);
    }

    @Override
    public void onLoadSuccess() {
        // The close prompt is dismissed so it does not outlive this page.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
        hideProgress();
        Logger.d("onLoadSuccess");
        finishWithResult(Activity.RESULT_OK);
    }

    protected boolean allowsBackNavigation() {
        return true;
    }

    @Override
    protected BasePresenter createPresenter() {
        // Also keeps the instance in the field so that retry and onAccountVerified call the same
        // presenter.
        return presenter = new CacheLoadPresenterImpl();
    }

    @Override
    public void onFlipRotationChanged() {
        super.onFlipRotationChanged();
        updateProgress();
    }

    @Override
    public void onFlipStatusChanged() {
        super.onFlipStatusChanged();
        updateProgress();
    }

    @Override
    public void onLoadFailed(int error, String message) {
        Logger.d("onLoadFailed errorCode:" + error + ", errorMsg:" + message);
        // Unlike onLoadSuccess, this dismisses without checking isAdded.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The failure message is shown exactly as received.
        errorDescription.setText(message);
        hideProgress();
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        presenter.load(false);
    }

    @Override
    public void onLoadStarted() {
        showProgressMessage(getString(R.string.loading_cards));
        // Hiding the error layout means a back press during a retry asks for confirmation again
        // instead of cancelling at once.
        errorLayout.setVisibility(View.GONE);
        updateProgress();
    }

    /**
     * Called only after a successful load in overlay mode, once the fragment has been popped.
     */
    public interface OnFinishListener {
        public void onFinish();
    }
}
