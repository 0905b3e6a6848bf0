/*
 * Shows a card's trade records as two swipeable tabs, consume and recharge, and offers invoice
 * entries in the action bar when the server enables them. After the view is created, a config
 * request runs in the background while the tab list is built and the tab bar and ViewPager are
 * wired to follow each other. When the config reply arrives, the two support flags are set and the
 * action bar is refreshed; those flags then decide which invoice menu items are visible. A
 * recharge invoice opens a web page built from the card type, while a service invoice first
 * queries the server and then opens the returned URL in the built-in hybrid view or the system
 * browser.
 */
package com.miui.tsmclient.ui.records;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.host.AssetsHost;
import com.miui.tsmclient.common.net.host.Host;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.ServiceInvoiceInfo;
import com.miui.dalmedor.entity.ServiceInvoiceResponseInfo;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.net.AuthRequest;
import tsm.request.QueryConfigRequest;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.ui.widget.ImmersionMenu;
import com.miui.tsmclient.ui.widget.ScrollingTabContainer;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;

import java.io.IOException;
import java.util.ArrayList;

import miui.app.ActionBar;

/**
 * Tab ids 0 and 1 are the page positions, and the tags are also used as the record type argument
 * and in analytics event names.
 */
public class CardTradeRecordFragment extends BaseCardFragment {
    private static final int TAB_ITEM_CONSUME = 0;
    private static final int TAB_ITEM_RECHARGE = 1;
    private static final int OFF_SCREEN_PAGE_LIMIT = 2;
    private static final String KEY_RECORD_TYPE = "record_type";
    private static final String TRADE_RECORD_CONSUME = "consume";
    private static final String TRADE_RECORD_RECHARGE = "recharge";
    private static final String RECHARGE_INVOICE_URL = "views/requestInvoice/%1$s";

    private ScrollingTabContainer mScrollingTabBar;
    private ViewPager mViewPager;
    private TabPagerAdapter mPagerAdapter;
    /**
     * Starts on the consume tab unless the arguments name another tab.
     */
    private String mDefaultTradeType = TRADE_RECORD_CONSUME;
    private ArrayList<ScrollingTabContainer.TabItemData> mTabsInfo
            = new ArrayList<ScrollingTabContainer.TabItemData>();
    private QueryConfigRequest mConfigRequest;
    private QueryServiceInvoiceRequest mQueryServiceInvoiceRequest;
    private ConfigInfo mConfigInfo;
    /**
     * Both flags stay false until the config reply turns them on; a failed config query resets
     * them to false.
     */
    private boolean mSupportRechargeInvoice = false;
    private boolean mSupportServiceInvoice = false;
    private ServiceInvoiceInfo mServiceInvoiceInfo;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_trade_record, container, false);
        return view;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        // Arguments are read before the view exists, so the default tab is known by the time
        // addTabs selects it.
        parseArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The config request is only enqueued here and finishes later; tab and pager setup below
        // does not wait for it.
        queryConfig();
        // Tab data must be filled before initView, because addTabs and the pager adapter's count
        // both read mTabsInfo.
        initTabData();
        initView(view);
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Replaces the consume default with whatever the caller passed under "record_type".
            mDefaultTradeType = bundle.getString(KEY_RECORD_TYPE);
        }
    }

    private void initTabData() {
        // Clearing first keeps a repeated call from appending a second pair of tabs.
        mTabsInfo.clear();
        ScrollingTabContainer.TabItemData item = new ScrollingTabContainer.TabItemData();
        item.mId = TAB_ITEM_CONSUME;
        item.mTitle = getString(R.string.trade_type_consume);
        item.mTag = TRADE_RECORD_CONSUME;
        mTabsInfo.add(item);

        ScrollingTabContainer.TabItemData item1 = new ScrollingTabContainer.TabItemData();
        item1.mId = TAB_ITEM_RECHARGE;
        item1.mTitle = getString(R.string.trade_type_recharge);
        item1.mTag = TRADE_RECORD_RECHARGE;
        mTabsInfo.add(item1);
    }

    private void initView(View view) {
        mScrollingTabBar = (ScrollingTabContainer)view.findViewById(R.id.record_tab_bar);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // With only two pages, a limit of 2 keeps both record fragments alive when swiping between
        // them.
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        mViewPager.setVisibility(View.VISIBLE);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // The adapter is attached only if the pager has none yet, so an adapter already in place
        // is kept.
        if (null == mViewPager.getAdapter()) {
            mViewPager.setAdapter(mPagerAdapter);
        }
        mScrollingTabBar.setTabClickListener(mTabClickListener);
        addTabs();
    }

    private void addTabs() {
        if (null == mTabsInfo || mTabsInfo.isEmpty()) {
            return;
        }
        mScrollingTabBar.addTabs(mTabsInfo, 0);
        // Tells the pager that the tab list now has its entries, so getCount returns the new size.
        mPagerAdapter.notifyDataSetChanged();
        setDefaultTab(mDefaultTradeType);
    }

    private void setDefaultTab(String defaultTab) {
        // The tab bar finds the tab by tag and returns its index, for example "recharge" gives 1,
        // and the pager moves to that same page.
        int newPosition = mScrollingTabBar.setTabSelectedByTag(defaultTab);
        mViewPager.setCurrentItem(newPosition);
    }

    private void initActionBar() {
        miui.app.ActionBar actionBar = (miui.app.ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.card_record_title);
        }
        // The custom immersion menu view is added only when at least one invoice feature is
        // supported; otherwise just the title is set.
        if (actionBar != null && isCustomViewShown()) {
            ActionBarUtils.setActionBarCustomView(
                    actionBar,
                    (ImmersionMenu) (getActivity().getLayoutInflater().inflate(R.layout.action_bar_immersion_light, null)),
                    new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                            android.app.ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        }
    }

    /**
     * True if either invoice kind is enabled by the config reply.
     */
    private boolean isCustomViewShown() {
        return mSupportRechargeInvoice || mSupportServiceInvoice;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_immersion_card_trade_record, menu);
        // Each invoice item is shown only if the matching feature flag was set by the config
        // reply.
        menu.findItem(R.id.menu_recharge_invoice).setVisible(mSupportRechargeInvoice);
        menu.findItem(R.id.menu_service_invoice).setVisible(mSupportServiceInvoice);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_recharge_invoice) {
            // The card type is lowercased into the path, so a card type "ABC" gives
            // "views/requestInvoice/abc".
            showRechargeInvoiceWebPage(String.format(RECHARGE_INVOICE_URL, mCardInfo.mCardType.toLowerCase()));
        } else if (itemId == R.id.menu_service_invoice) {
            queryServiceInvoice();
        }
        return super.doOptionsItemSelected(item);
    }

    private void showRechargeInvoiceWebPage(String path) {
        Host host = new AssetsHost();
        // The request builder is used only to produce the full URL for the path on the assets
        // host; no request is sent here.
        String url = AuthRequest.AuthRequestBuilder.newBuilder(null, host,
                path, null).create().getRequestFullUrl();
        // The page title is the card name, or an empty string when there is no card info.
        WebViewHelper.startNextPayHybrid(this, url, mCardInfo==null? "" : mCardInfo.mCardName);
    }

    private void showServiceInvoiceWebPage() {
        // Stops unless the service invoice is enabled and the reply carried a non-empty URL.
        if (!isServiceInvoiceValid()) {
            return;
        }
        // The reply picks the browser: the built-in hybrid view, or an ACTION_VIEW intent for the
        // system default browser; if neither flag is set, nothing opens.
        if (mServiceInvoiceInfo.isLoadedByBuildInBrowser()) {
            WebViewHelper.startNextPayHybrid(this, mServiceInvoiceInfo.getUrl(), getString(R.string.trans_card_title));
        } else if (mServiceInvoiceInfo.isLoadedBySystemDefaultBrowser()) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mServiceInvoiceInfo.getUrl()));
            startActivity(intent);
        }
    }

    private void queryConfig() {
        // Any earlier config request is cancelled so only the newest reply can update the flags.
        if (mConfigRequest!= null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        mConfigRequest = new QueryConfigRequest(
                mCardInfo.mCardType, new ResponseListener<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                // Replies that arrive after the fragment is no longer valid are dropped, so no
                // state or UI is touched.
                if (!isFragmentValid()) {
                    return;
                }
                mConfigInfo = configInfo;
                // Both features are checked by name for this card's type.
                mSupportRechargeInvoice = mConfigInfo.getSupportFeature(
                        "FEATURE_INVOICE", mCardInfo.mCardType);
                mSupportServiceInvoice = mConfigInfo.getSupportFeature(
                        "FEATURE_SERVICE_INVOICE", mCardInfo.mCardType);
                // The action bar is set up only here, so the invoice menu view appears only after
                // a successful config reply.
                initActionBar();
                LogUtils.d("CardTradeRecordFragment queryConfig called! onSuccess, mSupportInvoice:"
                       + mSupportRechargeInvoice + ", mSupportServiceInvoice:" + mSupportServiceInvoice);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, ConfigInfo configInfo) {
                LogUtils.e("CardTradeRecordFragment queryConfig called! onSuccess, errorMsg:" + errorMsg);
                // On failure both invoice entries are turned off, and the action bar is left
                // unchanged.
                mSupportRechargeInvoice = false;
                mSupportServiceInvoice = false;
            }
        });
        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    private void queryServiceInvoice() {
        // A loading dialog that cannot be dismissed by the user blocks the screen until the
        // reply's success or failure path dismisses it.
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        // An earlier service invoice query is cancelled before a new one replaces it.
        HttpClient.getInstance(mContext).cancel(mQueryServiceInvoiceRequest);
        mQueryServiceInvoiceRequest = new QueryServiceInvoiceRequest(mCardInfo,
                new ResponseListener<ServiceInvoiceResponseInfo>() {
                    @Override
                    public void onSuccess(ServiceInvoiceResponseInfo serviceInvoiceResponseInfo) {
                        if (!isFragmentValid()) {
                            return;
                        }
                        LogUtils.d("QueryServiceInvoiceRequest onSuccess called!");
                        dismissDialog();
                        // The info is stored before showing the page, because
                        // showServiceInvoiceWebPage reads it from the field.
                        mServiceInvoiceInfo = serviceInvoiceResponseInfo.getServiceInvoiceInfo();
                        showServiceInvoiceWebPage();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg,
                                         ServiceInvoiceResponseInfo serviceInvoiceResponseInfo) {
                        if (!isFragmentValid()) {
                            return;
                        }
                        LogUtils.e("QueryServiceInvoiceRequest onFail called! errorCode:" + errorCode
                                + ", errorMsg:" + errorMsg);
                        dismissDialog();
                        // The error code and message are turned into user-facing text by
                        // ErrorCode.
                        UiUtils.showToast(mContext, ErrorCode.getErrorText(mContext, errorCode, errorMsg));
                    }
                });
        HttpClient.getInstance(mContext).enqueue(mQueryServiceInvoiceRequest);
    }

    private boolean isServiceInvoiceValid() {
        // All three must hold: the feature is enabled, the info exists, and its URL is non-empty.
        return mSupportServiceInvoice && null != mServiceInvoiceInfo
                && !TextUtils.isEmpty(mServiceInvoiceInfo.getUrl());
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled so their listeners don't run against a destroyed
        // fragment.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        HttpClient.getInstance(mContext).cancel(mQueryServiceInvoiceRequest);
        super.onDestroy();
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The bounds check keeps an out-of-range page from reading mTabsInfo; a valid page
            // logs an event such as "click_purchase_record_consume" and moves the tab bar's
            // selection to match.
            if (position >= 0 && position < mTabsInfo.size()) {
                AnalyticManager.getInstance().recordEvent("transit",
                        String.format("click_purchase_record_%s", mTabsInfo.get(position).mTag));
                mScrollingTabBar.setTabSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private ScrollingTabContainer.OnTabClickListener mTabClickListener = new ScrollingTabContainer.OnTabClickListener() {
        @Override
        public void onTabClicked(int tabPosition) {
            // A tab click moves the pager, and the event is logged with that tab's tag.
            mViewPager.setCurrentItem(tabPosition);
            AnalyticManager.getInstance().recordEvent("transit",
                    String.format("click_purchase_record_%s", mTabsInfo.get(tabPosition).mTag));
        }
    };

    /**
     * Queries the service invoice status for a card from the assets host, sending the card type as
     * "cardName".
     */
    private static class QueryServiceInvoiceRequest extends SecureRequest<ServiceInvoiceResponseInfo> {
        CardInfo mCardInfo;

        QueryServiceInvoiceRequest(CardInfo cardInfo,ResponseListener listener) {
            super(0, "api/%s/invoice/queryStatus", ServiceInvoiceResponseInfo.class, listener);
            mCardInfo = cardInfo;
            addParams("cardName", mCardInfo.mCardType);
        }

        @Override
        public Host onCreateHost() {
            return new AssetsHost();
        }

        @Override
        public void addExtraParams() throws IOException {
            // The CPLC is read from the card's terminal when extra params are added; read or
            // interrupt errors are rethrown as one IOException with the cause kept.
            super.addExtraParams();
            try {
                addParams("cplc", mCardInfo.getTerminal().getCPLC());
            } catch (IOException | InterruptedException e) {
                throw new IOException("QueryServiceInvoiceRequest getExtraParams failed", e);
            }
        }
    }

    /**
     * Builds one record fragment per tab from its tag, handing each the arguments this fragment
     * received.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // A position outside the tab list, or an unknown tag, gives a null fragment.
            if (position >= 0 && position < mTabsInfo.size()) {
                String tabName = mTabsInfo.get(position).mTag;
                if(TextUtils.equals(tabName, TRADE_RECORD_CONSUME)) {
                    fragment = new CardPurchaseRecordFragment();
                } else if(TextUtils.equals(tabName, TRADE_RECORD_RECHARGE)) {
                    fragment = new CardRechargeOrderListFragment();
                }
                if (fragment!= null) {
                    fragment.setArguments(getArguments());
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows mTabsInfo, so it is zero until initTabData has run.
            return mTabsInfo.size();
        }
    }
}
