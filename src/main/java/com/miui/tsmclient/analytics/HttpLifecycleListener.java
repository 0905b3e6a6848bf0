/*
 * Reports HTTP calls to a known set of server interfaces to the analytics manager. The constructor
 * fills a list of name/path pairs. onStart and onStop map a request URL to a name through that
 * list and ignore URLs that match none. onStart starts the interface-tracking timer, and onStop
 * ends it with the name and URL attached. onStop then records a separate unreachable event when
 * the status code falls outside the success range.
 */
package com.miui.tsmclient.analytics;

import android.text.TextUtils;

import com.miui.tsmclient.common.net.IHttpLifecycleListener;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class HttpLifecycleListener implements IHttpLifecycleListener {
    private static final String TARGET = "api/%s/";
    /**
     * Searched in insertion order, and the first entry whose path appears in the URL wins, so the
     * order of the adds below decides which name a URL gets when more than one path fits.
     */
    private List<InterfaceMonitor> mInterfaceMonitors = new ArrayList<>();

    public HttpLifecycleListener() {
        // Each replace strips the "api/%s/" prefix so that only the tail, such as
        // "sporder/v2/create", is matched; the %s is never filled in, so the match ignores
        // whatever segment the real URL carries at that place.
        this.mInterfaceMonitors.add(new InterfaceMonitor("createOrder", "api/%s/sporder/v2/create".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryRechargeRecord", "api/%s/sporder/queryTradeOrders".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryCardProduct", "api/%s/spcard/v2/queryCardProduct".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("startSeOperation", "api/%s/se/startSeOperation".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("topUp", "api/%s/se/topUp".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("getBankCardList", "api/%s/unionPayQr/getBankCardList".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("verifyUrl", "api/%s/unionPayQrScan/verifyUrl".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryIdentity", "api/%s/identity/query".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryConfig", "api/%s/clientConfig/queryConfig".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryAllProtocol", "api/%s/serviceProtocol/queryAll".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("startTransferIn", "api/%s/transferCard/startTransferIn".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryUncompletedMoveOuts", "api/%s/returnCard/queryUncompletedMoveOuts".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryAllTrafficCardbyUserAndCplc", "api/%s/afterSale/query/byUserAndCplc".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryInvoiceStatus", "api/%s/invoice/queryStatus".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryAvailableCoupons", "api/%s/coupon/queryAvailableCoupons".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryDeductContract", "api/%s/merchantDeduct/queryContract".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("saveTransitCardHciRecord", "api/%s/op/transitCard/saveHciRecord".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryDoorCardList", "api/%s/doorCard/list".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryDoorCardCommunities", "api/%s/v3/communities/query".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryEidCardInfo", "api/%s/eid/queryEidInfo".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("checkServiceAccess", "api/%s/acl/checkServiceAccess".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryBulletins", "api/%s/message/query/bulletins".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryHandleBizEvent", "api/%s/activity/common/handleBizEvent".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryNfcConfigs", "api/%s/nfcConfigs".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("queryPaymentTools", "api/%s/paymentTool/query/paymentTools".replace(TARGET, "")));
        this.mInterfaceMonitors.add(new InterfaceMonitor("updateCardInfo", "api/%s/cardInfo/update".replace(TARGET, "")));
        // This path has no "api/%s/" prefix, so replace leaves it whole and the URL must contain
        // all of "api/geography/getAllCity".
        this.mInterfaceMonitors.add(new InterfaceMonitor("getAllCity", "api/geography/getAllCity".replace(TARGET, "")));
    }

    @Override
    public void onStart(String url) {
        String interfaceName = getInterfaceName(url);
        if (TextUtils.isEmpty(interfaceName)) {
            return;
        }
        // The timer is keyed only by the event name, and onStop ends it under that same name.
        SensorsAnalyticManager.trackTimerStart(SensorsAnalyticManager.EVENT_NAME_INTERFACE_TRACKING);
        LogUtils.d("trackTimerStart method is called.interfaceName = " + interfaceName + "  url = " + url);
    }

    @Override
    public void onStop(String url, int code) {
        String interfaceName = getInterfaceName(url);
        if (TextUtils.isEmpty(interfaceName)) {
            return;
        }
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_interfaceName", interfaceName);
        builder.put(SensorsAnalyticManager.EVENT_PARAMS_KEY_INTERFACE_URL, url);
        SensorsAnalyticManager.trackTimerEnd(SensorsAnalyticManager.EVENT_NAME_INTERFACE_TRACKING, builder);
        LogUtils.d("trackTimerEnd method is called.interfaceName = " + interfaceName + "  url = " + url);
        // Codes 200 to 299 and 401 record nothing more; below 200 (for example 0) or 300 and up
        // (for example 404 or 500) record an unreachable event.
        if (code >= 200) {
            // 401 is not treated as unreachable
            if (code >= 300 && code != 401) {
                onInterfaceUnreachable(url, interfaceName);
                return;
            }
            return;
        }
        onInterfaceUnreachable(url, interfaceName);
    }

    /**
     * Returns null for an empty URL or one containing none of the listed paths, which makes both
     * callbacks return early; a URL such as ".../api/v1/se/topUp" contains "se/topUp" and yields
     * "topUp".
     */
    private String getInterfaceName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (InterfaceMonitor monitor : this.mInterfaceMonitors) {
            if (url.contains(monitor.getPath())) {
                return monitor.getName();
            }
        }
        return null;
    }

    /**
     * Sends the same name and URL keys as the timer end, but as a one-off event under the
     * unreachable event name, with no timing.
     */
    private void onInterfaceUnreachable(String url, String interfaceName) {
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_interfaceName", interfaceName);
        builder.put(SensorsAnalyticManager.EVENT_PARAMS_KEY_INTERFACE_URL, url);
        SensorsAnalyticManager.recordEvent(SensorsAnalyticManager.EVENT_NAME_INTERFACE_UNREACHABLE, builder);
    }

    /**
     * Pairs a reported interface name with the URL fragment that identifies it.
     */
    private static class InterfaceMonitor {
        private String name;
        private String path;

        public InterfaceMonitor(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }
    }
}
