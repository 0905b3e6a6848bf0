/*
 * Guides the user through reading a door card over NFC and then hands the result to the next
 * screen. An NFC intent goes to the presenter as a tag parse, and the parsed tag is checked for an
 * existing issue. The presenter then returns its outcome through the contract callbacks, and the
 * fragment either returns the tag to its caller or starts CardIntroActivity to install it. Before
 * that launch it may first fetch a product list to get a product id. mPresenter is created in
 * onPostCreate and is attached only between onResume and onPause. The mifare card type the
 * presenter reports decides which branch runs.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.presenter.doorcardv3.NewMifareCardContract;
import com.miui.tsmclient.presenter.doorcardv3.NewMifareCardPresenter;
import com.miui.dalmedor.ui.door.DoorCardCommunityListActivity;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.WebViewHelper;

import miui.app.AlertDialog;

public class NewMifareCardFragment extends BaseCardFragment implements NewMifareCardContract.View {
    /**
     * Both request codes get the same handling in onActivityResult.
     */
    public static final int REQUEST_CODE_COMMUNITY_LIST = 1;
    public static final int REQUEST_CODE_INSTALL_CARD = 2;
    /**
     * Relative page path, turned into a full address by NetworkUtil.getHtml when the support list
     * is opened.
     */
    private static String URL_USER_SUPPORT_RANGE = "views/doorCard/protocols/supportedArea.html";
    /**
     * Last successfully parsed tag; it is forwarded to the install screen, or returned to the
     * caller for card type 3.
     */
    private MifareTag mMifareTag;
    private NewMifareCardPresenter mPresenter;
    private TextView mTitleView;
    private TextView mDescView;
    private TextView mSupportListView;
    private URLImageView mGuideImage;
    /**
     * Comes from the arguments or from the first entry of a fetched product list, and may stay
     * null or empty.
     */
    private String mProductId;
    /**
     * Kept so a previous dialog can be cancelled before a new one is built and when the fragment
     * is destroyed.
     */
    private Dialog mCardEncryptionDialog;
    /**
     * Makes the account-verified prepare call run at most once per fragment instance.
     */
    private boolean mNextStepFlag = false;
    private boolean mReadCardFlagFromCommunity;

    @Override
    protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // The shared progress dialog must not be dismissable while a tag is being read or products
        // are loading.
        mAlertDialog.setCancelable(false);
        onCreatePresenter();
        mPresenter.init(mAppContext, getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.attach(this);
    }

    @Override
    public void onPause() {
        mPresenter.detach();
        super.onPause();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.new_mifare_card_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the community flag and product id from the arguments before any NFC intent is
        // handled.
        parseArguments();
        SensorsAnalyticManager.SensorsParamsBuilder sensorsParamsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        sensorsParamsBuilder.put("tsm_screenName", "mifareDetection");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", sensorsParamsBuilder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTitleView = (TextView) view.findViewById(R.id.title);
        mDescView = (TextView) view.findViewById(R.id.desc);
        mSupportListView = (TextView) view.findViewById(R.id.support_list_tip);
        mSupportListView.setOnClickListener(mSupportListClickListener);
        mGuideImage = (URLImageView) view.findViewById(R.id.guide);
        // The URL comes back through updateGuideImage.
        mPresenter.queryGuideImage();
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // Only types 0 and 3 start preparing as soon as the account is verified; other types reach
        // prepare only after a tag is read and found unissued.
        if (!mNextStepFlag
                && (mPresenter.getMifareCardType() == 0
                || mPresenter.getMifareCardType() == 3)) {
            mNextStepFlag = true;
            mPresenter.prepare();
        }
    }

    protected String getFingerAlertMsg() {
        return getString(R.string.entrance_card_add_fingerprint_hint);
    }

    protected IPresenter onCreatePresenter() {
        mPresenter = new NewMifareCardPresenter();
        return mPresenter;
    }

    protected boolean showErrorWhenNFCOff() {
        return false;
    }

    public void onNewIntent(Intent intent) {
        // Intents without a tag extra are ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.reading_tag_tips);
            // parse mode 2 also validates the card for the community flow, mode 1 only reads it
            if (mReadCardFlagFromCommunity) {
                mPresenter.parseTag(tag, 2);
            } else {
                mPresenter.parseTag(tag, 1);
            }
        }
    }

    @Override
    public void showContent() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onParseTagFinished(MifareTag mifareTag) {
        // Closes the reading dialog opened in onNewIntent, whether or not parsing succeeded.
        ViewUtil.dismissDialog(mAlertDialog);
        if (mifareTag != null) {
            mMifareTag = mifareTag;
            // The answer comes back through checkIssuedResult.
            mPresenter.checkIssued(mifareTag);
        } else {
            mTitleView.setText(R.string.entrance_card_read_title);
            mDescView.setText(R.string.entrance_card_read_desc);
            UiUtils.showToast(mAppContext, R.string.entrance_card_not_supported);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK or CANCELED is passed straight to the host, which then closes. RESULT_FIRST_USER only
        // shows a toast built from the returned extras.
        switch (requestCode) {
            case REQUEST_CODE_COMMUNITY_LIST:
            case REQUEST_CODE_INSTALL_CARD:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    case Activity.RESULT_CANCELED:
                        setResult2(resultCode, data);
                        finishActivity();
                        break;
                    case Activity.RESULT_FIRST_USER:
                        if (data != null) {
                            // A missing code becomes -1, and ErrorCode.getErrorText resolves the
                            // text from the code and the message.
                            int errorCode = data.getIntExtra("result_code", -1);
                            String errorMsg = data.getStringExtra("result_msg");
                            UiUtils.showToast(mAppContext, ErrorCode.getErrorText(mAppContext, errorCode, errorMsg));
                        }
                        break;
                }
                break;
        }
        // This check runs for every request code, even ones outside the switch. Any non-OK result
        // closes the screen unless the card type is 0. For example, with type 3 and
        // RESULT_FIRST_USER the toast shows and then the activity finishes. With type 0 the user
        // stays and can tap again.
        if (resultCode != Activity.RESULT_OK && mPresenter.getMifareCardType() != 0) {
            finishActivity();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the base teardown, and any open dialog is cancelled
        // after it.
        mPresenter.release();
        super.onDestroy();
        if (mCardEncryptionDialog != null) {
            mCardEncryptionDialog.cancel();
            mCardEncryptionDialog = null;
        }
    }

    @Override
    public void showError(int errCode, int strResId) {
        ViewUtil.dismissDialog(mAlertDialog);
        UiUtils.showToast(mAppContext, strResId);
        // Only error code 7 also builds a dialog, and its positive button opens the community list
        // for a result.
        if (errCode == 7) {
            // Cancels the previous dialog so that only one is ever showing.
            if (mCardEncryptionDialog != null) {
                mCardEncryptionDialog.cancel();
            }
            mCardEncryptionDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.nextpay_new_mifare_card_encryption_title))
                    .setMessage(strResId)
                    .setNegativeButton(getString(R.string.nextpay_new_mifare_card_encryption_negative_text), null)
                    .setPositiveButton(getString(R.string.nextpay_new_mifare_card_encryption_positive_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), DoorCardCommunityListActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_COMMUNITY_LIST);
                        }
                    }).show();
        }
        // Every error of this kind resets the title and description to the reading guide.
        updateViewForReadingCard();
    }

    @Override
    public void showError(int errCode, String errMsg) {
        // Unlike the resource overload, this version does nothing once the fragment is inactive
        // and does not reset the view. An empty message falls back to the network error string.
        if (!isFragmentActive()) {
            return;
        }
        ViewUtil.dismissDialog(mAlertDialog);
        UiUtils.showToast(mAppContext, TextUtils.isEmpty(errMsg) ? getString(R.string.error_network) : errMsg);
    }

    @Override
    public void updateViewForReadingCard() {
        mTitleView.setText(getString(R.string.nextpay_new_mifare_card_guide_title));
        mDescView.setText(getString(R.string.nextpay_new_mifare_card_guide_desc));
        mDescView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateViewAfterReadCard() {
        // Type 0 installs only once a tag has been read, because prepare may have run from
        // onAccountVerified before any tap. Types 1, 2 and 4 install without that check. Any
        // unknown type only shows a toast.
        switch (mPresenter.getMifareCardType()) {
            case 0:
                if (mMifareTag != null) {
                    installCard();
                }
                break;
            case 1:
                installCard();
                break;
            case 2:
                installCard();
                break;
            case 3:
                // hand the read tag back to the caller instead of installing
                Intent data = new Intent();
                data.putExtra("mifareTag", mMifareTag);
                setResult2(Activity.RESULT_OK, data);
                finishActivity();
                break;
            case 4:
                installCard();
                break;
            default:
                UiUtils.showToast(mAppContext, R.string.nextpay_new_mifare_card_wrong_type);
                break;
        }
    }

    @Override
    public void checkIssuedResult(boolean issued) {
        // An unissued card moves on to prepare; an issued one only gets a toast and stays on this
        // screen.
        if (!issued) {
            mPresenter.prepare();
        } else {
            UiUtils.showToast(mAppContext, R.string.nextpay_new_mifare_card_status);
        }
    }

    @Override
    public void updateGuideImage(String guideURL) {
        mGuideImage.loadUrl(guideURL, R.drawable.read_entrance_card_guide,
                R.drawable.read_entrance_card_guide);
    }

    @Override
    public void updateCardProductList(DoorCardProducts userCards) {
        if (!isFragmentActive()) {
            return;
        }
        ViewUtil.dismissDialog(mAlertDialog);
        // A null list only closes the loading dialog, and nothing is installed.
        if (userCards == null) {
            return;
        }
        // The first product is always the one chosen.
        userCards.setSelectCardInfo(0);
        mProductId = userCards.getSelectProductId();
        navigatorInstallCard();
    }

    private void parseArguments() {
        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        // A missing key reads as false, so the tag is parsed in mode 1.
        mReadCardFlagFromCommunity = data.getBoolean("from_community_validate_read_card");
        if (data.containsKey("extra_door_card_product_id")) {
            mProductId = data.getString("extra_door_card_product_id");
        }
    }

    /**
     * Builds the card info from the current type and product id. All fragment arguments are copied
     * into the intent, and the product id overrides the copied value only when it is non-empty.
     * The tag extra may be null when installing without a read.
     */
    private void navigatorInstallCard() {
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mifareCardInfo.mMifareCardType = mPresenter.getMifareCardType();
        mifareCardInfo.mCardName = getString(R.string.entrance_card_emulation);
        mifareCardInfo.setProductId(mProductId);
        Bundle arguments = getArguments();
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        if (!TextUtils.isEmpty(mProductId)) {
            intent.putExtra("extra_door_card_product_id", mProductId);
        }
        intent.putExtra("card_info", mifareCardInfo);
        intent.putExtra("extra_mifare_tag", mMifareTag);
        startActivityForResult(intent, REQUEST_CODE_INSTALL_CARD);
    }

    private View.OnClickListener mSupportListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is only attached to mSupportListView, so this identity check always
            // holds.
            if (v == mSupportListView) {
                showSupportList();
            }
        }
    };

    private void showSupportList() {
        WebViewHelper.startNextPayHybrid(this, NetworkUtil.getHtml(URL_USER_SUPPORT_RANGE),
                getString(R.string.entrance_card_emulation));
        SensorsAnalyticManager.SensorsParamsBuilder sensorsParamsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        sensorsParamsBuilder.put("tsm_clickId", "support")
                .put("tsm_screenName", "mifareDetection");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", sensorsParamsBuilder);
    }

    /**
     * Argument product ids take priority. For example, a non-empty argument id goes straight to
     * navigatorInstallCard. An empty one still overwrites mProductId and then falls through to a
     * product-list query, whose result arrives in updateCardProductList.
     */
    public void installCard() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("extra_door_card_product_id")) {
            mProductId = arguments.getString("extra_door_card_product_id");
            if (!TextUtils.isEmpty(mProductId)) {
                navigatorInstallCard();
                return;
            }
        }
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.loading);
        // Set again because the shared dialog may have been made cancelable elsewhere since
        // onPostCreate.
        mAlertDialog.setCancelable(false);
        mPresenter.queryCardProductList(mPresenter.getMifareCardType());
    }
}
