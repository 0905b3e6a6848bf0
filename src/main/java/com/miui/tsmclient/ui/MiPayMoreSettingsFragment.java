/*
 * Shows the details of one bound bank card and offers three actions: call the bank's hotline, open
 * a guide page, or remove the card. doCreate reads the card from the arguments and records a
 * screen event, and initView fills in the logo, name, last digits and device number. The first
 * doResume fetches a group config, which decides whether the guide entry is shown. Removal first
 * checks the network and asks for confirmation. It then calls the card manager on a new thread and
 * sends the result through a weakly held Handler to handleMessage, which shows a toast and, on
 * success, posts a removal event and closes the screen.
 */
package com.miui.tsmclient.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.eventbus.MiPayRemoveEvent;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.model.ErrorCode;
import tsm.request.GroupConfigRequest;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import miui.app.ActionBar;

import rx.Observable;
import rx.schedulers.Schedulers;

public class MiPayMoreSettingsFragment extends BaseMiPayFragment<BankCardInfo> implements View.OnClickListener {
    /**
     * The what value that tags the delete result message; handleMessage ignores messages with any
     * other what.
     */
    private static final int MSG_DELETE = 0;

    private ImageView mBankLogoImageView;
    private TextView mBankNameTextView;
    private TextView mBankNumTextView;
    private RelativeLayout mDeviceInfoLayout;
    private TextView mDeviceNumTextView;
    private TextView mRemoveCardTextView;
    private TextView mServiceTextView;
    private TextView mServiceDivTextView;
    private TextView mGuideTextView;
    private TextView mGuideDivTextView;
    private LinearLayout mGroupLayout;
    private RelativeLayout mCardInfoLayout;

    private SimpleDialogFragment mDeleteDialog;
    private SimpleDialogFragment mProgressDialog;

    /**
     * Makes sure queryConfig runs only on the first resume, not each time the fragment comes back
     * to the foreground.
     */
    private boolean mIsInit = false;
    /**
     * Created in doCreate, before anything posts to it; it carries the delete result from the
     * worker thread back to this handler's thread for the UI work.
     */
    private Handler mHandler;
    /**
     * Stays null until a successful config response carries parseable content; while it is null,
     * tapping the guide entry does nothing.
     */
    private ConfigInfo.MiPayRendaFenInfo miPayRendaFenInfo;
    /**
     * Kept so that a new queryConfig call can cancel the request still in flight before replacing
     * it.
     */
    private GroupConfigRequest request;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mHandler = new MoreSettingsCareHandler(this);
        if (getArguments() != null) {
            // The card comes as a Parcelable under "card_info"; with no arguments the field keeps
            // its earlier value.
            mCardInfo = getArguments().getParcelable("card_info");
        }
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder
                = new SensorsAnalyticManager.SensorsParamsBuilder();
        paramsBuilder.put("tsm_screenName", "mipayMoreOperation");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", paramsBuilder);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mipay_more_settings_fragment, container, false);
    }

    @Override
    public void doResume() {
        super.doResume();
        if (!mIsInit) {
            mIsInit = true;
            queryConfig();
        }
    }

    @Override
    protected void initView(View rootView) {
        mBankLogoImageView = (ImageView) rootView.findViewById(R.id.mi_pay_more_settings_iv_logo);
        mBankNameTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_name);
        mBankNumTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_num);
        mDeviceInfoLayout = (RelativeLayout) rootView.findViewById(R.id.mi_pay_more_settings_tv_device_container);
        mDeviceNumTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_device);
        mRemoveCardTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_remove);
        mServiceTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_service);
        mServiceDivTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_service_div);
        mGuideTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_guide);
        mGuideDivTextView = (TextView) rootView.findViewById(R.id.mi_pay_more_settings_tv_guide_div);
        mCardInfoLayout = (RelativeLayout) rootView.findViewById(R.id.mi_pay_more_settings_layout_card_info);
        mGroupLayout = (LinearLayout) rootView.findViewById(R.id.mi_pay_more_settings_layout_group);
        mGuideTextView.setOnClickListener(this);
        mServiceTextView.setOnClickListener(this);
        mRemoveCardTextView.setOnClickListener(this);

        // Built once here and reused by every deleteCard call; setCancelable(false) stops the user
        // from dismissing it while removal runs, so only handleMessage closes it.
        mProgressDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(2)
                .setCancelable(false)
                .setMessage(getString(R.string.handle_loading))
                .create();

        if (mCardInfo != null) {
            ImageLoader.getInstance().displayImage(ImageUrls.buildImageUrl(mCardInfo.mBankLogoUrl, null), mBankLogoImageView);
            if (!TextUtils.isEmpty(mCardInfo.mBankName)) {
                // Suffix rule: type 1 gets the debit suffix only when mShowBankNameSuffix is set,
                // and type 2 always gets the credit suffix. For example, type 1 with the flag
                // false shows just the bank name.
                if (mCardInfo.mBankCardType == 1 && mCardInfo.mShowBankNameSuffix) {
                    String debitBankName = mCardInfo.mBankName + getString(R.string.bank_card_type_debit);
                    mBankNameTextView.setText(debitBankName);
                } else if (mCardInfo.mBankCardType == 2) {
                    String creditBankName = mCardInfo.mBankName + getString(R.string.bank_card_type_credit);
                    mBankNameTextView.setText(creditBankName);
                } else {
                    mBankNameTextView.setText(mCardInfo.mBankName);
                }
            }
            // The hotline entry and its divider are switched together so a divider never stands
            // alone.
            if (!TextUtils.isEmpty(mCardInfo.mServiceHotline)) {
                mServiceTextView.setVisibility(View.VISIBLE);
                mServiceDivTextView.setVisibility(View.VISIBLE);
            } else {
                mServiceTextView.setVisibility(View.GONE);
                mServiceDivTextView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mCardInfo.mPanLastDigits)) {
                // For last digits "1234" this shows the star string, a space, then "1234".
                String panLastDigitsStr = getString(R.string.mipay_more_settings_num_star) + " " + mCardInfo.mPanLastDigits;
                mBankNumTextView.setText(panLastDigitsStr);
            }
            // The device row is only ever made visible here, and only when a virtual card number
            // exists; otherwise it keeps the visibility set in the layout.
            if (!TextUtils.isEmpty(mCardInfo.mVCardNumber)) {
                mDeviceInfoLayout.setVisibility(View.VISIBLE);
                mDeviceNumTextView.setText(mCardInfo.mVCardNumber);
            }
        }
    }

    @Override
    public void initActionBar() {
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mipay_more_settings_title);
            // Uses the theme-aware getColor(int, Theme) overload with the fragment context's
            // theme.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().
                    getColor(R.color.bind_bank_card_header_bg, mContext.getTheme())));
            ActionBarUtils.setActionBarSmallMode(actionBar);
        }
    }

    /**
     * Called from both the success and failure callbacks, so the loading dialog closes and both
     * layouts appear whatever the result.
     */
    public void onRequestConfigEnd() {
        dismissDialog();
        mGroupLayout.setVisibility(View.VISIBLE);
        mCardInfoLayout.setVisibility(View.VISIBLE);
    }

    public void queryConfig() {
        showDialog(R.string.loading);//显示loading窗口
        // Cancels the previous request before the field is replaced, so at most one config request
        // is pending.
        HttpClient.getInstance(getContext()).cancel(request);
        // QR bank cards use key "MIPAY_BANK_GUIDE_FOR_QR" and other cards use "MIPAY_BANK_GUIDE";
        // the same choice is made again below to read the content list.
        request = new GroupConfigRequest(null
                , mCardInfo.isQrBankCard() ? "MIPAY_BANK_GUIDE_FOR_QR" : "MIPAY_BANK_GUIDE"
                , new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo data) {
                // The layouts are revealed first, then the guide entry's visibility is decided
                // from the data.
                onRequestConfigEnd();
                if (data.getGroupConfigMap() == null) {
                    //请求配置成功,但是不存在此配置,关闭入口
                    setGuideVisibleGone();
                    return;
                }
                List<String> confings = data.getContentList(null
                        , mCardInfo.isQrBankCard() ? "MIPAY_BANK_GUIDE_FOR_QR" : "MIPAY_BANK_GUIDE");
                if (confings != null && !confings.isEmpty()) {
                    // Only the first content entry is parsed, as JSON into the guide info type;
                    // any later entries are ignored.
                    ConfigInfo.MiPayRendaFenInfo tempInfo = new Gson().fromJson(confings.get(0), ConfigInfo.MiPayRendaFenInfo.class);
                    if (tempInfo != null) {
                        //设置入口按钮可用
                        setGuideVisible();
                        // Stored only after a non-null parse, so a later failed query does not
                        // clear an earlier good value.
                        miPayRendaFenInfo = tempInfo;
                    } else {
                        //请求配置成功,但是不存在此配置,关闭入口
                        setGuideVisibleGone();
                    }
                } else {
                    //请求配置成功,但是不存在此配置,关闭入口
                    setGuideVisibleGone();
                }
            }

            @Override
            public void onFailed(int errorCode, String msg, GroupConfigInfo data) {
                // On failure the guide entry keeps its current visibility and miPayRendaFenInfo is
                // left unchanged.
                onRequestConfigEnd();
            }
        });
        HttpClient.getInstance(getContext()).enqueue(request);
    }

    /**
     * 设置降级说明可用
     */
    public void setGuideVisible() {
        mGuideTextView.setVisibility(View.VISIBLE);
        mGuideDivTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 设置降级说明不可用
     */
    public void setGuideVisibleGone() {
        mGuideTextView.setVisibility(View.GONE);
        mGuideDivTextView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Stays as the logged id for clicks on views without a matching case.
        String clickString = "unKnow";
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder
                = new SensorsAnalyticManager.SensorsParamsBuilder();
        switch (v.getId()) {
            case R.id.mi_pay_more_settings_tv_service:
                clickString = "bankTel";
                dialServiceHotline();
                break;
            case R.id.mi_pay_more_settings_tv_guide:
                clickString = "Guidance";
                if (miPayRendaFenInfo != null) {
                    WebViewHelper.startNextPayHybrid(this, miPayRendaFenInfo.mGuideUrl
                            , miPayRendaFenInfo.mGuideName);
                }
                break;
            case R.id.mi_pay_more_settings_tv_remove:
                clickString = "deleteCard";
                // When offline, the early return also skips the analytics event below, so the
                // removal tap is not logged.
                if (!NetworkUtil.isConnected(mContext)) {
                    UiUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                showDeleteCardAlert();
                break;
            default:
                break;
        }
        // Logged for each click that reaches here, whether or not its action actually did
        // anything.
        paramsBuilder.put("tsm_clickId", clickString);
        paramsBuilder.put("tsm_screenName", "mipayMoreOperation");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
    }

    public void dialServiceHotline() {
        // Returns without action when there is no card or no hotline number.
        if (mCardInfo == null || TextUtils.isEmpty(mCardInfo.mServiceHotline)) {
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mCardInfo.mServiceHotline));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 删除卡前弹出确认框
     */
    private void showDeleteCardAlert() {
        // The dialog is built on first use and reused afterwards; Cancel has no listener, and OK
        // calls deleteCard.
        if (mDeleteDialog == null) {
            mDeleteDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                    .setMessage(getString(R.string.mipay_more_settings_remove_mi_pay_alert))
                    .create();
            mDeleteDialog.setNegativeButton(android.R.string.cancel, null);
            mDeleteDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteCard();
                }
            });
        }
        // State loss is allowed so that showing the dialog does not throw after the fragment's
        // state has been saved.
        DialogUtils.showDialogAllowingStateLoss(mDeleteDialog, getFragmentManager(), null);
    }

    private void deleteCard() {
        DialogUtils.showDialogAllowingStateLoss(mProgressDialog, getFragmentManager(), null);
        // The card manager call runs on a new thread. Because there is no observeOn, onNext also
        // runs there, which is why the result goes through mHandler instead of touching the UI
        // directly.
        Observable.fromCallable(new Callable<BaseResponse>() {
            @Override
            public BaseResponse call() throws Exception {
                return CardInfoManager.getInstance(mContext).deleteCard(mCardInfo, null);
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new SimpleSubscriber<BaseResponse>() {
            @Override
            public void onNext(BaseResponse response) {
                // The result code goes in arg1 and the server message in obj; arg2 is unused.
                mHandler.obtainMessage(MSG_DELETE, response.mResultCode, 0, response.mMsg).sendToTarget();
            }
        });
    }

    public void handleMessage(Message msg) {
        if (msg.what != MSG_DELETE) {
            return;
        }
        if (!isFragmentValid()) {
            return;
        }
        // Dismisses only when the progress dialog is not already being removed or detached.
        if (!mProgressDialog.isRemoving() && !mProgressDialog.isDetached()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
        // Result code 0 counts as success: show a toast, post MiPayRemoveEvent to default EventBus
        // subscribers, then close the screen. Any other code shows the ErrorCode text built from
        // that code and the server message.
        if (msg.arg1 == 0) {
            Toast.makeText(getActivity(), R.string.mipay_more_settings_remove_success,
                    Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new MiPayRemoveEvent());
            finish();
        } else {
            Toast.makeText(getActivity(), ErrorCode.getErrorText(getActivity(), msg.arg1, (String) msg.obj),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A static class that holds only a WeakReference, so a pending message does not keep the
     * fragment from being collected.
     */
    private static class MoreSettingsCareHandler extends Handler {
        private WeakReference<MiPayMoreSettingsFragment> mActivityReference;

        MoreSettingsCareHandler(MiPayMoreSettingsFragment activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference != null) {
                MiPayMoreSettingsFragment fragment = mActivityReference.get();
                // Messages that arrive after the fragment is gone or no longer valid are dropped.
                if (fragment != null && fragment.isFragmentValid()) {
                    fragment.handleMessage(msg);
                }
            }
        }
    }
}
