/*
 * Runs the page where the user enters a bank card number, typed by hand, read from an NFC tag, or
 * filled from a camera scan, and moves the card into the binding flow. On the first resume it asks
 * the view model for the privacy protocol version, and the two observers set up in onPostCreate
 * either show the agreement dialog or focus the number field. Tapping the bind button stores the
 * number in mCardInfo and asks the presenter for the authorization status; onAuthStatusQueried
 * then opens the verification page, starts real-name, or calls verifyBankCardTrans. Presenter
 * callbacks post their work to mHandler, and goToNextStep hands the card to the fragment given
 * through setResultFragment. createPresenter has to run before onViewCreated, and onPostCreate
 * before onResume, because those supply presenter, tagReader and viewModel.
 */
package app.bankcard2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import card.api.CardOperation;

import mvp.BasePresenter;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;
import tracking.TrackingDispatcher;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BindBankCardPresenterImpl;
import com.miui.tsmclient.presenter.BindBankCardView;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.widget.AgreementDialog;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.SafeKeyboardHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.BaseLinkUtils;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import com.dalmedor.smartcard.handler.BankCardHandler;
import com.dalmedor.smartcard.handler.TagReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供银行卡绑卡输入卡号的界面
 * Provide the page for bank card binding input card number
 */
public class BindBankCardFragment extends BaseBankCardFragment<BankCardInfo> implements BindBankCardView {
	/**
	 * Request codes let handleActivityResult tell the camera scan result apart from the identity
	 * verification page result.
	 */
	private final int OCR_REQUEST_CODE = 11;
	private final int AUTH_REQUEST_CODE = 12;
	private View bindButtonLayout;
	private AlertDialogFragment verifyDialog;
	private BindBankCardPresenterImpl presenter;
	private BindBankCardInputItemView cardInputView;
	private BindBankCardCheckInfoFragment cardInfoFragment;
	private AgreementDialog protocolDialog;
	private ImageView cameraIcon;
	private TagReader tagReader;
	/**
	 * Records how the current number got into the field. NFC reads, pre-filled arguments and
	 * camera scans overwrite it. It is sent as a tracking parameter and as "card_num_source" to
	 * the next fragment.
	 */
	private TsmRpcModels.CardNumSource inputType = TsmRpcModels.CardNumSource.MANUAL;
	/**
	 * Set from the authorization status in onAuthStatusQueried and read by startRealName, so
	 * real-name started from the verification page result uses the account from the last status
	 * query.
	 */
	private String accountId;
	private VersionControlInfo versionControlInfo;
	private VersionControlViewModel viewModel;
	private BankCardInputItemInfo cardInputItemInfo;
	/**
	 * Makes sure the protocol query starts only once per fragment instance, on the first onResume.
	 */
	private boolean privacyQueried = false;
	/**
	 * Set by either observer result, success or failure. Later resumes use it to refocus the
	 * number field.
	 */
	private boolean protocolQueryDone = false;
	/**
	 * Registered in onViewCreated, then removed and nulled in onDestroyView, so keyboard changes
	 * move the bind button only while the view exists.
	 */
	private SafeKeyboardHelper.SoftKeyboardListener keyboardListener = new SafeKeyboardHelper.SoftKeyboardListener() {
		@Override
		public void onKeyboardVisibilityChanged(boolean show) {
			updateBottomMargin(show);
		}
	};

	/**
	 * Bottom margin is the dialog panel padding, plus the keyboard height dimension while the
	 * keyboard shows. Horizontal margins stay at the common button margin. requestLayout applies
	 * the changed params.
	 */
	private void updateBottomMargin(boolean useIME) {
		final int originBottomMargin = (int) mAppContext.getResources().getDimension(R.dimen.miuix_appcompat_dialog_panel_vertical_padding);
		int bottomMargin = originBottomMargin;
		if (useIME) {
			// 防止键盘弹出时按钮被键盘遮挡 / Prevent the button from being blocked by the keyboard
			bottomMargin = originBottomMargin + (int) mAppContext.getResources().getDimension(R.dimen.up_keyboard_height);
		}
		((LinearLayout.LayoutParams) bindButtonLayout.getLayoutParams()).setMargins(
				(int) mAppContext.getResources().getDimension(R.dimen.button_common_horizontal_margin),
				0,
				(int) mAppContext.getResources().getDimension(R.dimen.button_common_horizontal_margin),
				bottomMargin
		);
		bindButtonLayout.requestLayout();
	}

	/**
	 * Builds the card number item with its error tip and attaches two trailing icons: the camera
	 * first, then the supported-list help icon. This needs cardInputView to be found already, so
	 * onViewCreated calls it after findViewById.
	 */
	private void initInputItems() {
		cardInputItemInfo = new BankCardInputItemInfo();
		cardInputItemInfo.setType(BankCardInputItemInfo.ItemType.CARD_NUM);
		cardInputItemInfo.setErrorTip(getString(R.string.bank_card_input_error_num));
		List<View> cardOperationViews = new ArrayList<View>();
		cameraIcon = new ImageView(mAppContext);
		cameraIcon.setContentDescription(getString(R.string.ocr_icon_desc));
		cameraIcon.setImageResource(R.drawable.icon_camera);
		cameraIcon.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// A VIEW intent limited to the wallet package opens its scanner. The result comes
				// back under OCR_REQUEST_CODE and is parsed in handleActivityResult.
				Intent undefinedIntent = new Intent("android.intent.action.VIEW");
				undefinedIntent.setPackage("com.mipay.wallet");
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme("https");
				uriBuilder.authority("app.mipay.com");
				uriBuilder.appendQueryParameter("id", "mipay.ocr");
				undefinedIntent.setData(uriBuilder.build());
				startActivityForResult(undefinedIntent, OCR_REQUEST_CODE);
				OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
				eventParams.putParam("tsm_clickId", "OCR").putParam("tsm_screenName", "inputCardNo");
				OneTrackHelper.track("tsm_pageClick", eventParams);
			}
		});
		cardOperationViews.add(cameraIcon);
		// 未安装钱包则隐藏
		cameraIcon.setVisibility(View.GONE);
		ImageView supportListImage = new ImageView(mAppContext);
		supportListImage.setContentDescription(getString(R.string.supported_bank_card_list_desc));
		supportListImage.setImageResource(R.drawable.question_icon);
		supportListImage.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onSafeClick(View view) {
				Bundle args = new Bundle();
				args.putBoolean("show_protocol", false);
				args.putBoolean("lock_default_title", true);
				// Preview mode chooses the staging host for the supported-issuers page, otherwise
				// the production host.
				String url = AppEnvironment.isPreviewMode() ? "https://staging.sf.pay.xiaomi.com/issuers/supportedlist" : "https://sf.pay.xiaomi.com/issuers/supportedlist";
				BaseLinkUtils.startWebView(BindBankCardFragment.this, url, getString(R.string.bank_card_webView_support_list), 0, args);
				OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
				eventParams.putParam("tsm_clickId", "help").putParam("tsm_screenName", "inputCardNo");
				OneTrackHelper.track("tsm_pageClick", eventParams);
			}
		});
		cardOperationViews.add(supportListImage);
		cardInputView.bindItemInfo(cardInputItemInfo);
		cardInputView.setOperationViews(cardOperationViews);
	}

	/**
	 * The reference is cleared only when the dialog was showing. A dialog that exists but is not
	 * showing keeps its reference until the next call.
	 */
	private void dismissProtocolDialog() {
		if (protocolDialog != null && protocolDialog.isShowing()) {
			protocolDialog.dismiss();
			protocolDialog = null;
		}
	}

	/**
	 * resultCode is not read. The decision rests on the locally saved confirmed version id. Zero
	 * means no version was ever confirmed, so the dialog opens with its confirm button disabled
	 * and the user can only cancel, which finishes the activity.
	 */
	private void onPrivacyQueryFailed(Integer resultCode) {
		if (!isFragmentActive()) {
			return;
		}
		protocolQueryDone = true;
		Logger.e("query privacy protocol fail.");
		long timeLimitValue = CardUpdateManager.getConfirmedVersionId(mAppContext, "BANKCARD");
		// 未请求成功直接失败处理 / Directly handle failure if not requested successfully
		if (timeLimitValue == 0) {
			showProtocolDialog(mAppContext.getResources().getString(R.string.user_instructions_privacy_error), false);
		} else {
			onProtocolChecked();
		}
	}

	/**
	 * Stores the result so that onProtocolConfirm can save and report its id. A null result ends
	 * the activity. A result that needs confirmation shows its rich text with confirm enabled.
	 * Otherwise the page goes straight on.
	 */
	private void onVersionControlResult(VersionControlInfo versionControlInfo) {
		if (!isFragmentActive()) {
			return;
		}
		protocolQueryDone = true;
		this.versionControlInfo = versionControlInfo;
		if (versionControlInfo == null) {
			finishActivity();
		} else {
			if (versionControlInfo.mNeedConfirm) {
				showProtocolDialog(versionControlInfo.mRichText, true);
			} else {
				onProtocolChecked();
			}
		}
	}

	private void showCardIssueFailed() {
		// getContext is null once the fragment is detached; then neither the progress hide nor the
		// toast runs.
		Context context = getContext();
		if (context != null) {
			postHideProgress();
			ViewUtil.showToast(context, context.getResources()
					.getString(R.string.nextpay_door_card_community_issued_failed));
		}
	}

	private void initTagReader() {
		// The listener field is set at construction, so it is already non-null when this runs from
		// onPostCreate.
		tagReader = new TagReader(getActivity());
		tagReader.addSmartCardHandler(new BankCardHandler());
		tagReader.setListener(smartCardReaderListener);
	}

	/**
	 * Depends on versionControlInfo being non-null. That holds because only onVersionControlResult
	 * opens the dialog with confirm enabled. Saving the id locally lets a later failed query skip
	 * the dialog in onPrivacyQueryFailed.
	 */
	private void onProtocolConfirm(DialogInterface dialog, int id) {
		onProtocolChecked();
		// 设置为已阅读 / Set as Read
		CardUpdateManager.saveConfirmedVersionId(mAppContext, "BANKCARD", versionControlInfo.mVersionControlId);
		presenter.confirmProtocolVersion(versionControlInfo.mVersionControlId);
	}

	private void onProtocolCancel(DialogInterface dialog, int id) {
		finishActivity();
	}

	private void openProtocolUrl(View view, String url) {
		BaseLinkUtils.openUrl(BindBankCardFragment.this, url, "");
	}

	private void openVerifyPage() {
		// A relative page path expanded by NetworkUtils.buildUrl. Its result returns under
		// AUTH_REQUEST_CODE.
		String url = "views/bank/public/index.html#/index/1";
		BaseLinkUtils.openUrlForResult(this, NetworkUtils.buildUrl(url), "", null, AUTH_REQUEST_CODE);
	}

	private void startRealName() {
		presenter.startRealName(mActivity, accountId);
	}

	/**
	 * A number passed in the arguments under "bank_card_no" fills the field and is counted as an
	 * NFC source.
	 */
	private void readArgumentsCardNo() {
		Bundle args = getArguments();
		if (args == null) return;
		String supportedCardNo = args.getString("bank_card_no");
		if (!TextUtils.isEmpty(supportedCardNo)) {
			cardInputView.setContent(supportedCardNo);
			inputType = TsmRpcModels.CardNumSource.NFC;
		}
	}

	// 绑定或者核身 / Binding or identity verification
	private void goToNextStep(Bundle rnInfo) {
		// When arguments exist, the same bundle is filled and handed to cardInfoFragment, so this
		// fragment's own arguments also get the real-name and card keys.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (rnInfo != null) {
			args.putAll(rnInfo);
		}
		mCardInfo.mPanLastDigits =
				BalanceFormatter.getLastDigits(mCardInfo.mBankCardPan, 4);
		args.putParcelable("card_info", mCardInfo);
		args.putString("card_num_source", inputType.name());
		// cardInfoFragment must have been set by setResultFragment before this runs.
		cardInfoFragment.setArguments(args);
		ViewUtil.showFragment(getActivity(), cardInfoFragment, true);
	}

	private void showProtocolDialog(String protocolContext, boolean enabled) {
		if (!isFragmentActive()) {
			return;
		}
		// Any earlier dialog is dismissed first, so only one agreement dialog is held in
		// protocolDialog.
		dismissProtocolDialog();
		protocolDialog = new AgreementDialog.AgreementDialogBuilder(mActivity)
				.setMessage(protocolContext)
				.setPositiveListener((dialog, id) -> {
					onProtocolConfirm(dialog, id);
				})
				.setNegativeListener((dialog, id) -> {
					onProtocolCancel(dialog, id);
				})
				.setLinkListener((view, url) -> {
					openProtocolUrl(view, url);
				})
				.setPositiveEnabled(enabled)
				.build();
		protocolDialog.show2();
	}

	private final TagReader.SmartCardReaderListener smartCardReaderListener = new TagReader.SmartCardReaderListener() {
		@Override
		public void onStartHandleTag() {

		}

		@Override
		public void onCompleteHandle(Bundle bundle) {
			// A null bundle only shows the unknown-error toast.
			if (bundle == null) {
				ViewUtil.showToast(getActivity(), getString(R.string.nfc_read_card_warning_toast_unknown));
				return;
			}

			if (bundle.getBoolean("success")) {
				String cardId =
						bundle.getString("account_num");
				// Only a non-empty, digits-only number is accepted. A success bundle with any
				// other value falls through to the error code handling below.
				if (!TextUtils.isEmpty(cardId) && TextUtils.isDigitsOnly(cardId)) {
					cardInputView.setContent(cardId);
					inputType = TsmRpcModels.CardNumSource.NFC;
					Map<String, String> params = new HashMap<>();
					params.put("capture_method", Integer.toString(2));
					AnalyticsTracker.getInstance().trackEvent("bank", "input_bank_card_num", params);
					return;
				}
			}

			int errorCode = bundle.getInt("error");
			// Error 1 asks the user to move the card and error 2 says the card is not supported.
			// Any other code, including a missing one read as 0, shows nothing.
			switch (errorCode) {
				case 1:
					ViewUtil.showToastRes(mAppContext, R.string.nfc_read_card_warning_toast_move);
					break;
				case 2:
					ViewUtil.showToastRes(mAppContext, R.string.bank_card_not_supported);
					break;
				default:
					break;
			}
		}
	};

	private void verifyBankCardTrans() {
		// The message dialog shows before the checks. If checkBasicFunction or
		// checkUnionPayConnected returns false, no PAN call is made here. For basic-function
		// levels, onBasicFunctionChecked may call this method again.
		showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
		if (presenter.checkBasicFunction() && checkUnionPayConnected()) {
			// Devices with NFC query the PAN; other devices encrypt it.
			if (EnvironmentConfig.isSupportNfc()) {
				presenter.queryPan();
			} else {
				presenter.encryptPan();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a network the alert is shown, and NFC polling and the protocol query are both
		// skipped for this resume.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			Logger.w("network unavailable");
			showAlertByResId(R.string.alert_title_default, getString(R.string.error_network));
			return;
		}
		if (EnvironmentConfig.isSupportNfc()) {
			cardInputView.setHint(getString(R.string.bind_bank_card_num_hint_nfc));
			tagReader.startPoll();
		}
		// The first resume starts the query and returns. The result comes through the observers,
		// so the camera icon check below runs only on later resumes.
		if (!privacyQueried) {
			privacyQueried = true;
			viewModel.queryVersionControl("MIPAY_PRIVACY", CardOperation.ISSUE);
			return;
		}
		// Once the protocol outcome is known, each later resume gives the number field focus
		// again.
		if (protocolQueryDone) {
			onProtocolChecked();
		}
		if (cameraIcon != null) {
			cameraIcon.setVisibility(AppUtils.isPackageInstalled(mAppContext, "com.mipay.wallet") ? View.VISIBLE : View.GONE);
		}
	}

	private void initActionBar() {
		ActionBar ab = mActivity.getAppCompatActionBar();
		if (ab != null) {
			ab.setTitle(R.string.add_bankcard);
		}
	}

	/**
	 * Expects an NFC discovery intent; the extra key is the platform's tag extra. Intents without
	 * a tag are ignored.
	 */
	public void handleNfcIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
		if (tag != null) {
			tagReader.handleTag(tag);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == OCR_REQUEST_CODE) {
			if (data != null) {
				Bundle scanResult = data.getBundleExtra("result");
				if (scanResult != null) {
					// The scanned number sits in a "result" string inside the "result" bundle
					// extra and is parsed before filling the field.
					String cardNo = CardResultParser.parseCardNumber(scanResult.getString("result"));
					cardInputView.setContent(cardNo);
					inputType = TsmRpcModels.CardNumSource.CAMERA;
					Map<String, String> params = new HashMap<>();
					params.put("capture_method", Integer.toString(3));
					AnalyticsTracker.getInstance().trackEvent("bank", "input_bank_card_num", params);
				}
			}
		} else if (requestCode == AUTH_REQUEST_CODE) {
			if (data != null) {
				try {
					String authResult = data.getStringExtra("data");
					// A missing status counts as 1. Status 1 shows the authorization failure
					// toast; any other value shows the verifying dialog and starts real-name.
					int status = new JSONObject(authResult).optInt("status", 1);
					Logger.d(String.format("token1Auth: received status = %s from h5 auth page", status));
					if (status != 1) {
						showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
						startRealName();
					} else {
						ViewUtil.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
					}
				} catch (JSONException e) {
					Logger.e(mTag + " fails to parse params");
					ViewUtil.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
				}
			}
		}
	}

	@Override
	public void onRealNameSuccess() {
		// Presenter callbacks are posted to mHandler so that the UI work runs there rather than on
		// the calling thread.
		mHandler.post(this::verifyBankCardTrans);
	}

	@Override
	public void onRealNameFailed(int errCode, String errMsg) {
		mHandler.post(this::showCardIssueFailed);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bind_bank_card_fragment, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reports "-1" under the same tag that onPostCreate reports "0" with, so entering and
		// leaving the page are paired.
		TrackingDispatcher.getInstance().reportEventWithTag(14, "-1");
	}

	/**
	 * 设置绑定银行卡结果界面
	 * Set up the interface for binding bank cards
	 *
	 * @param cif 绑定结果界面
	 *            Binding Result Interface
	 */
	public void setResultFragment(BindBankCardCheckInfoFragment cif) {
		this.cardInfoFragment = cif;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// presenter is assigned only in createPresenter, so that must have run before this.
		presenter.initUpTsmAddon();
		presenter.setCardInfo(mCardInfo);
		bindButtonLayout = view.findViewById(R.id.rl_check_card_number_bind_card);
		ViewUtil.setForceDarkAllowed(bindButtonLayout, false);
		cardInputView = view.findViewById(R.id.bank_card_item);
		bindButtonLayout.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onSafeClick(View view) {
				// Nothing happens until the field validates. The stored PAN is the content without
				// formatting, and queryAuthStatus leads to onAuthStatusQueried, which picks the
				// next step.
				if (cardInputView.validateInput()) {
					SafeKeyboardHelper.hideKeyboard(view);
					mCardInfo.mBankCardPan = cardInputItemInfo.getClearFormatContent();
					presenter.queryAuthStatus();
					OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
					eventParams.putParam("tsm_clickId", "verifyCardNo")
							.putParam("tsm_inputType", inputType.name())
							.putParam("tsm_screenName", "inputCardNo");
					OneTrackHelper.track("tsm_pageClick", eventParams);
				}
			}
		});
		SafeKeyboardHelper.addListener(keyboardListener);
		initInputItems();
		readArgumentsCardNo();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initActionBar();
		// A card info set earlier is kept. Otherwise NFC devices get a BANKCARD entity and other
		// devices a QRBANKCARD entity.
		if (mCardInfo == null) {
			if (EnvironmentConfig.isSupportNfc()) {
				mCardInfo = (BankCardInfo) CardInfoFactory.makeCardInfo("BANKCARD", null);
			} else {
				mCardInfo = (QrBankCardInfo) CardInfoFactory.makeCardInfo("QRBANKCARD", null);
			}
		}
		initTagReader();
		// The view model is scoped to this fragment. Both observers use the fragment as lifecycle
		// owner, so results arrive only while it is started.
		viewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
		viewModel.getResultCodeLiveData().observe(this, resultCode ->
				onPrivacyQueryFailed(resultCode)
		);
		viewModel.getVersionControlLiveData().observe(this, versionControlInfo ->
				onVersionControlResult(versionControlInfo));
		AnalyticsTracker.getInstance().trackEvent("bank", String.format(
				"key_enter_%s", BindBankCardFragment.class.getSimpleName()));
		TrackingDispatcher.getInstance().reportEventWithTag(14, "0");
	}

	@Override
	public void onQueryPanResult(final ServiceResult result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				postHideProgress();
				// On code 0, data[0] carries the real-name bundle. Identity extras are passed on
				// only when both name and ID number are non-empty. Code -1 shows a generic error,
				// and other codes show a mapped message.
				if (result.code == 0) {
					Bundle realName = (Bundle) result.data[0];
					String rn = realName.getString("realname");
					String iden = realName.getString("id_card_no");
					Bundle rnInfo = null;
					if (!TextUtils.isEmpty(rn) && !TextUtils.isEmpty(iden)) {
						rnInfo = new Bundle();
						rnInfo.putString("identity_id_card_name", rn);
						rnInfo.putString("identity_id_card_num", iden);
					}
					goToNextStep(rnInfo);
				} else if (result.code == -1) {
					ViewUtil.showToast(mAppContext, getString(R.string.error_common));
				} else {
					ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
				}
			}
		});
	}

	@Override
	public void onBindCardResult(final ServiceResult result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				postHideProgress();
				ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
			}
		});
	}

	@Override
	public void onVerifyIdentityResult(final ServiceResult result) {
		mHandler.post(new Runnable() {
			private void showErrorMessage(ServiceResult result) {
				ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
			}

			@Override
			public void run() {
				if (!isFragmentActive()) {
					return;
				}
				postHideProgress();
				if (result.code == 0) {
					// The returned card replaces mCardInfo. Guide type 1 opens the verification
					// page and 2 starts real-name. Any other type goes to the next step on NFC
					// devices and to a real-name identity check otherwise.
					mCardInfo = (BankCardInfo) result.data[0];
					switch (mCardInfo.getGuideType()) {
						case 1:
							openVerifyPage();
							break;
						case 2:
							startRealName();
							break;
						default:
							if (EnvironmentConfig.isSupportNfc()) {
								goToNextStep(null);
							} else {
								presenter.checkRealNameIdentity();
							}
							break;
					}

				} else if (result.code == -1) {
					ViewUtil.showToast(mAppContext, getString(R.string.error_common));
				} else {
					// Failures other than -1 read an ErrorInfo from data[1], and the error dialog
					// reuses and replaces verifyDialog.
					verifyDialog = ViewUtil.showErrorInfoDialog(BindBankCardFragment.this,
							"", ((ErrorInfo) result.data[1]),
							verifyDialog, new ExpiryUrlOpener(), () ->
									showErrorMessage(result)
					);
				}
			}
		});
		// This click event is tracked at once on every result, before the posted runnable runs.
		OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
		eventParams.putParam("tsm_clickId", "cardNoTrue")
				.putParam("tsm_screenName", "inputCardNo");
		OneTrackHelper.track("tsm_pageClick", eventParams);
	}

	@Override
	public void onBasicFunctionChecked(int level, String title, String message) {
		// A negative level shows an alert and 0 retries verifyBankCardTrans after 500 ms. Levels
		// of 1 or more do nothing here.
		if (level < 0) {
			showAlert(title, message);
		} else if (level < 1) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					verifyBankCardTrans();
				}
			}, 500);
		}
	}

	@Override
	public void onAuthStatusQueried(final BankAuthorizationStatus status) {
		if (status == null) {
			ViewUtil.showToast(mAppContext, getString(R.string.error_common));
			return;
		}
		// The account id is saved before the switch so that real-name and the verification page
		// result can use it. Status 1 opens verification, 2 starts real-name and 3 checks the
		// card. Other values show a generic error.
		int authStatus = status.getStatus();
		accountId = status.getAccountId();
		switch (authStatus) {
			case 1:
				openVerifyPage();
				break;
			case 2:
				startRealName();
				break;
			case 3:
				verifyBankCardTrans();
				break;
			default:
				ViewUtil.showToast(mAppContext, getString(R.string.error_common));
				break;
		}
	}

	@Override
	protected BasePresenter createPresenter() {
		// Creates the presenter on the first call only, so repeated calls return the same instance
		// that the other methods use.
		if (presenter == null) {
			presenter = new BindBankCardPresenterImpl();
		}
		return presenter;
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed and the tag reader shut down before the superclass teardown.
		// tagReader must exist, so onPostCreate must have run.
		CardUpdateManager.getInstance().release();
		dismissProtocolDialog();
		tagReader.shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Releases the presenter addon taken in onViewCreated, clears the input spans, and
		// unregisters the keyboard listener before the view goes away.
		presenter.releaseUpTsmAddon();
		if (cardInputView != null && cardInputItemInfo != null) {
			cardInputView.clearSpans(cardInputItemInfo);
		}
		SafeKeyboardHelper.removeListener(keyboardListener);
		keyboardListener = null;
		if (verifyDialog != null) {
			verifyDialog.dismiss();
			verifyDialog = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Polling stops on every pause. onResume restarts it only when the network is available
		// and NFC is supported.
		tagReader.stopPoll();
		super.onPause();
	}

	@Override
	protected void updateHorizontalMargin() {
		super.updateHorizontalMargin();
		ViewUtil.setMarginHorizontal(bindButtonLayout, R.dimen.button_common_horizontal_margin);
		ViewUtil.setMarginHorizontal(getView().findViewById(R.id.tip_layout), R.dimen.common_margin_horizontal);
	}

	/** The protocol is settled: the page goes on with the card number field. */
	private void onProtocolChecked() {
		// Focus is requested only while the fragment is active and the input view exists, because
		// the protocol results can arrive before the view is ready or after it is destroyed.
		if (isFragmentActive() && cardInputView != null) {
			cardInputView.requestInputFocus();
		}
	}
}
