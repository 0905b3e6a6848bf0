/*
 * Shows a card's trade records as two swipeable pages, one for consume records and one for
 * recharge orders, with a filter bar whose tabs stay in step with the pager. The tabs list fixes
 * the page order: the adapter builds each page's child fragment from it, and the page listener
 * highlights the matching tab from it. When the view is created, the fragment asks for the card's
 * config, whose invoice flags decide which invoice items the action bar shows. Choosing the
 * service invoice item fetches its status and, when a URL comes back, opens it in the built-in or
 * the system browser.
 */
package app.ui.records;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.ServiceInvoiceInfo;
import com.miui.dalmedor.entity.ServiceInvoiceResponseInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import card.api.ApiRequest;

import endpoint.HttpRequestParams;
import endpoint.ResponseParser;

import network.RequestManager;
import network.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;

import miuix.appcompat.app.Fragment;
import miuix.miuixbasewidget.widget.FilterSortView2;

import request.GsonRequest;
import tracking.AnalyticsTracker;
import tsm.request.QueryConfigRequest;

public class CardTradeRecordFragment extends BaseCardFragment {

    private FilterSortView2 filterSortView;
    private ViewPager viewPager;
    private TradeRecordPagerAdapter pagerAdapter;

    /**
     * Selects the first page: "recharge" opens on the recharge page, and any other value,
     * including null read from the arguments, opens on the consume page.
     */
    private String recordType = "consume";
    /**
     * An entry's index here equals its pager position, so the adapter and the page listener both
     * look up a page's tab and filter type by position.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<>();

    private ConfigInfo configInfo;
    /**
     * Kept so that a repeated query or onDestroy can cancel the request that is still in flight.
     */
    private QueryConfigRequest configRequest;

    private ServiceInvoiceRequest serviceInvoiceRequest;
    /**
     * Filled by the service invoice query; its URL and browser flags drive openInvoiceUrl.
     */
    private ServiceInvoiceInfo serviceInvoiceInfo;

    private boolean supportInvoice = false;         // 充值发票，默认关闭
    private boolean supportServiceInvoice = false;  // 服务发票，默认关闭

    /**
     * Cached from the inflated menu so the config callback can toggle visibility after the menu
     * exists; null until onCreateOptionsMenu runs.
     */
    private MenuItem rechargeInvoiceMenuItem;
    private MenuItem serviceInvoiceMenuItem;

    protected void setActionBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.nfc_read_card_record_title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle();
        // The config request starts before the views are set up; its callback only touches fields
        // and menu items, so the pager does not wait for it.
        queryConfig();
        initViews(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Stores the "record_type" argument in recordType, which initViews reads to choose the
        // starting page.
        readArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_trade_record, container, false);
    }

    private void initViews(View view) {
        viewPager = view.findViewById(R.id.viewpager);
        pagerAdapter = new TradeRecordPagerAdapter(getChildFragmentManager());
        // With two pages, a limit of 2 keeps both child fragments alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.addOnPageChangeListener(mPageChangeListener);

        filterSortView = view.findViewById(R.id.trade_record_view);

        FilterSortView2.TabView tabConsume = view.findViewById(R.id.tab_consume);
        FilterSortView2.TabView tabRecharge = view.findViewById(R.id.tab_recharge);
        // A tap only moves the pager; highlighting the tab is left to the page listener.
        tabConsume.setOnClickListener(tab -> onConsumeTabClick(tab));
        tabRecharge.setOnClickListener(tab -> onRechargeTabClick(tab));

        // Clearing first keeps the list at two entries if the view is created again.
        tabs.clear();
        TabInfo consume = new TabInfo();
        consume.tabView = tabConsume;
        consume.filterType = "consume";
        tabs.add(consume);

        TabInfo recharge = new TabInfo();
        recharge.tabView = tabRecharge;
        recharge.filterType = "recharge";
        tabs.add(recharge);

        // The adapter is attached once; a pager that already has one keeps it.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }

        // Example: arguments with record_type "recharge" highlight the recharge tab and show page
        // 1; anything else shows page 0.
        if (TextUtils.equals(recordType, "recharge")) {
            filterSortView.setFilteredTab(tabRecharge);
            viewPager.setCurrentItem(1);
        } else {
            filterSortView.setFilteredTab(tabConsume);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * True only when the config enabled service invoices and the status reply carried a non-empty
     * URL.
     */
    private boolean hasServiceInvoiceUrl() {
        return supportServiceInvoice && serviceInvoiceInfo != null && !TextUtils.isEmpty(serviceInvoiceInfo.getUrl());
    }

    private void onConsumeTabClick(View v) {
        viewPager.setCurrentItem(0);
        AnalyticsTracker.getInstance().trackEvent("transit", String.format("click_purchase_record_%s", "consume"));
    }

    private void onRechargeTabClick(View v) {
        viewPager.setCurrentItem(1);
        AnalyticsTracker.getInstance().trackEvent("transit", String.format("click_purchase_record_%s", "recharge"));
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Positions outside the two-entry tabs list are ignored; for a valid position the
            // filter type is logged and the highlight moves to that page's tab.
            if (position >= 0 && position < tabs.size()) {
                AnalyticsTracker.getInstance().trackEvent("transit", String.format("click_purchase_record_%s", tabs.get(position).filterType));
                filterSortView.setFilteredTab(tabs.get(position).tabView);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    };

    /**
     * Builds each page's child fragment on demand from the filter type stored at the same index of
     * tabs.
     */
    private class TradeRecordPagerAdapter extends FragmentPagerAdapter {

        public TradeRecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            BaseCardFragment fragment = null;

            // Position 0 ("consume") yields a CardPurchaseRecordFragment and position 1
            // ("recharge") yields a RechargeOrderListFragment. Each receives this fragment's
            // arguments, so it sees the same card and record type. Any other position returns
            // null.
            if (i >= 0 && i < tabs.size()) {
                String filterType = tabs.get(i).filterType;
                if (TextUtils.equals(filterType, "consume")) {
                    fragment = new CardPurchaseRecordFragment();
                } else if (TextUtils.equals(filterType, "recharge")) {
                    fragment = new RechargeOrderListFragment();
                } 
                if (fragment != null) {
                    fragment.setArguments(getArguments());
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the tabs list, so it is 0 until initViews fills it.
            return tabs.size();
        }
    }

    /**
     * Pairs a filter bar tab with the filter type string that selects its page's fragment.
     */
    public static class TabInfo {
        public FilterSortView2.TabView tabView;
        public String filterType;
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // For a card type of "ABC" the path becomes "views/requestInvoice/abc". The service
        // invoice item instead starts a status query whose success opens the invoice page. The
        // item is always passed on to super.
        if (itemId == R.id.menu_recharge_invoice) {
            openRechargeInvoice(String.format("views/requestInvoice/%1$s", mCardInfo.mCardType.toLowerCase()));
        } else if (itemId == R.id.menu_service_invoice) {
            queryServiceInvoice();
        }

        return super.onHomeItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_immersion_card_trade_record, menu);

        // updateMenuItems runs here because the config reply may arrive before the menu exists,
        // and the flags it stored must still be applied.
        rechargeInvoiceMenuItem = menu.findItem(R.id.menu_recharge_invoice);
        serviceInvoiceMenuItem = menu.findItem(R.id.menu_service_invoice);

        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Cancelling both pending requests keeps their callbacks from acting on a destroyed
        // fragment.
        if (configRequest != null) {
            RequestManager.getInstance(mAppContext).cancel(configRequest);
        }
        RequestManager.getInstance(mAppContext).cancel(serviceInvoiceRequest);

        super.onDestroy();
    }

    private void updateMenuItems() {
        // The null checks let this run before the menu is inflated; onCreateOptionsMenu applies
        // the flags later.
        if (rechargeInvoiceMenuItem != null) {
            rechargeInvoiceMenuItem.setVisible(supportInvoice);
        }
        if (serviceInvoiceMenuItem != null) {
            serviceInvoiceMenuItem.setVisible(supportServiceInvoice);
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            recordType = args.getString("record_type");
        }
    }

    private void queryConfig() {
        // Only one config request is active at a time; an earlier one is cancelled before its
        // replacement is enqueued.
        if (configRequest != null) {
            RequestManager.getInstance(mAppContext).cancel(configRequest);
        }
        configRequest = new QueryConfigRequest(mCardInfo.mCardType, new ResultCallback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                // Results are ignored once the fragment is no longer active. Otherwise the config
                // is stored, both invoice features are read for this card type, and the menu is
                // refreshed.
                if (CardTradeRecordFragment.this.isFragmentActive()) {
                    CardTradeRecordFragment.this.setConfigInfo(CardTradeRecordFragment.this, configInfo);
                    setSupportInvoice(CardTradeRecordFragment.this, getConfigInfo(CardTradeRecordFragment.this)
                            .getSupportFeature("FEATURE_INVOICE", mCardInfo.mCardType));
                    setSupportServiceInvoice(CardTradeRecordFragment.this, getConfigInfo(CardTradeRecordFragment.this)
                            .getSupportFeature("FEATURE_SERVICE_INVOICE", mCardInfo.mCardType));
                    updateMenuItems(CardTradeRecordFragment.this);
                    Logger.i("CardTradeRecordFragment queryConfig called! onSuccess, mSupportInvoice:"
                            + isSupportInvoice(CardTradeRecordFragment.this) + ", mSupportServiceInvoice:" + isSupportServiceInvoice(CardTradeRecordFragment.this));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, ConfigInfo content) {
                Logger.e("CardTradeRecordFragment queryConfig called! onSuccess, errorMsg:" + errorMsg);
                // On failure both invoice flags become false.
                setSupportInvoice(CardTradeRecordFragment.this, false);
                setSupportServiceInvoice(CardTradeRecordFragment.this, false);
            }
        });
        RequestManager.getInstance(mAppContext).enqueue(configRequest);
    }

    /**
     * Accessors that take an explicit fragment parameter; the request callbacks use them to read
     * and write this fragment's state.
     */
    private ConfigInfo getConfigInfo(CardTradeRecordFragment fragment) {
        return fragment.configInfo;
    }

    private boolean isSupportInvoice(CardTradeRecordFragment fragment) {
        return fragment.supportInvoice;
    }

    private boolean isSupportServiceInvoice(CardTradeRecordFragment fragment) {
        return fragment.supportServiceInvoice;
    }

    private void setConfigInfo(CardTradeRecordFragment fragment, ConfigInfo info) {
        fragment.configInfo = info;
    }

    private void setServiceInvoiceInfo(CardTradeRecordFragment fragment, ServiceInvoiceInfo serviceInvoiceInfo) {
        fragment.serviceInvoiceInfo = serviceInvoiceInfo;
    }

    private void setSupportInvoice(CardTradeRecordFragment fragment, boolean supportInvoice) {
        fragment.supportInvoice = supportInvoice;
    }

    private void setSupportServiceInvoice(CardTradeRecordFragment fragment, boolean result) {
        fragment.supportServiceInvoice = result;
    }

    private void updateMenuItems(CardTradeRecordFragment fragment) {
        fragment.updateMenuItems();
    }

    private void queryServiceInvoice() {
        // Any earlier status request is cancelled, so only the latest reply opens a page.
        RequestManager.getInstance(mAppContext).cancel(serviceInvoiceRequest);
        serviceInvoiceRequest = new ServiceInvoiceRequest(mCardInfo, new ResultCallback<ServiceInvoiceResponseInfo>() {
            @Override
            public void onSuccess(ServiceInvoiceResponseInfo serviceInvoiceResponseInfo) {
                if (CardTradeRecordFragment.this.isFragmentActive()) {
                    Logger.i("QueryServiceInvoiceRequest onSuccess called!");
                    // The reply's invoice info must be stored before onServiceInvoiceLoaded runs,
                    // since openInvoiceUrl reads it through hasServiceInvoiceUrl.
                    setServiceInvoiceInfo(CardTradeRecordFragment.this, serviceInvoiceResponseInfo.getServiceInvoiceInfo());

                    onServiceInvoiceLoaded(CardTradeRecordFragment.this);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, ServiceInvoiceResponseInfo serviceInvoiceResponseInfo) {
                if (CardTradeRecordFragment.this.isFragmentActive()) {
                    Logger.e("QueryServiceInvoiceRequest onFail called! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    // A failure shows a toast whose text ErrorMessages picks from the error code
                    // and the server message.
                    ViewUtils.showToast(
                        mAppContext,
                        ErrorMessages.getMessage(mAppContext, errorCode, errorMsg));
                }
            }
        });
        RequestManager.getInstance(mAppContext).enqueue(serviceInvoiceRequest);
    }

    /**
     * Queries invoice status for one card with a GET request whose reply is parsed into
     * ServiceInvoiceResponseInfo.
     */
    private static class ServiceInvoiceRequest extends GsonRequest<ServiceInvoiceResponseInfo> {
        CardInfo cardInfo;

        ServiceInvoiceRequest(CardInfo cardInfo, ResultCallback<ServiceInvoiceResponseInfo> callback) {
            super("GET", "api/%s/invoice/queryStatus", ServiceInvoiceResponseInfo.class, callback);
            this.cardInfo = cardInfo;
            // The card type is added at construction; the CPLC is added later in addExtraParams
            // because reading it from the card's terminal can fail.
            addParam("cardName", this.cardInfo.mCardType);
        }

        @Override
        public void addExtraParams() throws IOException {
            super.addExtraParams();
            try {
                // Both a failed read and an interrupted wait become an IOException with the cause
                // attached, so the method keeps its declared throws clause.
                addParam("cplc", this.cardInfo.getTerminal().getCPLC());
            } catch (IOException | InterruptedException e) {
                throw new IOException("QueryServiceInvoiceRequest getExtraParams failed", e);
            }
        }

        @Override
        public ResponseParser createUrlSource() {
            return new HttpRequestParams();
        }
    }

    private void openInvoiceUrl() {
        // Returns without action unless hasServiceInvoiceUrl holds.
        if (!hasServiceInvoiceUrl()) {
            return;
        }

        // The reply chooses the browser: the app's web page view titled with trans_card_title, or
        // an ACTION_VIEW intent for the system default browser. If neither flag is set, nothing
        // opens.
        if (serviceInvoiceInfo.isLoadedByBuildInBrowser()) {
            NextPayNavigator.openWebPage(this, serviceInvoiceInfo.getUrl(), getString(R.string.trans_card_title));
        } else if (serviceInvoiceInfo.isLoadedBySystemDefaultBrowser()){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(serviceInvoiceInfo.getUrl()));
            startActivity(intent);
        }
    }

    private void openRechargeInvoice(String path) {
        // The API request builder turns the relative path into a full URL using HTTP request
        // params.
        String url = ApiRequest.RequestBuilder
            .create(null, new HttpRequestParams(), path, null)
            .build()
            .toUrl();

        // The page title is the card name, or empty when mCardInfo is null.
        NextPayNavigator.startWebView(this, url, mCardInfo == null ? "" : mCardInfo.mCardName, -1, null);
    }

    /**
     * Called after the status reply is stored; opening the invoice page is its only effect.
     */
    private void onServiceInvoiceLoaded(CardTradeRecordFragment fragment) {
        fragment.openInvoiceUrl();
    }
}
