/*
 * Shows the user's issued transit cards in a RecyclerView and expands a tapped card into an
 * options panel through a scene transition. It also manages the swipe-city header in the action
 * bar. When NFC is enabled and no list is held yet, cards are loaded off the main thread with
 * RxJava and handed to onDataChanged, which fetches card faces in the background, starts location
 * updates and loads bulletins. A broadcast receiver, registered in doCreate and unregistered in
 * onDestroy, feeds card add, update and refresh events back into the list. A location fix can lead
 * to a position query and then a city-switch or set-city dialog; each city change ends by waiting
 * for NFC to restart and rebuilding the header. mCardInfoList, mCardInfo and mClickedPosition are
 * shared by the list, options and dialog paths.
 */
package com.miui.tsmclient.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.legacy.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.BulletinModel;
import com.miui.tsmclient.net.request.MyPositionInfoRequest;
import com.miui.dalmedor.ui.widget.CardWithMoreItemsLayout;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.ui.widget.RecyclerViewTransition;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclient.util.SwitchDefaultCardHelper;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WaitingNfcRestartUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import miui.app.ActionBar;
import miui.app.Activity;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the card list in mCardInfoList and the selected card in mCardInfo, both inherited.
 * Switches the content container between two scenes: the plain RecyclerView, and a
 * CardWithMoreItemsLayout that holds cloned rows plus the options panel.
 */
public class IssuedTransCardListFragment extends BaseTransCardFragment<CardInfo> {
    /**
     * Passed to startActivityForResult when ChooseCityActivity is launched, both from the city
     * header and from the switch-city dialog; either result code rebuilds the header.
     */
    public static final int REQUEST_CODE_CHOOSE_CITY = 100;
    /**
     * When this request returns RESULT_OK, the options panel for mClickedPosition is shown again.
     */
    public static final int REQUEST_CODE_LOGIN_ACCOUNT = 1024;
    /**
     * Duration in milliseconds shared by the expand transition and the collapse transition.
     */
    private static final int DEFAULT_TRANSITION_DURATION = 300;
    /**
     * Message code that getCardFace posts from its background thread so that handleMessage can
     * refresh the changed card on the main thread.
     */
    private static final int MSG_PRESONAL_CARD_FACE_STATUS = 1;
    private RecyclerView mRecyclerView;
    private IssuedTransCardListAdapter mIssuedTransCardListAdapter;
    private ViewGroup mContentView;
    private FocusedTextView mBulletinTextView;
    /**
     * Index into mCardInfoList of the card to expand. Each load or refresh resets it to 0, and
     * displayMoreStatus ignores it when it is past the end of the list.
     */
    private int mClickedPosition = 0;
    /**
     * Option panels cached by list position. onDataChanged clears the cache because a position may
     * point to a different card after a reload.
     */
    private SparseArray<IssuedTransCardDetailOptionView> mOptionViewMap = new SparseArray<>();
    /**
     * The options panel currently in use. switchToListStatus detaches it, and request code 2 in
     * onActivityResult calls into it.
     */
    private IssuedTransCardDetailOptionView mCardOptionView;
    /**
     * Kept so that a second switch prompt is not stacked on a showing one and so that onDestroy
     * can dismiss it.
     */
    private AlertDialog mChooseCityDialog;
    private AlertDialog mSetCityDialog;
    /**
     * Taken from the fragment arguments. Location-driven city prompts run only when it equals the
     * main-page source value.
     */
    private String mBusinessFrom;
    /**
     * Set once the first valid location is handled, so later location updates do not query the
     * position again.
     */
    private boolean mPositionFetched;
    /**
     * Kept so that onDestroy can cancel a pending position lookup.
     */
    private MyPositionInfoRequest mMyPositionInfoRequest;
    // 当前用户的地理位置信息
    private MyPositionInfo mMyPositionInfo;
    private IssuedTransCardListLayoutManager mLayoutManager;

    private BulletinModel mBulletinModel;
    /**
     * The latest card-list load. It is unsubscribed before a new load starts, so only the newest
     * result reaches the UI.
     */
    private Subscription mGetCardListSubscription;

    /**
     * Reassigned every time the action bar custom view is rebuilt, so it always refers to the
     * button in the current header.
     */
    private Button mCustomerServiceButton;
    private UpdateCardListReceiver mUpdateCardListReceiver;

    /**
     * Runs on the main thread. For MSG_PRESONAL_CARD_FACE_STATUS, obj is the card whose background
     * changed in getCardFace. The method rebinds every row, stores the card in CardInfoManager,
     * and then reloads the image on that card's visible row.
     */
    @Override
    protected void handleMessage(Message msg, Activity activity) {
        super.handleMessage(msg, activity);
        if (msg.what == MSG_PRESONAL_CARD_FACE_STATUS) {
            CardInfo cardInfo = (CardInfo) msg.obj;
            mIssuedTransCardListAdapter.notifyDataSetChanged();
            CardInfoManager.getInstance(getContext()).put(cardInfo);
            updateCardFace(cardInfo);
        }
    }

    /**
     * Acts only on the card-info update action and passes its extras to onCardListUpdate.
     */
    private class UpdateCardListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO", intent.getAction())) {
                onCardListUpdate(intent.getExtras());
            }
        }
    }

    /**
     * Registers the update receiver and reads the caller's source marker from the arguments, which
     * are optional.
     */
    @Override
    protected void doCreate(Bundle savedInstance) {
        super.doCreate(savedInstance);
        mUpdateCardListReceiver = new UpdateCardListReceiver();
        // The permission argument limits delivery to broadcasters holding that permission. This
        // registration must be matched by the unregister call in onDestroy.
        mContext.registerReceiver(mUpdateCardListReceiver, new IntentFilter("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO"),
                "com.miui.tsmclient.permission.TSM_GROUP", null);
        if (getArguments() != null) {
            mBusinessFrom = getArguments().getString("key_intent_from");
        }
    }

    /**
     * Loads the list only the first time, while mCardInfoList is still null. Later NFC-enabled
     * events keep the list already shown.
     */
    @Override
    protected void onNFCEnable() {
        super.onNFCEnable();
        if (mCardInfoList == null) {
            loadIssuedCards();
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issued_trans_card_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Sets the title once the activity is attached. updateActionBar later hides the title whenever
     * a city name is stored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.trans_card_title);
        }
    }


    /**
     * Collapses any expanded card, resets the selection, cancels the previous load and fetches the
     * merged card list on a new thread, delivering it on the main thread. A null or empty result
     * means no cards are issued, so the card catalogue is opened and this screen finishes.
     * Otherwise the list goes through onDataChanged.
     */
    private void loadIssuedCards() {
        switchToListStatus();
        mClickedPosition = 0;
        if (mGetCardListSubscription != null) {
            mGetCardListSubscription.unsubscribe();
        }
        mGetCardListSubscription = Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                return mTransitCardModel.getCardsMergeUncompletedBusiness(true);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<CardInfo>>() {
                    @Override
                    public void onNext(List<CardInfo> cardInfos) {
                        if (isFragmentValid()) {
                            if (cardInfos == null || cardInfos.isEmpty()) {
                                startCardListActivity(true);
                            } else {
                                onDataChanged(cardInfos);
                                // The header may have been built while the list was empty, which
                                // hid this button, so it is shown once cards exist.
                                mCustomerServiceButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
        mSubscriptions.add(mGetCardListSubscription);
    }

    /**
     * Runs the same fetch as loadIssuedCards but only replaces the adapter data. The option panel
     * cache, card faces, location and bulletins are left as they are. A null or empty result is
     * ignored rather than leaving the screen.
     */
    private void refreshCardList() {
        switchToListStatus();
        mClickedPosition = 0;
        if (mGetCardListSubscription != null) {
            mGetCardListSubscription.unsubscribe();
        }
        mGetCardListSubscription = Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                return mTransitCardModel.getCardsMergeUncompletedBusiness(true);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<CardInfo>>() {
                    @Override
                    public void onNext(List<CardInfo> cardInfos) {
                        if (isFragmentValid() && cardInfos != null && !cardInfos.isEmpty()) {
                            updateNeedExpandFlag(cardInfos);
                            mIssuedTransCardListAdapter.setData(cardInfos);
                            mIssuedTransCardListAdapter.notifyDataSetChanged();
                        }
                    }
                });
        mSubscriptions.add(mGetCardListSubscription);
    }

    /**
     * Derives the expand flag from the first card only: true when that card carries uncompleted
     * business. The first element must be a PayableCardInfo, and the list must not be empty; both
     * callers pass non-empty lists.
     */
    private void updateNeedExpandFlag(List<CardInfo> cardInfos) {
        PayableCardInfo cardInfo = (PayableCardInfo) cardInfos.get(0);
        boolean needExpand = cardInfo.getUncompletedBusiness() != null;
        mLayoutManager.setNeedExpanded(needExpand);
    }

    /**
     * Delegates to the model's updateCard and returns its response unchanged.
     */
    public BaseResponse readCard(CardInfo cardInfo) {
        return mTransitCardModel.updateCard(cardInfo);
    }

    /**
     * Requests "cardDetail" bulletins for mCardInfo, which onDataChanged has just set to the first
     * card, and shows them in BulletinDialogFragment on success. Failures are silently ignored.
     * The mBulletinModel field is replaced, so onDestroy releases only the most recently created
     * model.
     */
    private void loadBulletinList() {
        mBulletinModel = BulletinModel.create(mContext);
        mBulletinModel.getBulletinListAsync("cardDetail",
                mCardInfo, null, true, new MiTsmCallback() {
                    @Override
                    public void onSuccess(int resultCode, Object... args) {
                        if (isFragmentValid()) {
                            @SuppressWarnings("unchecked")
                            List<BulletinResponseInfo.BulletinInfo> bulletinInfos = (List<BulletinResponseInfo.BulletinInfo>)args[0];
                            BulletinDialogFragment.show(IssuedTransCardListFragment.this, bulletinInfos);
                        }
                    }

                    @Override
                    public void onFail(int resultCode, String errorMessage, Object... args) {
                    }
                });
    }

    /**
     * Builds the header from the stored city name; a null name gives the customer-service header.
     * Then it wires up the RecyclerView with the custom layout manager, the adapter and the click
     * handler.
     */
    private void initView(View decorView) {
        updateActionBar(PrefUtils.getString(getContext(), "key_switch_current_city_name", null));

        mContentView = (ViewGroup) decorView.findViewById(R.id.content_container);
        mBulletinTextView = (FocusedTextView) decorView.findViewById(R.id.traffic_card_bulletin);
        mRecyclerView = (RecyclerView) decorView.findViewById(R.id.issued_trans_card_list_rv_content);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new IssuedTransCardListLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mIssuedTransCardListAdapter = new IssuedTransCardListAdapter(getActivity());
        mRecyclerView.setAdapter(mIssuedTransCardListAdapter);
        mIssuedTransCardListAdapter.setOnItemClickListener(new IssuedTransCardListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(IssuedTransCardListAdapter adapter, View view, int position) {
                // The tapped position is used by default. If the arguments still carry a
                // "card_info" card that is in the list, that card's index wins and the argument is
                // removed, so the override applies only once. For example, an argument card at
                // index 2 with a tap on row 0 expands row 2.
                mClickedPosition = position;
                if (getArguments() != null) {
                    CardInfo uncompletedBusiness = getArguments().getParcelable("card_info");
                    if (uncompletedBusiness != null && mCardInfoList.contains(uncompletedBusiness)) {
                        mClickedPosition = mCardInfoList.indexOf(uncompletedBusiness);
                        getArguments().remove("card_info");
                    }
                }
                displayMoreStatus();
            }
        });
        // Opens the card catalogue without finishing this screen, then records the click in both
        // analytics systems.
        decorView.findViewById(R.id.issued_trans_card_list_iv_actionbar_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardListActivity(false);
                AnalyticManager.getInstance().recordEvent("transit", "issue_cards");

                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "addCard")
                        .put("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                        .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "cardDetail");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
            }
        });
        // Rebuilds the header with "" as the default. Because updateActionBar tests
        // TextUtils.isEmpty, this gives the same result as the null default used above.
        updateSwipeCity();
    }

    /**
     * With no city, the customer-service view is placed at the end and the title and up arrow are
     * kept. With a city, the title and up arrow are hidden and the city view fills the bar with
     * its own back arrow.
     */
    private void updateActionBar(String city){
        miui.app.ActionBar actionBar = (miui.app.ActionBar) getActivity().getActionBar();
        if (actionBar == null){
            return;
        }

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.bind_bank_card_header_bg, mContext.getTheme())));

        if (TextUtils.isEmpty(city)){
            actionBar.setCustomView(createCustomerServiceView(),
                    new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        }else {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(createCityChangeView(city),
                    new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        }
    }

    /**
     * Inflated without a parent. The button starts hidden when no cards are loaded yet and opens a
     * help page chosen by the selected card's type.
     */
    private View createCustomerServiceView(){
        @SuppressLint("InflateParams")
        ViewGroup mActionbar = (ViewGroup) getActivity()
                .getLayoutInflater().inflate(R.layout.action_bar_customer_service, null);
        mCustomerServiceButton = (Button) mActionbar.findViewById(R.id.actionbar_ic_customer_service);

        mCustomerServiceButton.setVisibility(mCardInfoList == null || mCardInfoList.isEmpty()
                ? View.GONE : View.VISIBLE);

        mCustomerServiceButton.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                String url = NetworkUtil.getTransCardHelpUrl(mCardInfo.mCardType);
                WebViewHelper.startNextPayHybrid(IssuedTransCardListFragment.this, url,
                        mCardInfo == null ? "" : mCardInfo.mCardName);

                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "customerService")
                        .put("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                        .put("tsm_cardName",  mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "cardDetail");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
            }
        });

        return mActionbar;
    }

    /**
     * Builds the city header. Its customer-service button behaves the same as in
     * createCustomerServiceView, and the city text and the arrow next to it share one listener
     * that opens city selection.
     */
    private View createCityChangeView(String cityText){
        ViewGroup mActionbar = (ViewGroup) getActivity()
                .getLayoutInflater().inflate(R.layout.action_bar_issued_trans_card, null);
        mCustomerServiceButton = (Button) mActionbar.findViewById(R.id.actionbar_ic_customer_service);
        mCustomerServiceButton.setVisibility(mCardInfoList == null || mCardInfoList.isEmpty()
                ? View.GONE : View.VISIBLE);

        TextView mCityTextView = (TextView) mActionbar.findViewById(R.id.actionbar_city_content);
        ImageView mCityArraowIv = (ImageView) mActionbar.findViewById(R.id.actionbar_city_arrow);
        ImageView mBackArrowIv = (ImageView) mActionbar.findViewById(R.id.actionbar_back);

        mCustomerServiceButton.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                String url = NetworkUtil.getTransCardHelpUrl(mCardInfo.mCardType);
                WebViewHelper.startNextPayHybrid(IssuedTransCardListFragment.this, url,
                        mCardInfo == null ? "" : mCardInfo.mCardName);

                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "customerService")
                        .put("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                        .put("tsm_cardName",  mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "cardDetail");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
            }
        });

        mCityTextView.setText(cityText);

        // Shows a loading dialog and fetches the served cities, then launches ChooseCityActivity
        // with the province list. The loading dialog is dismissed on both outcomes; on failure a
        // toast shows the server message, or a fallback text when that message is empty.
        OnValidClickListener mOnCitySwitchListener = new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                showDialog(R.string.loading);
                SwitchDefaultCardHelper.getInstance().fetchCities(mContext,
                        new ResponseListener<List<ProvinceEntity>>() {
                            @Override
                            public void onSuccess(List<ProvinceEntity> provinceEntities) {
                                // A callback that arrives after the fragment is no longer valid
                                // does nothing.
                                if (!isFragmentValid()) {
                                    return;
                                }
                                Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
                                // The cast requires fetchCities to deliver an ArrayList, since the
                                // extra is put as a parcelable list.
                                intent.putExtra("provinceList", (ArrayList<ProvinceEntity>) provinceEntities);
                                startActivityForResult(intent , REQUEST_CODE_CHOOSE_CITY);
                                dismissDialog();
                            }

                            @Override
                            public void onFailed(int errorCode, String message, List<ProvinceEntity> extra) {
                                if (!isFragmentValid()){
                                    return;
                                }
                                dismissDialog();
                                UiUtils.showToast(mContext, TextUtils.isEmpty(message)
                                        ? getString(R.string.nextpay_choose_city_get_failed) :
                                        message);
                            }
                        });

                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "cityChoose")
                        .put("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                        .put("tsm_cardName",  mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "cardDetail");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
            }
        };

        mCityTextView.setOnClickListener(mOnCitySwitchListener);
        mCityArraowIv.setOnClickListener(mOnCitySwitchListener);

        mBackArrowIv.setOnClickListener(new OnValidClickListener() {
            @Override
            public void onValidClick(View v) {
                // Takes the place of the system up arrow, which updateActionBar hides in city
                // mode.
                getActivity().onBackPressed();
            }
        });

        return mActionbar;

    }

    /**
     * On RESULT_OK: a city choice rebuilds the header, a login reopens the options, code 1
     * forwards the result and finishes, code 2 resumes recharge, and codes 3 to 6 reload the
     * cards. On any other result: a city choice and code 3 rebuild the header, and codes 4 to 6
     * still reload. For example, code 3 cancelled only refreshes the header.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_CITY: {
                    // 换城
                    updateSwipeCity();
                    break;
                }
                case REQUEST_CODE_LOGIN_ACCOUNT:
                    displayMoreStatus();
                    break;
                case 1: {
                    if (getActivity() != null) {
                        setResult(resultCode, data);
                        finish();
                    }
                    break;
                }
                case 2: {
                    // Relies on displayMoreStatus having set mCardOptionView before this request
                    // was started.
                    mCardOptionView.startRechargeForActivityResult();
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    loadIssuedCards();
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_CITY:
                case 3: {
                    // 换城
                    updateSwipeCity();
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    loadIssuedCards();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Dismisses the progress dialog, unregisters the receiver paired with doCreate, dismisses the
     * switch-city dialog, cancels the pending position lookup and releases the bulletin model, all
     * before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        dismissDialog();
        mContext.unregisterReceiver(mUpdateCardListReceiver);
        if (mChooseCityDialog != null) {
            mChooseCityDialog.dismiss();
        }
        HttpClient.getInstance(mContext).cancel(mMyPositionInfoRequest);
        if (mBulletinModel != null) {
            mBulletinModel.release();
        }
        super.onDestroy();
    }

    /**
     * Guarded because it is called from dialog, network and NFC callbacks that can arrive after
     * the fragment is gone.
     */
    private void updateSwipeCity(){
        if (!isFragmentValid())
            return;

        updateActionBar(PrefUtils.getString(getContext(),
                "key_switch_current_city_name", ""));
    }

    /**
     * Acts only when the extras hold "card_info". Action type 1 with a PayableCardInfo adds the
     * card to the list and fetches its face. Type 2 reloads the whole list only when the updated
     * card equals the selected one. Type 3 refreshes the list. Any other value, including 0 when
     * the key is missing, is ignored.
     */
    private void onCardListUpdate(Bundle extras) {
        if (extras == null) {
            return;
        }
        if (extras.containsKey("card_info")) {
            CardInfo cardInfo = extras.getParcelable("card_info");
            if (extras.getInt("action_type") == 1
                    && cardInfo instanceof PayableCardInfo) {
                // The broadcast card is marked as issued before it is shown.
                cardInfo.mHasIssue = true;
                if (mIssuedTransCardListAdapter != null) {
                    switchToListStatus();
                    mIssuedTransCardListAdapter.addData(cardInfo);
                    getCardFace(cardInfo);
                }
            } else if (extras.getInt("action_type") == 2
                    && cardInfo instanceof PayableCardInfo) {
                cardInfo.mHasIssue = true;
                if (mIssuedTransCardListAdapter != null) {
                    if(mCardInfo.equals(cardInfo)) {
                        switchToListStatus();
                        loadIssuedCards();
                    }
                }
            } else if(extras.getInt("action_type") == 3){
                refreshCardList();
            }

        }
    }

    /**
     * Returns true only when the list is non-empty and every card has a non-empty AID. A null
     * list, an empty list, or any card with an empty AID gives false.
     */
    private boolean isValidAidInCardList() {
        if (mCardInfoList != null && !mCardInfoList.isEmpty()) {
            for (CardInfo cardInfo : mCardInfoList) {
                if (TextUtils.isEmpty(cardInfo.mAid)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Expands the card at mClickedPosition. For example, position 3 with 3 cards returns
     * immediately. Otherwise it selects the card, builds an overlay of the visible rows, animates
     * to it with the row transition plus a fade on the options, attaches the cached panel
     * initialised with the selected card, and queries that card's bulletin.
     */
    private void displayMoreStatus() {
        LogUtils.d("displayMoreStatus, position:" + mClickedPosition + ", size:" + mCardInfoList.size());
        if (mClickedPosition > mCardInfoList.size() - 1) {
            return;
        }
        mCardInfo = mCardInfoList.get(mClickedPosition);
        // Ends any running transition on the container so the overlay is measured from settled
        // rows rather than from mid-animation.
        TransitionManager.endTransitions(mContentView);
        View clickedItemView = mRecyclerView.getChildAt(mClickedPosition);
        CardWithMoreItemsLayout containerView = createMoreLayout(clickedItemView, mClickedPosition);
        TransitionSet transSet = new TransitionSet()
                .addTransition(new RecyclerViewTransition())
                .addTransition(new Fade().addTarget(R.id.options))
                .setDuration(DEFAULT_TRANSITION_DURATION)
                .setInterpolator(new FastOutSlowInInterpolator());
        TransitionManager.go(new Scene(mContentView, containerView), transSet);

        mCardOptionView = getOptionView(mClickedPosition);
        mCardOptionView.init(mCardInfo, IssuedTransCardListFragment.this, containerView.getSelectedView());
        containerView.setOptionsView(mCardOptionView);
        queryCardBulletin();
    }

    /**
     * Tapping the overlay returns to the list only when there is more than one card, so a single
     * card stays expanded. Rows fully above the top, with a bottom below zero, are skipped.
     * Cloning stops once isFilled reports that a row's top is reached, and each clone is inserted
     * at its child index.
     */
    private CardWithMoreItemsLayout createMoreLayout(View clickedItemView, int clickedPosition) {
        CardWithMoreItemsLayout containerView = (CardWithMoreItemsLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.view_with_more_item_layout, null);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCardInfoList.size() > 1) {
                    switchToListStatus();
                }
            }
        });
        containerView.initData(clickedPosition, mRecyclerView.getHeight(), clickedItemView.getHeight(),
                R.dimen.issued_card_list_promotion_height);
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View item = mRecyclerView.getChildAt(i);
            if (item.getBottom() < 0) {
                // not visible item
                continue;
            }
            if (containerView.isFilled(item.getTop())) {
                break;
            }
            containerView.addView(cloneCardView(item, i), i);
        }
        return containerView;
    }

    /**
     * Gives the original row and its copy the same transition name so the transition can pair
     * them. The layout position looked up equals the child index passed in.
     */
    private View cloneCardView(View visibleItemView, int position) {
        // Use the index as transition name so that each item's transition is unique.
        String transName = String.valueOf(position);
        ViewCompat.setTransitionName(visibleItemView, transName);

        // Clone the item view for the transition
        IssuedTransCardListAdapter.ItemViewHolder holder =
                (IssuedTransCardListAdapter.ItemViewHolder) mRecyclerView.findViewHolderForLayoutPosition(position);
        // The copy goes into the overlay, so the real row stays attached to the RecyclerView.
        holder = holder.copy();
        ViewCompat.setTransitionName(holder.itemView, transName);
        return holder.itemView;
    }

    /**
     * 获得卡片详情的选项布局，按位置缓存，每个位置只创建一次
     */
    private IssuedTransCardDetailOptionView getOptionView(int position) {
        IssuedTransCardDetailOptionView optionView = mOptionViewMap.get(position);
        if (optionView != null) {
            return optionView;
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            IssuedTransCardDetailOptionView cardDetailOptionView =
                    (IssuedTransCardDetailOptionView) layoutInflater.inflate(R.layout.issued_card_detail_layout, null);
            // Set in code because inflating without a parent drops the layout params of the XML
            // root.
            cardDetailOptionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mOptionViewMap.put(position, cardDetailOptionView);
            return cardDetailOptionView;
        }
    }

    /**
     * 没有选中的卡，显示卡列表
     */
    private void switchToListStatus() {
        LogUtils.d("switch to list status and hide card bulletin");
        onRequestBulletinFail();
        if (mCardOptionView != null && mCardOptionView.getParent() != null) {
            ((ViewGroup)mCardOptionView.getParent()).removeView(mCardOptionView);
        }
        TransitionSet transSet = new TransitionSet()
                .addTransition(new RecyclerViewTransition()).setDuration(DEFAULT_TRANSITION_DURATION);
        TransitionManager.go(new Scene(mContentView, mRecyclerView), transSet);
        mIssuedTransCardListAdapter.notifyDataSetChanged();
    }

    /**
     * Ignores invalid fixes and any fix after the first one handled. Only the main-page source
     * queries the position; for any other source the flag stays unset.
     */
    private LocationHelper.LocationListener mLocationChangedListener = new LocationHelper.LocationListener() {
        @Override
        public void onLocationChanged(Location location, boolean isLocationValid) {
            if (!isLocationValid || mPositionFetched) {
                return;
            }
            if (TextUtils.equals(mBusinessFrom, "from_mipay_main_page")) {
                mPositionFetched = true;
                queryPosition(location);
            }

        }
    };

    /**
     * Reverse-looks up the city from latitude and longitude. On success it stores the result and
     * compares it with the cached city name. A non-empty cached name that differs leads to
     * switchSwipeCity, an empty cached name leads to showSetCityDialog, and an equal name does
     * nothing. Failures are only logged.
     */
    private void queryPosition(Location location) {
        mMyPositionInfoRequest = new MyPositionInfoRequest(new ResponseListener<MyPositionInfo>() {
            @Override
            public void onSuccess(MyPositionInfo entity) {
                if (isFragmentValid()) {
                    LogUtils.d("queryPosition onSuccess called!");
                    mMyPositionInfo = entity;

                    String cachedCity = PrefUtils.getString(getContext(), "key_switch_cache_city_name", "");

                    if(!cachedCity.isEmpty()){
                        if (!cachedCity.equals(mMyPositionInfo.getCity())){
                            switchSwipeCity();
                        }
                    }else {
                        // cachedCity is empty
                        LogUtils.d("queryPosition cacheCity isEmpty");
                        showSetCityDialog();
                    }
                }
            }

            @Override
            public void onFailed(int errorCode, String message, MyPositionInfo extra) {
                LogUtils.d("queryPosition onFail called! error:" + message);
            }
        }, location.getLatitude(), location.getLongitude());
        HttpClient.getInstance(mContext).enqueue(mMyPositionInfoRequest);
    }

    /**
     * Returns unless the source is the main page and a card is selected. If the located city
     * equals the current or the cached city, only the header is refreshed. For example, with
     * current "A" and cached "B", a located "C" prompts a switch to C, while a located "B" only
     * refreshes the header.
     */
    private void switchSwipeCity() {
        LogUtils.d("switchSwipeCity called!");
        String currentCityName = PrefUtils.getString(getContext(), "key_switch_current_city_name", "");
        String cachedCityName = PrefUtils.getString(getContext(), "key_switch_cache_city_name", "");
        String realCityName = mMyPositionInfo.getCity();

        if (!TextUtils.equals(mBusinessFrom, "from_mipay_main_page")) {
            return;
        }
        if (mCardInfo == null) {
            return;
        }
        // 定位和当前城市一样时不弹框
        if (realCityName.equals(currentCityName)){
            updateSwipeCity();
            return;
        }
        // 定位城市和缓存城市一致时不弹框
        if (realCityName.equals(cachedCityName)) {
            updateSwipeCity();
            return;
        }
        showSwitchCityDialog(realCityName);
    }

    /**
     * 提示用户切换城市的dialog
     */
    private void showSwitchCityDialog(final String nowCity) {
        if (TextUtils.isEmpty(nowCity)) {
            return;
        }

        if (mChooseCityDialog != null && mChooseCityDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.alert_tips))
                .setMessage(String.format(getString(R.string.card_detail_switch_card_city_message), nowCity))
                .setPositiveButton(getString(R.string.card_detail_switch_card_city_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(R.string.loading);
                        mProgressDialog.setCancelable(false);
                        // 弹出切换城市dialog得时候，若城市在目前的服务城市列表里面，直接弹出选择城市得dialog
                        // 若城市不在服务城市列表里面，则模拟切换城市
                        SwitchDefaultCardHelper.getInstance().fetchCities(mContext, new ResponseListener<List<ProvinceEntity>>() {
                            @Override
                            public void onSuccess(List<ProvinceEntity> provinceEntities) {
                                for (int i = 0; i < provinceEntities.size(); i++) {
                                    List<ProvinceEntity.CityEntity> cityList = provinceEntities.get(i).getCities();
                                    for (ProvinceEntity.CityEntity entity : cityList) {
                                        // nowCity holds the same value here, because
                                        // switchSwipeCity passes the located city.
                                        if ((entity.getCity().equals(mMyPositionInfo.getCity()))) {
                                            dismissDialog();
                                            Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
                                            intent.putExtra("provinceList", (ArrayList<ProvinceEntity>) provinceEntities);
                                            startActivityForResult(intent , REQUEST_CODE_CHOOSE_CITY);
                                            return;
                                        }
                                    }
                                }

                                SwitchDefaultCardHelper.getInstance().setDummyCity(nowCity, new ResponseListener<ProvinceEntity.CityEntity>() {
                                    @Override
                                    public void onSuccess(ProvinceEntity.CityEntity entity) {
                                        updateSwipeCity();
                                        waitingNfcRestart();
                                    }

                                    @Override
                                    public void onFailed(int errorCode, String message, ProvinceEntity.CityEntity extra) {
                                        dismissDialog();
                                        updateSwipeCity();
                                        UiUtils.showToast(mContext, message);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int errorCode, String message, List<ProvinceEntity> extra) {
                                dismissDialog();
                                UiUtils.showToast(mContext, message);
                            }
                        });
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateSwipeCity();
                        PrefUtils.putString(mContext,
                                "key_switch_cache_city_name", nowCity);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the negative button through the cancel listener, so both a back
                        // press and this button remember the city.
                        dialog.cancel();
                    }
                });

        mChooseCityDialog = builder.create();
        mChooseCityDialog.show();
    }


    /**
     * 展示自动帮用户选择城市的dialog
     */
    private void showSetCityDialog() {
        if (mSetCityDialog != null && mSetCityDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setMessage(String.format(getString(R.string.nextpay_choose_city_auto_choose_dialog), mMyPositionInfo.getCity()))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDialogCancelable(false);
                        showDialog(R.string.setting);
                        SwitchDefaultCardHelper.getInstance().fetchCities(mContext, new ResponseListener<List<ProvinceEntity>>() {
                            @Override
                            public void onSuccess(List<ProvinceEntity> provinceEntities) {
                                setSwipeCity();
                            }

                            @Override
                            public void onFailed(int errorCode, String message, List<ProvinceEntity> extra) {
                                dismissDialog();
                                UiUtils.showToast(mContext, message);
                            }
                        });
                    }
                });
        mSetCityDialog = builder.create();
        mSetCityDialog.setCancelable(false);
        mSetCityDialog.show();
    }

    /**
     * 设置扣费城市 设置完之后等NFC重新启动 通知用户
     */
    private void setSwipeCity(){
        SwitchDefaultCardHelper.getInstance().setSwipeCity(mContext, mMyPositionInfo.getCity(), new ResponseListener<ProvinceEntity.CityEntity>() {
            @Override
            public void onSuccess(ProvinceEntity.CityEntity cityEntity) {
                waitingNfcRestart();
            }

            @Override
            public void onFailed(int errorCode, String message, ProvinceEntity.CityEntity extra) {
                dismissDialog();
                UiUtils.showToast(mContext, message);
            }
        });
    }

    /**
     * Both outcomes dismiss the progress dialog and rebuild the header from the stored city. They
     * differ only in the toast: an auto-chosen message on restart, or an NFC error on timeout.
     */
    private void waitingNfcRestart() {
        WaitingNfcRestartUtils.waitNfcRestart(mContext, new WaitingNfcRestartUtils.OnCheckNfcStateListener() {
            @Override
            public void onNfcRestartSuccess() {
                dismissDialog();
                updateSwipeCity();
                UiUtils.showToast(mContext, R.string.nextpay_choose_city_auto_choose);
            }

            @Override
            public void onNfcCheckTimeOut() {
                dismissDialog();
                updateSwipeCity();
                UiUtils.showToast(mContext, getString(R.string.error_nfc_message));
            }
        });

    }


    /**
     * Requires a non-empty list. The option panel cache is cleared first because positions may now
     * map to other cards. The expand flag is set before the adapter gets the data, the first card
     * becomes the selection, and expansion state is reset. Then faces are fetched per card,
     * location updates start with 5000L as the second argument, and the detail bulletins for the
     * first card load.
     */
    private void onDataChanged(@NonNull List<CardInfo> cardList) {
        mOptionViewMap.clear();
        updateNeedExpandFlag(cardList);
        this.mCardInfoList = cardList;
        mIssuedTransCardListAdapter.setData(mCardInfoList);
        mCardInfo = mCardInfoList.get(0);
        mLayoutManager.resetHasExpanded();
        for (CardInfo cardInfo : cardList) {
            getCardFace(cardInfo);
        }
        LocationHelper.getInstance(mContext).requestLocationUpdate(mLocationChangedListener, 5000L);
        loadBulletinList();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing CardListActivity in the task instead of stacking
     * a new one.
     */
    private void startCardListActivity(boolean finish) {
        Intent intent = new Intent(mContext, CardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    /**
     * Finds the card's row by equals. It returns when that row is not laid out, including an index
     * of -1. The holder is read from the row's tag, and the image is reloaded only when the new
     * URL is non-null and differs from the URL tagged on the row, which avoids reloading the same
     * image. The new URL is then recorded on the row.
     */
    private void updateCardFace(CardInfo cardInfo) {
        int position = mCardInfoList.indexOf(cardInfo);
        IssuedTransCardListAdapter.ItemViewHolder holder =
                (IssuedTransCardListAdapter.ItemViewHolder) mRecyclerView.findViewHolderForLayoutPosition(position);
        if (holder == null) {
            return;
        }
        holder = (IssuedTransCardListAdapter.ItemViewHolder) holder.itemView.getTag(R.id.item_view_tag);
        if (holder != null) {
            String newUrl = cardInfo.mCardUIInfo.mPersonalCardFace;
            String tagUrl = (String) holder.itemView.getTag(R.id.image_url_tag);
            if (newUrl != null && !newUrl.equals(tagUrl)) {
                Glide.with(mContext)
                        .load(newUrl)
                        .placeholder(R.drawable.ic_transport_default)
                        .into(holder.mCardBackground);
                holder.itemView.setTag(R.id.image_url_tag, newUrl);
            }
        }
    }

    /**
     * Runs updateBackground off the main thread and posts to the handler only when it reports a
     * change, so unchanged cards cause no rebind.
     */
    private void getCardFace(@NonNull final CardInfo cardInfo) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                boolean changed = cardInfo.updateBackground(mContext);
                if (changed) {
                    mHandler.obtainMessage(MSG_PRESONAL_CARD_FACE_STATUS, cardInfo).sendToTarget();
                }
            }
        });
    }

    /**
     * Queries "issuedTrafficCardBulletin" for the selected card. When offline, the banner is
     * hidden but the request is still made. Only the first bulletin's content is shown; an empty
     * result leaves the banner hidden, as switchToListStatus left it. A failure hides it again.
     */
    private void queryCardBulletin() {
        mBulletinModel = BulletinModel.create(mContext);
        if (!NetworkUtil.isConnected(mContext)) {
            LogUtils.d("when querying card's bulletin , network is error");
            onRequestBulletinFail();
        }
        mBulletinModel.getBulletinListAsync("issuedTrafficCardBulletin",
                mCardInfo, null, true, new MiTsmCallback() {
                    @Override
                    public void onSuccess(int resultCode, Object... args) {
                        if(isFragmentValid()) {
                            @SuppressWarnings("unchecked")
                            List<BulletinResponseInfo.BulletinInfo> bulletinInfos = (List<BulletinResponseInfo.BulletinInfo>) args[0];
                            if (bulletinInfos.size() > 0) {
                                LogUtils.i("there is a bulletin for this card ");
                                onRequestBulletinSuccess(bulletinInfos.get(0).getContent());
                            }
                        }
                    }

                    @Override
                    public void onFail(int resultCode, String errorMessage, Object... args) {
                        onRequestBulletinFail();
                    }
                });
    }

    /**
     * Shows the banner text and adds a 120-pixel top margin so the card container sits below it.
     */
    private void onRequestBulletinSuccess(String content) {
        mBulletinTextView.setText(content);
        mBulletinTextView.setVisibility(View.VISIBLE);
        // 延迟设置选中状态，启动跑马灯
        mBulletinTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBulletinTextView.setSelected(true);
            }
        }, 500);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        lp.setMargins(0, 120, 0, 0);
        mContentView.setLayoutParams(lp);
    }

    /**
     * Hides the banner and resets the container margin to zero, so the cards fill the space again.
     */
    private void onRequestBulletinFail() {
        mBulletinTextView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mContentView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        mContentView.setLayoutParams(lp);
    }
}
