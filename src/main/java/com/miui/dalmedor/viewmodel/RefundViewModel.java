/*
 * Drives the card-return (refund) flow: it loads refund channels for the card, optionally
 * authorizes through the selected channel's external app, and then submits the return. Progress
 * goes to stepData as a Bundle whose "step" int is a RefundStep ordinal, with an optional message
 * under "refundChannelInfo" or "authInfo". The final outcome goes to resultData. setCardInfo
 * starts the channel query, which fills selectedChannel. startAuth needs that channel and a
 * RefundAuthManager from setChannelClient, and the broadcast receiver it registers feeds the app's
 * reply into confirmAuthorization. returnCard then sends either the authorization result or the
 * account fields the user typed.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.auth.RefundAuthManager;
import app.auth.RefundAuthType;

import callback.LoggingObserver;

import card.api.CardService;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundAuthorizationInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.entity.ReturnCardPayAccountExtra;
import com.miui.dalmedor.entity.ReturnCardResultInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.RequestManager;

import tsm.request.QueryConfigRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RefundViewModel extends AndroidViewModel {

	/**
	 * Observers receive these as ordinal() ints, so reordering or inserting constants changes the
	 * numbers they compare against.
	 */
	public enum RefundStep {
		STEP_QUERY_REFUND_CHANNELS_START,
		STEP_QUERY_REFUND_CHANNELS_FAILED,
		STEP_QUERY_REFUND_CHANNELS_SUCCESS,
		STEP_AUTH_START,
		STEP_AUTH_PROGRESS,
		STEP_AUTH_FAILED,
		STEP_AUTH_SUCCESS,
		STEP_RETURN_CARD_START,
		STEP_RETURN_CARD_FINISH;
	}

	/**
	 * Set by the first setCardInfo call with a non-null card; later calls are ignored while it is
	 * non-null.
	 */
	private CardInfo cardInfo;
	/**
	 * Highest-priority channel left after filtering in loadRefundChannels; null until that query
	 * succeeds.
	 */
	private RefundChannelInfo selectedChannel;
	private RefundAuthManager channelClient;
	private RefundAuthorizationInfo authInfo;

	private final MutableLiveData<Bundle> stepData = new MutableLiveData<>();
	private final MutableLiveData<ReturnCardResultInfo> resultData = new ControlledLiveData<>();
	private QueryConfigRequest authRequest;
	/**
	 * Authorization string read from the channel app's reply. When non-empty, returnCard sends it
	 * instead of account details, and a failed confirmAuthorization resets it to null.
	 */
	private String authResult;
	private ReturnCardPayAccountExtra payAccountExtra;
	private CompositeSubscription disposables = new CompositeSubscription();
	private DalmeDorServiceManager returnService = new DalmeDorServiceManager(getApplication());
	/**
	 * Created and registered at most once, on the first successful authorization fetch, and
	 * unregistered in onCleared.
	 */
	private BroadcastReceiver authReceiver;
	private int selectedPosition;

	public RefundViewModel(@NonNull Application application) {
		super(application);
	}

	private void registerAuthReceiver() {
		if (authReceiver == null) {
			authReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle result = new Bundle();
					Logger.info("AuthReceiver result on receive");
					// A null intent is reported as AUTH_FAILED with the generic
					// authorization-failure text.
					if (intent == null) {
						result.putInt("step", RefundStep.STEP_AUTH_FAILED.ordinal());
						result.putString("authInfo", getApplication().getResources().getString(R.string.good_card_return_card_auth_fail));
						stepData.postValue(result);
					} else {
						// The channel client turns the raw extras into a response bundle; a null
						// bundle is reported as AUTH_FAILED.
						Bundle responseBundle = channelClient.handleResult(context, intent.getExtras());
						if (responseBundle != null) {
							// The intent's refundAuthResult extra names the key to read in the
							// response bundle; it is not the result itself. When that extra is
							// empty, no step is posted at all.
							if (!TextUtils.isEmpty(intent.getStringExtra("refundAuthResult"))) {
								authResult = responseBundle.getString(intent.getStringExtra("refundAuthResult"));
								confirmAuthorization(cardInfo, authResult, selectedChannel.getChannelName());
							}
						} else {
							result.putInt("step", RefundStep.STEP_AUTH_FAILED.ordinal());
							result.putString("authInfo", getApplication().getResources().getString(R.string.good_card_return_card_auth_fail));
							stepData.postValue(result);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			// Only this action is delivered, and RECEIVER_NOT_EXPORTED keeps other apps from
			// reaching the receiver.
			filter.addAction("com.miui.dalmedor.ALIAUTH_RESULT");
			ContextCompat.registerReceiver(getApplication(), authReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}



	private ServiceResult authorizeCard(CardInfo cardInfo, String authResult, String channelName) throws Exception {
		return new CardService().authorize(getApplication(), cardInfo, authResult, channelName);
	}



	private ServiceResult fetchAuthorization() throws Exception {
		// With no selected channel, a default ServiceResult is returned without calling the
		// service.
		if (selectedChannel != null) {
			return new CardService().fetchAuthorization(getApplication(), selectedChannel, cardInfo);
		}
		return new ServiceResult();
	}

	private ServiceResult queryRefundChannels() throws Exception {
		return new CardService().queryRefundChannels(getApplication(), cardInfo);
	}

	private ServiceResult returnCardPay() throws Exception {
		// cardInfo must be a PayableCardInfo here; otherwise the cast throws inside the callable.
		return returnService
				.returnCard((PayableCardInfo) cardInfo
						, payAccountExtra == null ? null : payAccountExtra.toBundle());
	}

	private ReturnCardResultInfo toResultInfo(ServiceResult result) {
		// The service message becomes the detail text, and isSuccess becomes the success flag.
		return new ReturnCardResultInfo
				.Builder()
				.setContentDetail(result.message)
				.setReturnCardSuccess(result.isSuccess())
				.build();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}


	public RefundChannelInfo getSelectedChannelInfo() {
		return selectedChannel;
	}

	public MutableLiveData<Bundle> getStepLiveData() {
		return stepData;
	}

	public void loadRefundChannels() {
		// START is posted before the query starts; postValue allows this method to be called off
		// the main thread.
		Bundle result = new Bundle();
		result.putInt("step", RefundStep.STEP_QUERY_REFUND_CHANNELS_START.ordinal());
		stepData.postValue(result);
		Subscription subscription = Observable
				.fromCallable(() -> queryRefundChannels())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LoggingObserver<ServiceResult>() {
					@Override
					public void onNext(ServiceResult response) {
						Bundle bundle = new Bundle();
						if (response.isSuccess()) {
							if (response.data != null && response.data.length > 0) {
								List<RefundChannelInfo> channels = (List<RefundChannelInfo>) response.data[0];
								if (!CollectionUtils.isListEmpty(channels)) {
									// Sorts by mode priority, highest first; see comparePriority.
									Collections.sort(channels, (lhs, rhs) -> comparePriority(lhs, rhs));
									// Drop null channels and auth-mode channels other than Alipay.
									Iterator<RefundChannelInfo> iterator = channels.iterator();
									while (iterator.hasNext()) {
										RefundChannelInfo info = iterator.next();
										if (info == null || info.isAuthMode() && !info.isAlipay()) {
											iterator.remove();
										}
									}
									// After filtering, the first remaining entry is the
									// highest-priority usable channel.
									selectedChannel = channels.get(0);
									bundle.putInt("step", RefundStep.STEP_QUERY_REFUND_CHANNELS_SUCCESS.ordinal());
								} else {
									// A successful response with an empty channel list is reported
									// with the generic server-response error.
									bundle.putInt("step", RefundStep.STEP_QUERY_REFUND_CHANNELS_FAILED.ordinal());
									bundle.putString("refundChannelInfo", getApplication().getResources().getString(R.string.error_server_response));
								}
							} else {
								// Missing data and a failed response both turn the code and
								// message into a detailed error text.
								bundle.putInt("step", RefundStep.STEP_QUERY_REFUND_CHANNELS_FAILED.ordinal());
								bundle.putString("refundChannelInfo", ErrorMessages.getErrorMessageWithDetail(getApplication(), response.code, response.message));
							}
						} else {
							bundle.putInt("step", RefundStep.STEP_QUERY_REFUND_CHANNELS_FAILED.ordinal());
							bundle.putString("refundChannelInfo", ErrorMessages.getErrorMessageWithDetail(getApplication(), response.code, response.message));
						}
						stepData.postValue(bundle);
					}
				});
		disposables.add(subscription);
	}

	private static int comparePriority(RefundChannelInfo lhs, RefundChannelInfo rhs) {
		// Subtracting lhs from rhs gives descending order. For lhs priority 1 and rhs priority 3
		// this returns 2, which is greater than 0, so the priority-3 channel sorts first.
		return rhs.getMode().getPriority() - lhs.getMode().getPriority();
	}

	public void releaseChannel() {
		if (channelClient != null) {
			channelClient.release();
		}
	}

	public void returnCard(String name, String type, String account) {
		Bundle result = new Bundle();
		result.putInt("step", RefundStep.STEP_RETURN_CARD_START.ordinal());
		stepData.postValue(result);
		// With no authorization result, the user-entered name, type and account are sent.
		// Otherwise the channel name (empty if none is selected) and authResult are sent.
		if (TextUtils.isEmpty(authResult)) {
			payAccountExtra = new ReturnCardPayAccountExtra(name, type, account);
		} else {
			payAccountExtra = new ReturnCardPayAccountExtra(selectedChannel == null ? "" : selectedChannel.getChannelName(), authResult);
		}
		Subscription subscription = Observable
				.fromCallable(() -> returnCardPay())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LoggingObserver<ServiceResult>() {
					@Override
					public void onNext(ServiceResult response) {
						Bundle bundle = new Bundle();
						// FINISH is posted on every delivered result; whether the return succeeded
						// is carried only by resultData.
						bundle.putInt("step", RefundStep.STEP_RETURN_CARD_FINISH.ordinal());
						stepData.postValue(bundle);
						resultData.postValue(toResultInfo(response));
					}
				});
		disposables.add(subscription);
	}

	public void setCardInfo(CardInfo card) {
		// Channels load only if the network is up at this moment; otherwise no query starts until
		// loadRefundChannels is called directly.
		if (cardInfo == null) {
			cardInfo = card;
			if (NetworkUtils.isNetworkAvailable(getApplication())) {
				loadRefundChannels();
			}
		}
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void setChannelClient(RefundAuthManager channelClient) {
		this.channelClient = channelClient;
		if (selectedChannel != null) {
			// A provider is set here only when a channel is already known; startAuth sets it again
			// before starting.
			channelClient.setProvider(RefundAuthType.getInstance(selectedChannel.getChannelName()));
		}
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		if (disposables != null) {
			disposables.unsubscribe();
		}
		if (authRequest != null) {
			RequestManager.getInstance(getApplication()).cancel(authRequest);
			authRequest = null;
		}
		if (returnService != null) {
			returnService.release();
		}
		if (authReceiver != null) {
			// The receiver exists only after a successful authorization fetch. The null check
			// avoids unregistering one that was never registered, which would throw
			// IllegalArgumentException.
			getApplication().unregisterReceiver(authReceiver);
		}
		releaseChannel();
	}

	/**
	 * Runs the authorization off the main thread, then posts AUTH_SUCCESS or AUTH_FAILED from the
	 * main thread.
	 */
	public void confirmAuthorization(CardInfo card, String authCode , String channelName) {
		Observable
				.fromCallable(() -> authorizeCard(card, authCode, channelName))
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LoggingObserver<ServiceResult>() {
					@Override
					public void onNext(ServiceResult response) {
						Bundle bundle = new Bundle();
						if (response.isSuccess()) {
							bundle.putInt("step", RefundStep.STEP_AUTH_SUCCESS.ordinal());
						} else {
							// Clearing authResult makes a later returnCard fall back to the typed
							// account fields.
							authResult = null;
							bundle.putInt("step", RefundStep.STEP_AUTH_FAILED.ordinal());
							bundle.putString("authInfo", getApplication().getResources().getString(R.string.good_card_return_card_auth_fail));
						}
						stepData.postValue(bundle);
					}
				});
	}

	public String getAuthResult() {
		return authResult;
	}

	public void startAuth() {
		if (selectedChannel == null) {
			return;
		}
		Bundle result = new Bundle();
		// If the channel app is not installed, AUTH_FAILED is posted with the channel description
		// in the prompt, but the authorization fetch below still runs.
		if (AppUtils.isPackageInstalled(getApplication(), selectedChannel.getPackageAndroid())) {
			result.putInt("step", RefundStep.STEP_AUTH_START.ordinal());
		} else {
			result.putInt("step", RefundStep.STEP_AUTH_FAILED.ordinal());
			String appIsNotInstalledPrompt = getApplication().getResources().getString(R.string.app_is_not_installed_prompt);
			result.putString("authInfo", String.format(appIsNotInstalledPrompt, selectedChannel.getDesc()));
		}
		stepData.postValue(result);
		Observable
				.fromCallable(() -> fetchAuthorization())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LoggingObserver<ServiceResult>() {
					@Override
					public void onNext(ServiceResult response) {
						Bundle bundle = new Bundle();
						if (response.isSuccess() && response.data != null && response.data.length > 0) {
							// The receiver is registered and the provider is set before startAuth
							// launches the channel app, so the reply broadcast has a listener.
							// channelClient must already have been supplied through
							// setChannelClient.
							authInfo = (RefundAuthorizationInfo) response.data[0];
							registerAuthReceiver();
							channelClient.setProvider(RefundAuthType.getInstance(selectedChannel.getChannelName()));
							channelClient.startAuth(authInfo.getAuthorizationInfo(), null);
							bundle.putInt("step", RefundStep.STEP_AUTH_PROGRESS.ordinal());
							bundle.putParcelable("authInfo", authInfo);
						} else {
							bundle.putInt("step", RefundStep.STEP_AUTH_FAILED.ordinal());
							// The server's message is preferred; the text for the code is used
							// when the message is empty.
							bundle.putString("authInfo", TextUtils.isEmpty(response.message) ? ErrorMessages.getErrorMessage(getApplication(), response.code) : response.message);
						}
						stepData.postValue(bundle);
					}
				});
	}

	public MutableLiveData<ReturnCardResultInfo> getResultLiveData() {
		return resultData;
	}
}
