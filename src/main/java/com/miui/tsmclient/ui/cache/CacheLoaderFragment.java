/*
 * Covers the screen while a presenter loads card cache, then turns the outcome into an activity
 * result and an optional callback. Loading starts when NFC becomes enabled and the retry button
 * restarts it; onLoadStart, onLoadSuccess and onLoadFailed switch between the loading and error
 * layouts or leave. Back handling depends on which layout shows: on the error screen it cancels at
 * once, otherwise it asks first. finish(int) either pops this fragment and notifies a
 * CacheListener, or finishes the host activity, depending on an argument flag.
 */
package com.miui.tsmclient.ui.cache;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ServiceResponseParcelable;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.tsmclient.presenter.CacheLoaderContract;
import com.miui.tsmclient.presenter.CacheLoaderPresenter;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.LogUtils;

public class CacheLoaderFragment extends BaseCardFragment<CardInfo> implements CacheLoaderContract.View, View.OnKeyListener{
  private ImageView mErrorIcon;
  private TextView mLoadingError;
  private View mLoadingLayout;
  private View mLoadingErrorLayout;
  /**
   * Read from the arguments; false when none are given, which makes a successful load pop the back
   * stack instead of finishing the activity.
   */
  private boolean isOnNewActivity;

  /**
   * Optional callback from the arguments; when null, finish only sets the activity result.
   */
  private ServiceResponseParcelable mResponse;
  private CacheLoaderContract.Presenter mPresenter;
  /**
   * In the embedded case this must be set through setCacheListener before a load succeeds, because
   * finish calls it without a null check.
   */
  private CacheListener mCacheListener;

  /**
   * Built on the first back press and reused afterwards.
   */
  private SimpleDialogFragment mQuitDialog;

  @Override
  public void doCreate(Bundle savedInstanceState) {
    super.doCreate(savedInstanceState);
    setThemeRes(R.style.Theme_Dark_NoTitle);
    Bundle bundle = getArguments();
    if (bundle != null) {
      isOnNewActivity = bundle.getBoolean("loading_cache_on_activity");
      mResponse = bundle.getParcelable("key_response");
    }

  }

  @Override
  protected boolean isCheckCache() {
    return false;
  }

  @Override
  protected void onNFCEnable() {
    super.onNFCEnable();
    // NFC-triggered load passes false, while the retry button passes true.
    mPresenter.load(false);
  }

  @Override
  protected IPresenter onCreatePresenter() {
    // Kept in a contract-typed field so view callbacks can call load on it, besides returning it
    // to the base class.
    mPresenter = new CacheLoaderPresenter();
    return mPresenter;
  }

  @Override
  public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.cache_loader_fragment, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mLoadingLayout = view.findViewById(R.id.layout_loading_hint);
    mLoadingErrorLayout = view.findViewById(R.id.layout_loading_error);
    mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
    mLoadingError = (TextView) view.findViewById(R.id.tv_loading_error_hint);
    view.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPresenter.load(true);
      }
    });

    // The root view must be focusable and focused to receive key events, which is how back presses
    // reach onKey.
    view.setFocusableInTouchMode(true);
    view.requestFocus();
    view.setOnKeyListener(this);
    // swallow clicks so they don't reach views underneath
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
  }

  @Override
  public void onLoadStart() {
    mLoadingLayout.setVisibility(View.VISIBLE);
    mLoadingErrorLayout.setVisibility(View.GONE);
  }

  @Override
  public void onLoadSuccess() {
    LogUtils.d("onLoadSuccess");
    finish(Activity.RESULT_OK);
  }

  @Override
  public void onLoadFailed(int errorCode, String errorMsg) {
    LogUtils.d("onLoadFailed errorCode:" + errorCode + ", errorMsg:" + errorMsg);
    // Closes any open quit dialog so it doesn't stay over the error layout.
    if (mQuitDialog != null) {
      mQuitDialog.dismiss();
    }
    // Only error code 2 shows the icon; INVISIBLE keeps its space so the message doesn't shift.
    mErrorIcon.setVisibility(errorCode == 2 ? View.VISIBLE : View.INVISIBLE);
    mLoadingError.setText(errorMsg);
    mLoadingLayout.setVisibility(View.GONE);
    mLoadingErrorLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Acting only on ACTION_UP handles each back press once; the down event returns false.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      return doBackPressed();
    }
    return false;
  }

  public void setCacheListener(CacheListener mCacheListener) {
    this.mCacheListener = mCacheListener;
  }

  @Override
  protected boolean doBackPressed() {
    LogUtils.d("CacheLoaderFragment doBackPressed");
    if (mLoadingErrorLayout.getVisibility() == View.VISIBLE) {
      finish(Activity.RESULT_CANCELED);
    } else {
      if (mQuitDialog == null) {
        mQuitDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.loading_cards_alert_title))
                .setMessage(getString(R.string.loading_cards_alert_msg))
                .create();
        mQuitDialog.setNegativeButton(R.string.loading_cards_continue, null);
        mQuitDialog.setPositiveButton(R.string.loading_cards_confirm_close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish(Activity.RESULT_CANCELED);
          }
        });
        // Not cancelable, so only its buttons close it; the continue button has no listener and
        // leaves loading running.
        mQuitDialog.setCancelable(false);
      }
      // Prevents adding the same dialog fragment twice when back is pressed again while it is
      // showing.
      if (!mQuitDialog.isAdded()) {
        DialogUtils.showDialogAllowingStateLoss(mQuitDialog, getFragmentManager(), null);
      }
    }
    // Always true, so the back press is consumed in both branches.
    return true;
  }

  /**
   * Example: RESULT_OK with isOnNewActivity false pops this fragment and calls onCacheLoaded,
   * while RESULT_CANCELED, or any result when the flag is true, finishes the activity with no
   * transition; mResponse receives onResult with an empty bundle on success and onError with code
   * 99 otherwise.
   */
  private void finish(int result) {
    // Stops here when isFragmentValid reports false, before getActivity is used.
    if (!isFragmentValid()) return;
    getActivity().setResult(result);
    if (mResponse != null) {
      Bundle bundle = new Bundle();
      if (result == Activity.RESULT_OK) {
        LogUtils.i("CacheLoader finish onResult");
        mResponse.onResult(bundle);
      } else {
        LogUtils.i("CacheLoader finish onError");
        mResponse.onError(99, null);
      }
    }
    if (!isOnNewActivity && result == Activity.RESULT_OK) {
      getActivity().getFragmentManager().popBackStack();
      mCacheListener.onCacheLoaded();
    } else {
      getActivity().overridePendingTransition(0, 0);
      finish();
    }
  }

  public interface CacheListener {
    void onCacheLoaded();
  }
}
