/*
 * Runs the door-card application screen: the user picks a community from the nearby tag group, the
 * recommended entry or a search screen, and the install button then asks the presenter for the
 * next step of the application flow. flowControl maps the step name in the returned ApplyRecord
 * either to a sub-activity started for result or to a toast. onActivityResult sends most results
 * back into the presenter, which replies with the next step, so the flow loops until a card is
 * issued or a final step is reached. The selected community, the read tag and the SMS validation
 * info carry state across these round trips and are reset when the selection changes.
 */
package com.miui.tsmclient.ui.door;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.DoorCardSmsValidateInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;
import com.miui.tsmclient.net.doorcardv3.response.QueryCommunitiesResponse;
import com.miui.tsmclient.presenter.doorcardv3.CommunityListContract;
import com.miui.tsmclient.presenter.doorcardv3.CommunityListPresenter;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.IdentityCheckActivity;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.widget.CommunityTagGroup;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.util.CommunityCardUtil;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;

import java.util.List;

import miui.app.AlertDialog;
import com.miui.dalmedor.ui.door.DoorCardCommunitySearchActivity;
import com.miui.dalmedor.ui.door.VerifyMifareSmsActivity;

public class DoorCardCommunityListFragment extends BaseFragment implements CommunityListContract.View {

    /**
     * Log tag; used when logging the tag returned by the card-reading screen.
     */
    private static final String TAG = DoorCardCommunityListFragment.class.getSimpleName();

    //打开Mifare服务页面
    private static final String URL_OPEN_MIFARE = "dalmedor://card?type=0&action=issue_mifare";

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the sub-screens apart
     * only by these values, so all seven must stay distinct.
     */
    public static final int REQUEST_SEARCH_COMMUNITY_CODE = 1;
    public static final int REQUEST_LOCATION_ON_SOURCE_SETTINGS_CODE = 2;

    public static final int REQUEST_CODE_INSTALL_CARD = 7;
    public static final int REQUEST_CODE_VISIT_H5 = 6;
    public static final int REQUEST_CODE_VERIFY_ID = 5;
    public static final int REQUEST_CODE_VERIFY_SMS = 4;
    public static final int REQUEST_CODE_READ_CARD = 3;

    /**
     * Typed reference to the presenter that onCreatePresenter returns, so flow calls can reach its
     * specific methods.
     */
    private CommunityListPresenter mPresenter;

    /**
     * Null until a community is chosen; the business id, the SMS screen and the card info used for
     * installing are all derived from it.
     */
    private CommunityInfo mSelectedCommunity;

    private View mLayoutCommunityListPosition;

    private View mLayoutSelectedCommunity;

    private Button mBtnInstall;

    private CommunityTagGroup mCommunityTagGroup;

    private TextView mTvSelectedCommunity;

    private View mContentView;

    private View mSearchCommunity;

    private TextView mSearchCommunityText;

    /**
     * Tag returned by the card-reading screen; added to the install intent only when set, and
     * cleared whenever a different community is selected.
     */
    private MifareTag mMifareTag;

    /**
     * Result of the SMS check; its token becomes the issuer token in the install intent, and it is
     * cleared when the selection changes.
     */
    private DoorCardSmsValidateInfo.ValidateInfo mValidateInfo;

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new CommunityListPresenter();
        return mPresenter;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.nextpay_door_card_community_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        }
        // Records a screen-view analytics event each time the hosting activity is created.
        SensorsAnalyticManager.SensorsParamsBuilder params = new SensorsAnalyticManager.SensorsParamsBuilder();
        params.put("tsm_screenName", "mifareAddVirtualCard");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", params);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = view.findViewById(R.id.nextpay_door_card_community_list_rl);

        mSearchCommunity = view.findViewById(R.id.nextpay_door_card_community_list_more);
        mSearchCommunity.setOnClickListener(mSearchClickListener);
        mSearchCommunityText = (TextView) view.findViewById(R.id.nextpay_door_card_community_list_more_text);

        mLayoutCommunityListPosition = view.findViewById(R.id.nextpay_door_card_community_list_position_rl);
        mTvSelectedCommunity = (TextView) view.findViewById(R.id.nextpay_door_card_community_list_position_value_tv);
        // Tapping the selected-community text opens search only while that text is empty; see
        // mNoSelectListener.
        mTvSelectedCommunity.setOnClickListener(mNoSelectListener);

        mLayoutSelectedCommunity = view.findViewById(R.id.nextpay_door_card_community_list_recommend_rl);

        mCommunityTagGroup = (CommunityTagGroup) view.findViewById(R.id.nextpay_door_card_community_tag_group);
        mCommunityTagGroup.setOnTagClickListener(mTagClickListener);

        mBtnInstall = (Button) view.findViewById(R.id.nextpay_door_card_community_list_btn);
        // Install stays disabled until a community exists; it is enabled again if the view is
        // recreated after a selection was made.
        mBtnInstall.setEnabled(mSelectedCommunity != null);
        mBtnInstall.setOnClickListener(mInstallClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK moves the flow forward; any other result dismisses the loading dialog and
        // is handled below for two request codes only.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //搜索页返回
                case REQUEST_SEARCH_COMMUNITY_CODE:
                    mContentView.setVisibility(View.VISIBLE);
                    mLayoutCommunityListPosition.setVisibility(View.VISIBLE);
                    // The search screen returns the picked community in the "community_info"
                    // extra; it replaces the selection and may reset the tag and token.
                    CommunityInfo communityInfo = data.getParcelableExtra("community_info");
                    setSelectedCommunity(communityInfo);
                    break;

                //阅读NFC返回
                case REQUEST_CODE_READ_CARD:
                    mMifareTag = data.getParcelableExtra("mifareTag");
                    LogUtils.d(TAG, "MifareTag:" + mMifareTag);
                    // Uploads the read card data; the presenter answers through uploadCardFinish,
                    // which asks for the next step on success.
                    mPresenter.uploadCardData(mSelectedCommunity, mMifareTag, getBusinessId());
                    break;

                //短信验证返回
                case REQUEST_CODE_VERIFY_SMS:
                    // Keeps the SMS result for the later install intent, then asks the presenter
                    // which step follows.
                    mValidateInfo = data.getParcelableExtra("community_validate_info");
                    mPresenter.requestFlowControl(mSelectedCommunity, getBusinessId());
                    break;

                //实名认证返回
                case REQUEST_CODE_VERIFY_ID:
                    // After identity verification, no data is kept; the presenter is asked for the
                    // next step.
                    mPresenter.requestFlowControl(mSelectedCommunity, getBusinessId());
                    break;

                //h5返回
                case REQUEST_CODE_VISIT_H5:
                    UiUtils.showToast(mContext,R.string.nextpay_door_card_community_visit_h5_success);
                    // After the web page step, the presenter is notified through tempNotify
                    // instead of requestFlowControl.
                    mPresenter.tempNotify(mSelectedCommunity, getBusinessId());
                    break;

                case REQUEST_CODE_INSTALL_CARD:
                    dismissDialog();
                    // The getActivity check keeps setResult and finish from running once the
                    // fragment is detached.
                    if (getActivity() != null) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;

            }
        } else {
            dismissDialog();
            //Location
            if (requestCode == REQUEST_LOCATION_ON_SOURCE_SETTINGS_CODE) {
                // Returning from the location settings screen lands in this non-OK branch, so
                // location is requested again whatever the user did there.
                mPresenter.requestLocation();
            } else if (requestCode == REQUEST_CODE_INSTALL_CARD) {
                // Failed or cancelled install passes the same result code and data up to the
                // caller and closes the screen.
                UiUtils.showToast(mContext,R.string.nextpay_door_card_community_issued_failed);
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /**
     * Business id is built from the selected community's product id and community code; null when
     * nothing is selected.
     */
    private String getBusinessId() {
        if(mSelectedCommunity != null) {
            return CommunityCardUtil.getBusinessId(mContext, mSelectedCommunity.getProductId(), mSelectedCommunity.getCommunityCode());
        }
        return null;
    }

    @Override
    public void flowControl(ApplyRecord applyRecord) {
        // Without a record there is no step to run, so only the loading dialog is closed.
        if (applyRecord == null) {
            dismissDialog();
            return;
        }
        String nextStep = applyRecord.getNextStep();
        switch (nextStep) {
            // The web page step takes its URL from the record; an empty URL ends in a toast, see
            // stepToCommunityVerifyActivity.
            case "VISIT_H5":
                stepToCommunityVerifyActivity(applyRecord.getUrl());
                break;
            case "VERIFY_PHONE":
                stepToVerifyMifareSmsActivity();
                break;
            case "VERIFY_ID":
                stepToVerifyIdentityActivity();
                break;
            case "READ_CARD":
                stepToReadCardActivity();
                break;
            // The issue step carries a ticket from the record into the card info given to the
            // intro screen.
            case "ISSUE":
                installCard(applyRecord.getTicket());
                break;
            // DELETE and RE_ISSUE end the flow here with an explanatory toast only.
            case "DELETE":
                dismissDialog();
                UiUtils.showToast(mContext, R.string.nextpay_door_card_community_delete);
                break;
            case "RE_ISSUE":
                dismissDialog();
                UiUtils.showToast(mContext, R.string.nextpay_door_card_community_re_issue);
                break;
            // NONE means nothing more to do; the toast depends on status: ISSUED means already
            // issued, PENDING means already applied, and any other status just closes the dialog.
            case "NONE":
                dismissDialog();
                if (applyRecord.getStatus().equals("ISSUED")) {
                    UiUtils.showToast(mContext, R.string.nextpay_door_card_community_repeat_issue);
                } else if(applyRecord.getStatus().equals("PENDING")) {
                    UiUtils.showToast(mContext, R.string.nextpay_door_card_community_repeat_apply);
                }
                break;
        }
    }

    @Override
    public void stepToVerifyIdentityActivity() {
        // Each step launcher first checks isFragmentValid, so no activity is started from an
        // invalid fragment.
        if (!isFragmentValid()) return;

        Intent intent = new Intent(getActivity(), IdentityCheckActivity.class);
        // Marks the identity check as belonging to the mifare business with type 3.
        intent.putExtra("business", "mifare");
        intent.putExtra("mifare_type", 3);
        startActivityForResult(intent, REQUEST_CODE_VERIFY_ID);
    }

    @Override
    public void stepToVerifyMifareSmsActivity() {
        if(!isFragmentValid()) return;

        Intent intent = new Intent(mContext, VerifyMifareSmsActivity.class);
        // The SMS screen needs the community and its business id to send and check the code.
        intent.putExtra("community_info", mSelectedCommunity);
        intent.putExtra("door_card_business_id", getBusinessId());
        startActivityForResult(intent, REQUEST_CODE_VERIFY_SMS);
    }

    @Override
    public void installCard(String ticket) {
        if(!isFragmentValid()) return;
        // Without a selected community no card info can be built, so nothing is started.
        if (mSelectedCommunity == null) {
            return;
        }
        Intent intent = new Intent(mContext, CardIntroActivity.class);

        // Card info is built from the selection with card type 6; for example community code and
        // product id come from mSelectedCommunity, the ticket from the ISSUE step.
        MifareCardInfo cardInfo = new MifareCardInfo();
        String businessId = getBusinessId();
        cardInfo.mAid = mSelectedCommunity.getAid();
        cardInfo.mMifareCardType = 6;
        cardInfo.mCardName = mSelectedCommunity.getCommunityName();
        cardInfo.setBusinessId(businessId);
        cardInfo.setTicket(ticket);
        cardInfo.setCommunityCode(mSelectedCommunity.getCommunityCode());
        cardInfo.setProductId(mSelectedCommunity.getProductId());
        intent.putExtra("extra_door_card_product_id", mSelectedCommunity.getProductId());
        // Token and tag are optional: they are present only if the SMS or card-reading steps ran
        // for this same community.
        if(mValidateInfo != null) {
            intent.putExtra("extra_mifare_door_card_issuer_token", mValidateInfo.getToken());
        }

        intent.putExtra("card_info", cardInfo);
        if(mMifareTag != null) {
            intent.putExtra("extra_mifare_tag", mMifareTag);
        }
        startActivityForResult(intent, REQUEST_CODE_INSTALL_CARD);
    }

    @Override
    public void stepToReadCardActivity() {
        if (!isFragmentValid()) return;
        Intent intent = new Intent(mContext, NewMifareCardActivity.class);
        // Tells the reading screen that it is part of community validation; type 3 matches the
        // identity check type.
        intent.putExtra("from_community_validate_read_card", true);
        intent.putExtra("key_mifare_card_type", 3);
        startActivityForResult(intent, REQUEST_CODE_READ_CARD);
    }

    @Override
    public void stepToCommunityVerifyActivity(String url) {
        if (!isFragmentValid()) return;
        // The web step needs a URL; if it is empty, the flow stops with a dialog dismissal and an
        // error toast.
        if(!TextUtils.isEmpty(url)) {
            Intent service = new Intent("com.miui.nextpay.intent.action.COMMUNITY_CARD_APPLY");
            // Restricting the action to one package keeps the implicit intent from resolving to
            // another app.
            service.setPackage("com.miui.nextpay");
            Bundle extras = new Bundle();
            service.putExtras(extras);
            // The page URL travels in this extra; the empty bundle added above adds no values.
            service.putExtra("com.miui.nextpay.webView.extra.URL", url);
            startActivityForResult(service, REQUEST_CODE_VISIT_H5);
        } else {
            dismissDialog();
            UiUtils.showToast(mContext, "流程缺少必要参数，请联系示例科技");
        }
    }

    @Override
    public void uploadCardFinish(boolean success) {
        if(!isFragmentValid()) return;
        // Upload success continues the flow with a new step request; failure stops it with a
        // toast.
        dismissDialog();
        if(success) {
            mPresenter.requestFlowControl(mSelectedCommunity, getBusinessId());
        } else {
            UiUtils.showToast(mContext, R.string.nextpay_door_card_community_read_card_failed);
        }
    }

    @Override
    public void dummyCardCreatedFinish() {
        // Closes the screen with RESULT_OK, guarded against a detached fragment like the install
        // branch.
        dismissDialog();
        if (getActivity() != null) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void showDialog() {
        showDialog(R.string.loading);
        // The loading dialog cannot be cancelled, so the user waits for a callback that dismisses
        // it.
        mProgressDialog.setCancelable(false);
    }

    @Override
    public CommunityInfo getSelectedCommunity() {
        return mSelectedCommunity;
    }

    @Override
    public void setSelectedCommunity(CommunityInfo communityInfo) {
        // Compares references: choosing any other object, even one with equal data, drops the tag
        // and token, so data from community A is never sent when installing for community B.
        if(mSelectedCommunity != communityInfo) {
            mMifareTag = null;
            mValidateInfo = null;
        }
        mSelectedCommunity = communityInfo;
        // A null selection leaves the button state and the shown name unchanged.
        if (null != mSelectedCommunity) {
            mBtnInstall.setEnabled(true);
            mTvSelectedCommunity.setText(mSelectedCommunity.getCommunityName());
        }
    }

    @Override
    public void showRequestLocationFailed() {
        // Hides the search hint and offers two ways out: open location settings or search for a
        // community by hand.
        mSearchCommunityText.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nextpay_door_card_community_request_location_fail_title)
                .setMessage(R.string.nextpay_door_card_community_request_location_fail_message)
                .setPositiveButton(R.string.nextpay_door_card_community_request_location_fail_positive_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The result comes back in onActivityResult's non-OK branch, which
                        // requests location again.
                        startActivityForResult(intent, REQUEST_LOCATION_ON_SOURCE_SETTINGS_CODE);
                    }
                })
                .setNegativeButton(R.string.nextpay_door_card_community_request_location_fail_negative_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, DoorCardCommunitySearchActivity.class);
                        startActivityForResult(intent, REQUEST_SEARCH_COMMUNITY_CODE);
                    }
                })
                .show();
    }

    @Override
    public void showError(int errorCode, String message) {
        if (!isFragmentValid()) return;
        dismissDialog();
        // An empty server message falls back to the generic network error string.
        UiUtils.showToast(mContext, TextUtils.isEmpty(message) ? getString(R.string.error_network) : message);
    }

    @Override
    public void updateCommunityList(QueryCommunitiesResponse response) {
        if(!isFragmentValid()) return;
        dismissDialog();
        // Shows all list sections, fills the tag group with the nearby communities and selects the
        // recommended one.
        List<CommunityInfo> nearbyCommunities = response.getCommunities();
        mContentView.setVisibility(View.VISIBLE);
        mSearchCommunityText.setVisibility(View.VISIBLE);
        mLayoutCommunityListPosition.setVisibility(View.VISIBLE);
        mLayoutSelectedCommunity.setVisibility(View.VISIBLE);
        mCommunityTagGroup.setCommunityList(nearbyCommunities);
        setSelectedCommunity(response.getRecommendCommunityInfo());
    }

    @Override
    public boolean isAlreadySelectedCommunity() {
        return mSelectedCommunity != null;
    }

    /**
     * Search opens the search screen, whose result is handled under REQUEST_SEARCH_COMMUNITY_CODE,
     * and logs a click event.
     */
    private View.OnClickListener mSearchClickListener = new OnValidClickListener() {
        @Override
        protected void onValidClick(View v) {
            Intent intent = new Intent(mContext, DoorCardCommunitySearchActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH_COMMUNITY_CODE);
            SensorsAnalyticManager.SensorsParamsBuilder params = new SensorsAnalyticManager.SensorsParamsBuilder();
            params.put("tsm_clickId", "choosePlace").put("tsm_screenName", "mifareAddVirtualCard");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", params);
        }
    };

    private View.OnClickListener mInstallClickListener = new OnValidClickListener() {
        @Override
        protected void onValidClick(View v) {
            // The dialog is shown before the request and closed by flowControl, showError or the
            // step callbacks.
            showDialog(R.string.reading_none_connect_tips);
            setDialogCancelable(false);
            // Starts the step loop for the current selection; the button is only enabled once a
            // selection exists.
            mPresenter.requestFlowControl(getSelectedCommunity(), getBusinessId());
            SensorsAnalyticManager.SensorsParamsBuilder params = new SensorsAnalyticManager.SensorsParamsBuilder();
            params.put("tsm_clickId", "issueNow").put("tsm_screenName", "mifareAddVirtualCard");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", params);
        }
    };

    private CommunityTagGroup.OnTagClickListener mTagClickListener = new CommunityTagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(CommunityInfo info) {
            // A null tag is ignored so the current selection is kept.
            if (null == info) {
                return;
            }
            setSelectedCommunity(info);
            SensorsAnalyticManager.SensorsParamsBuilder params = new SensorsAnalyticManager.SensorsParamsBuilder();
            params.put("tsm_clickId", "chooseRecommend").put("tsm_screenName", "mifareAddVirtualCard");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", params);
        }
    };

    private View.OnClickListener mNoSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Search opens only when no community name is shown; once one is selected this tap
            // does nothing.
            if (TextUtils.isEmpty(mTvSelectedCommunity.getText())) {
                Intent intent = new Intent(mContext, DoorCardCommunitySearchActivity.class);
                startActivityForResult(intent, REQUEST_SEARCH_COMMUNITY_CODE);
            }
        }
    };
}
