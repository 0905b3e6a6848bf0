/*
 * Shows the result screen after a card operation, driven by a ResultInfo read from the arguments.
 * onPostCreate creates the DoorCardManager and parses the arguments, which installs a handler on
 * the shared CardActionDispatcher. onViewCreated then finds the views, inflates the footer button
 * layout that ResultInfo names, and binds the text, icons and click listeners. Clicks, back
 * presses and an OK activity result all reach the dispatcher along with mCardInfo. onDestroy
 * releases the manager.
 */
package com.miui.dalmedor.ui.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import card.action.ActionHandlerFactory;
import card.action.CardActionDispatcher;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtil;

import network.ResultCallback;

import tracking.OneTrackHelper;

public class TransitResultFragment extends BaseCardFragment {
    private URLImageView cardBgView;
    private ImageView resultIconView;
    private TextView contentTextView;
    private TextView contentDetailTextView;
    private LinearLayout footerLayout;
    private TextView footerOpTextView;
    private Button autoRechargeButton;
    private Button footerOpButton;
    /**
     * Set by parseArguments and read by initViews, bindResultViews, onActivityCreated and both
     * click listeners.
     */
    private ResultInfo resultInfo;
    /**
     * Holds the action_type argument. The value "giveCard" switches both listeners to give-card
     * tracking and makes the recharge listener call dispatchRecharge.
     */
    private String actionType;
    /**
     * Created in onPostCreate, then released and nulled in onDestroy; loadCardBackground uses it
     * for the product query.
     */
    private DoorCardManager issueModel;

    private void initViews(View parent) {
        cardBgView = parent.findViewById(R.id.header_card_bg_iv);
        resultIconView = parent.findViewById(R.id.header_result_icon_iv);
        contentTextView = parent.findViewById(R.id.center_content_tv);
        contentDetailTextView = parent.findViewById(R.id.center_content_desc_tv);
        footerLayout = parent.findViewById(R.id.footer_layout);
        footerOpTextView = parent.findViewById(R.id.footer_op_tv);
        autoRechargeButton = parent.findViewById(R.id.open_auto_recharge_button);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with footerLayout as root attaches the layout to it and returns footerLayout
        // itself, so the button is then found inside it by id.
        View footerOpBtnView = layoutInflater.inflate(resultInfo.getBtnResLayoutId(), footerLayout);
        footerOpButton = footerOpBtnView.findViewById(R.id.footer_op_btn);
        ViewUtil.setForceDarkAllowed(footerOpButton, false);
    }

    private void parseArguments() {
        Bundle arguments = getArguments();
        // A missing argument bundle and a missing key_result_info both finish the activity, and in
        // either case the dispatcher's handler is left as it was.
        if (arguments == null) {
            finishActivity();
            return;
        }
        resultInfo = arguments.getParcelable("key_result_info");
        if (resultInfo == null) {
            finishActivity();
            return;
        }
        actionType = arguments.getString("action_type");
        // The factory picks the handler by the result's operation state class, and setMode sets it
        // to the action to take once issue is completed. The dispatch calls later in this fragment
        // go to this handler.
        CardActionDispatcher.getInstance().setHandler(ActionHandlerFactory.createHandler(resultInfo.getOpStateClazz()).setMode(resultInfo.getIssueCompletedAction()));
    }

    private void bindResultViews() {
        // A queried background requires mCardInfo to be a MifareCardInfo. Otherwise the given URL
        // loads, with the transport default as placeholder and error image.
        if (resultInfo.isNeedQueryBg()) {
            loadCardBackground(((MifareCardInfo) mCardInfo).mProductId);
        } else {
            cardBgView.loadUrl(resultInfo.getCardBgImageUrl(), R.drawable.ic_transport_default, R.drawable.ic_transport_default);
        }
        resultIconView.setImageResource(resultInfo.getResultIconRes());
        contentTextView.setText(resultInfo.getContentStrRes());
        contentTextView.setTextColor(getResources().getColor(resultInfo.getContentColorRes(), null));
        contentDetailTextView.setText(resultInfo.getContentDetail());
        // These first settings are written again by the branch below, which decides the final text
        // and listener of each footer control.
        if (resultInfo.isOpTextExist()) {
            footerOpTextView.setText(resultInfo.getOpTextStrRes());
            footerOpTextView.setOnClickListener(rechargeClickListener);
        }
        footerOpButton.setText(resultInfo.getOpBtnTextStrRes());
        footerOpButton.setOnClickListener(finishClickListener);
        // With auto recharge shown and an op text present, the roles swap. The text link is
        // hidden, the footer button takes the op text and starts recharge, and the auto recharge
        // button takes the finishing label and action. For example, isShowAutoRecharge true with
        // isOpTextExist false goes to the else branch and hides the auto recharge button.
        if (resultInfo.isShowAutoRecharge() && resultInfo.isOpTextExist()) {
            footerOpTextView.setVisibility(View.GONE);
            footerOpButton.setText(resultInfo.getOpTextStrRes());
            footerOpButton.setOnClickListener(rechargeClickListener);
            ViewUtil.setTopMargin(footerOpButton, R.dimen.open_auto_recharge_button_margin_top);
            autoRechargeButton.setText(resultInfo.getOpBtnTextStrRes());
            autoRechargeButton.setOnClickListener(finishClickListener);
        } else {
            autoRechargeButton.setVisibility(View.GONE);
            if (resultInfo.isOpTextExist()) {
                footerOpTextView.setText(resultInfo.getOpTextStrRes());
                footerOpTextView.setOnClickListener(rechargeClickListener);
            }
            footerOpButton.setText(resultInfo.getOpBtnTextStrRes());
            footerOpButton.setOnClickListener(finishClickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers the primary action, and requestCode is not checked.
        if (resultCode == Activity.RESULT_OK) {
            CardActionDispatcher.getInstance().dispatchPrimaryAction(this, mCardInfo);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The dispatcher's handler hears of the cancel before the base class decides whether back
        // was consumed.
        CardActionDispatcher.getInstance().dispatchCancel(this, mCardInfo);
        return super.onBackPressed();
    }

    /**
     * Shows the mifare_card_face1 drawable without any query when productId is null or empty.
     * Otherwise it asks issueModel for the product and loads its card art URL, with that drawable
     * as placeholder and error image. It falls back to the drawable when the product or its art is
     * missing or the query fails. It needs issueModel from onPostCreate.
     */
    public void loadCardBackground(String productId) {
        if (TextUtils.isEmpty(productId)) {
            cardBgView.setImageResource(R.drawable.mifare_card_face1);
            return;
        }
        issueModel.queryProductInfo(mAppContext, productId, new ResultCallback<DoorCardProductResponseInfo>() {
            @Override
            public void onSuccess(DoorCardProductResponseInfo result) {
                if (result.getDoorCardProduct() != null && !android.text.TextUtils.isEmpty(result.getDoorCardProduct().getCardArt())) {
                    cardBgView.loadUrl(result.getDoorCardProduct().getCardArt(), R.drawable.mifare_card_face1, R.drawable.mifare_card_face1);
                } else {
                    cardBgView.setImageResource(R.drawable.mifare_card_face1);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorDes, DoorCardProductResponseInfo result) {
                Logger.log("TransitResultFragment queryProductConfig failed errorCode=" + errorCode + ",errorMsg=" + errorDes);
                cardBgView.setImageResource(R.drawable.mifare_card_face1);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before bindResultViews, which writes into the views it finds. Both
        // read resultInfo, so parseArguments must already have set it.
        initViews(view);
        bindResultViews();
        CardActionDispatcher.getInstance().dispatchUpdateCard(this, mCardInfo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The manager is created before parseArguments, so it exists even when parsing finishes
        // the activity, and onDestroy still releases it.
        issueModel = DoorCardManager.create(mAppContext);
        parseArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.paynext_transit_result_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resultInfo.getTitle());
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onPostCreate ran. Setting the field to
        // null keeps a later call from releasing it a second time.
        if (issueModel != null) {
            issueModel.release();
            issueModel = null;
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // These checks let the margins be updated before initViews has found the buttons.
        if (footerOpButton != null) {
            ViewUtil.setMarginHorizontal(footerOpButton, R.dimen.button_common_horizontal_margin);
        }
        if (autoRechargeButton != null) {
            ViewUtil.setMarginHorizontal(autoRechargeButton, R.dimen.button_common_horizontal_margin);
        }
        ViewUtil.setMarginHorizontal(getView().findViewById(R.id.header_layout), R.dimen.item_card_margin_horizontal);
    }

    private View.OnClickListener rechargeClickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            // For a give-card result the click starts a recharge and is tracked as rechargeNow.
            // Any other action type starts auto recharge, which is tracked as autoRecharge only
            // when auto recharge is shown.
            if (TextUtils.equals(actionType, "giveCard")) {
                CardActionDispatcher.getInstance().dispatchRecharge(TransitResultFragment.this, mCardInfo);
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", "cardGiveResult").putParam("tsm_clickId", "rechargeNow");
                OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
            } else {
                if (resultInfo.isShowAutoRecharge()) {
                    OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                    trackParams.putParam("tsm_screenName", "issueFinish").putParam("tsm_clickId", "autoRecharge");
                    OneTrackHelper.track("tsm_pageClick", trackParams);
                }
                CardActionDispatcher.getInstance().dispatchAutoRecharge(TransitResultFragment.this, mCardInfo);
            }
        }
    };

    private View.OnClickListener finishClickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            // The primary action is dispatched before any tracking. A giveCard result that also
            // shows auto recharge logs both the give-card and the issue-finish events.
            CardActionDispatcher.getInstance().dispatchPrimaryAction(TransitResultFragment.this, mCardInfo);
            if (TextUtils.equals(actionType, "giveCard")) {
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", "cardGiveResult").putParam("tsm_clickId", "finish");
                OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
            }
            if (resultInfo.isShowAutoRecharge()) {
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", "issueFinish").putParam("tsm_clickId", "finish");
                OneTrackHelper.track("tsm_pageClick", trackParams);
            }
        }
    };
}
