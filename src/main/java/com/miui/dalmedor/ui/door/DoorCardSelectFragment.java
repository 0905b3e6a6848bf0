/*
 * Fills a list of door card entries from MifareCardListViewModel results and adds a bulletin line
 * and banners from two other view models. onCreate creates the view models and registers
 * observers, onViewCreated binds the views and starts loading, and refresh reloads cards and
 * bulletin together behind a progress indicator. A tapped item goes through
 * gartazaHelper.checkBeforeRecharge and, on success, openProduct picks a target screen from the
 * cloud and downloadable flags or from the card type, using request codes 1, 3 or 4.
 * handleActivityResult then forwards the result and closes, removes a deleted cloud card from the
 * adapter, or hands the result to gartazaHelper.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tsm.request.BannerRequest;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.ui.MifareCardListActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.BannerViewModel;
import com.miui.dalmedor.viewmodel.BulletinViewModel;
import com.miui.dalmedor.viewmodel.MifareBackupViewModel;
import com.miui.dalmedor.viewmodel.MifareCardListViewModel;
import decoration.DividerDecoration;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;

import java.util.List;

/**
 * Entry list of door card types, with a bulletin and banners. Every item click first passes the
 * gartaza check. Successful results from the child screens are passed up to the hosting
 * activity.
 */
public class DoorCardSelectFragment extends ProgressFragment implements DoorCardKeyItemAdapter.OnItemClickListener {
    private RecyclerView carKeyList;
    private DoorCardKeyItemAdapter adapter;
    private LinearLayout errorLayout;
    private TextView errorText;
    private Button retryButton;
    /**
     * Its results reach onCardListResult through the observer set in onCreate.
     */
    private MifareCardListViewModel cardListViewModel;
    /**
     * Its bulletin text reaches showBulletin through the observer set in onCreate.
     */
    private BulletinViewModel bulletinViewModel;
    /**
     * Only queryBackupStatus is called on it, in onCreate. No result of it is observed in this
     * class.
     */
    private MifareBackupViewModel bannerViewModel;
    private FocusedTextView bulletinView;
    private GartazaHelper gartazaHelper;
    /**
     * Banner results reach showBanners. loadBanner is called from initViews, so it must already
     * exist, which onCreate ensures.
     */
    private BannerViewModel bannerConfigViewModel;

    private void showError(String msg, String btn) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        errorText.setText(msg);
        // An empty btn keeps the current label. For example, after showError(tips, retry) a later
        // showError(msg, "") still shows the retry text, not the refresh text set in initViews.
        if (!TextUtils.isEmpty(btn)) retryButton.setText(btn);
    }

    private void openProduct(DoorCardProduct product) {

        if (product == null) return;

        // Card types without a case leave eventId at its initial value, and the tracking event
        // below is still sent.
        String eventId = "";

        Intent intent = new Intent();
        // Cloud cards bypass the switch and send no tracking event.
        if (product.isCloudCard()) {
            if (product.isDownloadable()) {
                intent.setClass(mActivity, CloudMifareCardActivity.class);
                intent.putExtra("door_card_product", product);
                // Request code 4 lets handleActivityResult check whether the cloud card was
                // deleted on that screen.
                startActivityForResult(intent, 4);
            } else {
                intent.setClass(mActivity, MifareCardListActivity.class);
                // A cloud card that cannot be downloaded opens the card list with CLEAR_TOP and
                // finishes this screen instead of waiting for a result.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finishActivity();
            }
        } else {
            // Types 0 to 3 use request code 1, type 5 goes through openCarKey, and any other type
            // launches nothing.
            switch (product.getCardType()) {
                case 0: {
                    eventId = "mifare";
                    // Type 0 uses an implicit URI intent, restricted to this app's package, and
                    // passes the card type as an extra as well.
                    intent.setData(Uri.parse("dalmedor://card?type=0&action=issue_mifare"));
                    intent.putExtra("key_mifare_card_type", 0);
                    intent.setPackage("com.miui.dalmedor");
                    startActivityForResult(intent, 1);
                }
                break;

                case 1: {
                    eventId = "blankCard";
                    intent.setClass(mActivity, NewBlankCardGuideActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

                case 2: {
                    eventId = "smartLock";
                    intent.setClass(mActivity, DoorCardProductListActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

                case 3: {
                    eventId = "community";
                    intent.setClass(mActivity, DoorCardCommunityListActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

                case 5: {
                    eventId = "carKey";
                    // Launched with request code 3, which handleActivityResult handles like code 1.
                    openCarKey(product.getAppPkgName());
                }
                break;
            }

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", eventId).putParam("tsm_screenName", "mifareAddList");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    private void hideError() {
        errorLayout.setVisibility(View.GONE);
    }

    private void refresh() {
        // Only onCardListResult hides the progress, so the bulletin load does not affect it.
        showProgress();
        cardListViewModel.loadMifareCards();
        bulletinViewModel.loadBulletin("mifareCardBulletin");
    }

    private void initViews(View view) {
        carKeyList = view.findViewById(R.id.door_card_car_key_list);
        carKeyList.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new DoorCardKeyItemAdapter(mActivity);
        carKeyList.setAdapter(adapter);
        carKeyList.addItemDecoration(new DividerDecoration(mActivity));
        adapter.setOnItemClickListener(this);

        errorLayout = view.findViewById(R.id.error_layout);
        errorText = view.findViewById(R.id.error_description);
        // Default error text and button label. showError may overwrite both later.
        errorText.setText(getResources().getString(R.string.nextpay_door_card_network_error));
        retryButton = view.findViewById(R.id.button_retry);
        retryButton.setText(getResources().getString(R.string.nextpay_door_card_refresh));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideError();
                refresh();
            }
        });
        bulletinView = view.findViewById(R.id.mifare_card_bulletin);

        // Banners load once per view creation. The retry path through refresh does not reload
        // them.
        bannerConfigViewModel.loadBanner(null, "DOOR_CARD_SELECT_FRAGMENT_BANNER_KEY");
    }

    private void onCardListResult(MifareCardListViewModel.CardListResult result) {
        // Success with an empty or missing list shows the service error tips with a retry label. A
        // failure shows the view model's message and keeps the current button label.
        hideProgress();
        if (result.isSuccess()) {
            List<List<DoorCardProduct>> list = result.getCardProducts();
            if (CollectionUtils.isListEmpty(list)) {
                showError(getResources().getString(R.string.door_card_select_service_error_tips), getResources().getString(R.string.retry));
            } else {
                hideError();
                adapter.setProducts(list);
            }
        } else {
            showError(result.getErrorMessage(getActivity()), "");
        }
    }

    private void showBulletin(String bulletin) {
        bulletinView.setVisibility(View.VISIBLE);
        bulletinView.setText(bulletin);
    }

    private void onBannerClicked(List bannerList, int position) {
        // Positions at or beyond the list size are ignored. A null item opens nothing but is still
        // tracked, with a null banner id.
        if (position < bannerList.size()) {
            // The list is a raw List, so each element is cast to BannerItem here.
            BannerRequest.BannerItem bannerItem = (BannerRequest.BannerItem) bannerList.get(position);
            if (bannerItem != null) {
                bannerItem.openLink(this, mAppContext.getString(R.string.trans_card_title));
            }

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_screenName", "mifareAddList")
                    .putParam("tsm_clickId", "banner")
                    .putParam("tsm_bannerId", bannerItem == null ? null : bannerItem.getBannerId());
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    private void showBanners(BannerEntity entity) {
        if (entity == null) {
            return;
        }
        final List bannerList = entity.getBannerConfigurationPlatformV2List();
        // A null entity or an empty list leaves the adapter's existing banners untouched.
        if (bannerList != null && !CollectionUtils.isListEmpty(bannerList)) {
            // The lambda captures this bannerList, so clicks index into the list that was handed
            // to the adapter with it.
            adapter.setBannerData(position -> {
                onBannerClicked(bannerList, position);
            }, bannerList);
        }
    }

    private void openCarKey(String pkg) {
        // Nothing is launched unless ViewUtil reports this fragment's activity as alive.
        if (!ViewUtil.isActivityAlive(this)) {
            return;
        }
        AppUtils.launchAppForResult(this, pkg, 3);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on here. Codes 1 and 3 forward the result and close,
        // and code 4 either removes a deleted cloud card or forwards and closes. Everything that
        // does not return also goes to gartazaHelper.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 3) {
                mActivity.setResult(resultCode, data);
                finishActivity();
                return;
            } else if (requestCode == 4) {
                // A null Intent or a missing flag counts as no deletion, so the result is
                // forwarded and the screen closes.
                if (data != null && data.getBooleanExtra("isDeleteCloudCard", false)) {
                    // the cloud card was deleted, drop it from the list
                    DoorCardProduct product = (DoorCardProduct) data.getParcelableExtra("door_card_product");
                    if (product != null) {
                        adapter.removeProduct(product);
                    }
                } else {
                    mActivity.setResult(Activity.RESULT_OK, data);
                    finishActivity();
                    return;
                }
            }
        }
        gartazaHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before refresh, because the observers registered in onCreate update
        // the adapter and error views that it binds.
        initViews(view);
        refresh();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Created here and used without a null check by onItemClick, handleActivityResult and
        // onDestroy, so it must exist before any of them runs.
        gartazaHelper = new GartazaHelper(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_card_select_fragment, root, false);
    }

    @Override
    public void onItemClick(final DoorCardProduct product) {
        // openProduct runs only from onSuccess. Other outcomes are left to BaseGartazaCallback,
        // which is given the same helper.
        gartazaHelper.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(gartazaHelper) {
            @Override
            public void onSuccess() {
                openProduct(product);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        // sourceChannel is not declared in this class and comes from the inherited fragment state.
        params.putParam("tsm_screenName", "mifareAddList").putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each ViewModelProvider(this) call scopes the view model to this fragment, and the
        // observers use the fragment's lifecycle.
        cardListViewModel = new ViewModelProvider(this).get(MifareCardListViewModel.class);

        cardListViewModel.getCardList().observe(this, result -> onCardListResult(result));

        bulletinViewModel = new ViewModelProvider(this).get(BulletinViewModel.class);
        bulletinViewModel.getBulletinLiveData().observe(this, bulletin -> showBulletin(bulletin));

        bannerViewModel = new ViewModelProvider(this).get(MifareBackupViewModel.class);
        // Queried once per fragment creation, and not again on refresh.
        bannerViewModel.queryBackupStatus();

        bannerConfigViewModel = new ViewModelProvider(this).get(BannerViewModel.class);
        bannerConfigViewModel.getBannerLiveData().observe(this, bannerEntity -> showBanners(bannerEntity));
    }

    @Override
    public void onDestroy() {
        // Relies on onPostCreate having created gartazaHelper. It is released before the
        // superclass teardown runs.
        gartazaHelper.release();
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The adapter redraws its items after the margin changes.
        adapter.refresh();
    }
}
