/*
 * Shows the open-service screen, whose button hands off to the hosting activity's consent check
 * when that activity implements CtaCheckable. The spring-back layout is registered with the action
 * bar for coordinated scrolling in onViewCreated and unregistered in onDestroyView, so the two
 * calls are paired with the view's lifetime.
 */
package app.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.CtaCheckable;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.ViewUtils;

import miuix.appcompat.app.ActionBar;

public class OpenServiceFragment extends ProgressFragment {
    private View mSpringBackLayout;

    private void onServiceButtonClick(View source) {
        // Taps do nothing when the host activity is not CtaCheckable.
        if (mActivity instanceof CtaCheckable) {
            CtaCheckable ctaCheckable = (CtaCheckable) mActivity;
            ctaCheckable.checkCta();
        }
    }

    private void registerScrollView() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        // Both registration calls skip the step when the activity has no action bar.
        if (actionBar != null) {
            actionBar.registerCoordinatedScrollView(mSpringBackLayout);
        }
    }

    private void unregisterScrollView() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.unregisterCoordinatedScrollView(mSpringBackLayout);
        }
    }

    @Override
    protected boolean shouldCheckAccount() {
        // Turns off the account check for this screen.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSpringBackLayout = view.findViewById(R.id.spring_back_layout);
        view.findViewById(R.id.open_service_btn).setOnClickListener(this::onServiceButtonClick);
        // mSpringBackLayout must be found before it is registered.
        registerScrollView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_holder_open_service_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterScrollView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Home-as-up shows only when the standard layout is needed, and is re-evaluated on each
        // margin update.
        ActionBarUtils.setDisplayHomeAsUp(mActivity, ViewUtils.needsStandardLayout(mActivity));
    }
}
