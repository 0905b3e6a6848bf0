/*
 * Base fragment that ties a presenter's lifecycle to the fragment's and routes menu and back
 * handling through overridable hooks. onCreate obtains the presenter through getPresenter and
 * calls its init with the activity and arguments before doCreate runs. onResume attaches this view
 * and onPause detaches it, so the presenter holds a view only while resumed, and onDestroy
 * releases it. Subclasses supply a layout via doInflateView and a presenter via onCreatePresenter,
 * both null by default.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.util.LogUtils;

import miui.app.Fragment;
import miui.app.ProgressDialog;

public class FragmentView extends Fragment implements IView {
     protected final String TAG = this.getClass().getSimpleName();

     protected ProgressDialog mProgressDialog;
     protected Activity mActivity;
     protected Context mContext;

     protected IPresenter mPresenter;

     @Override
     public void onAttach(Context context) {
         LogUtils.v(TAG + " onAttach");
         super.onAttach(context);
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
         LogUtils.v(TAG + " onCreate");
         super.onCreate(savedInstanceState);

         // mContext is the application context, which outlives the activity; mActivity is cleared
         // in onDestroy.
         mContext = getActivity().getApplication();
         mActivity = getActivity();
         mProgressDialog = new ProgressDialog(getActivity());

         // When onCreatePresenter returns null, mPresenter stays null and every later lifecycle
         // hook skips it.
         IPresenter presenter = getPresenter();
         if (presenter != null) {
             presenter.init(getActivity(), getArguments());
         }

         doCreate(savedInstanceState);
     }

     @Override
     public void onStart() {
         LogUtils.v(TAG + " onStart");
         super.onStart();
     }

     @Override
     public void onResume() {
         LogUtils.v(TAG + " onResume");
         super.onResume();

         // Attaching on each resume pairs with detaching on each pause, so a presenter may be
         // attached many times over one lifetime.
         if (mPresenter != null) {
             mPresenter.attach(this);
         }
     }

     @Override
     public void onPause() {
         LogUtils.v(TAG + " onPause");

         if (mPresenter != null) {
             mPresenter.detach();
         }

         super.onPause();
     }

     @Override
     public void onStop() {
         LogUtils.v(TAG + " onStop");
         super.onStop();
     }

     @Override
     public void onDestroyView() {
         LogUtils.v(TAG + " onDestroyView");
         super.onDestroyView();
     }

     @Override
     public void onDestroy() {
         LogUtils.v(TAG + " onDestroy");

         if (mPresenter != null) {
             mPresenter.release();
         }

         if (mActivity != null) {
             mActivity = null;
         }

         super.onDestroy();
     }

     protected void doCreate(Bundle savedInstanceState) {

     }

    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return null;
    }

    /**
     * Final so that logging always happens; subclasses override doInflateView instead.
     */
    public final View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LogUtils.v(TAG + " doInflateView");
            return doInflateView(inflater, container, savedInstanceState);
    }

     protected IPresenter onCreatePresenter() {
         return null;
     }

     /**
      * Created lazily and cached; a null result is not cached, so onCreatePresenter is asked again
      * on the next call.
      */
     protected IPresenter getPresenter() {
         if (mPresenter == null) {
             mPresenter = onCreatePresenter();
         }
         return mPresenter;
     }

     /**
      * The home item is treated like a back press; any other item returns false as not handled.
      */
     public boolean doOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == android.R.id.home) {
             return doBackPressed();
         }

         return false;
     }

     @Override
     public final boolean onOptionsItemSelected(MenuItem item) {
         return doOptionsItemSelected(item);
     }

     protected boolean doBackPressed() {
         finish();
         return true;
     }

     public void finish() {
         Activity activity = getActivity();
         if (activity != null) {
             activity.finish();
         }
     }

     public void setResult(int resultCode) {
         setResult(resultCode, null);
     }

     /**
      * Goes through mActivity, so after onDestroy has cleared it the result is silently dropped.
      */
     public final void setResult(int resultCode, Intent data) {
         if (mActivity != null) {
             mActivity.setResult(resultCode, data);
         }
     }

     /**
      * True only while attached to an activity that is not finishing and the fragment is neither
      * being removed nor detached.
      */
     public boolean isFragmentValid() {
            return getActivity() != null && !getActivity().isFinishing() && !isRemoving()
            && !isDetached();
        }
    }
