/*
 * Implements `RequestTracker` to time network calls made to a fixed table of endpoints. The
 * constructor fills a list of name and path pairs, cutting the "api/%s/" prefix so only the path
 * tail is matched. `onRequestStart` and `onRequestEnd` look up each URL by substring. Only
 * matching URLs start and end the shared "tsm_interfaceTracking" timer in `OneTrackHelper`. A
 * status code of -1 adds a separate unreachable event. Because `OneTrackHelper` keys timers by
 * event name, overlapping requests share one timer.
 */
package tracking;

import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import request.RequestTracker;

public class InterfaceTracker implements RequestTracker {
    private static final String INTERFACE_TRACKER_EVENT = "tsm_interfaceTracking";
    private static final String INTERFACE_UNREACHABLE_EVENT = "tsm_interfaceUnreachable";
    /**
     * Order matters: `getInterfaceName` returns the first entry whose path occurs anywhere in the
     * URL.
     */
    private List<ApiEntry> apiEntries = new ArrayList();
    private static final String URL_PREFIX = "api/%s/";
    
    public InterfaceTracker() {
        // Each `replace` strips the literal "api/%s/" prefix, so "api/%s/se/topUp" becomes
        // "se/topUp". Any text before that tail in a real URL still matches.
        apiEntries.add(new ApiEntry("createOrder", "api/%s/sporder/v2/create".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryRechargeRecord", "api/%s/sporder/queryTradeOrders".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryCardProduct", "api/%s/spcard/v2/queryCardProduct".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("startSeOperation", "api/%s/se/startSeOperation".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("topUp", "api/%s/se/topUp".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("getBankCardList", "api/%s/unionPayQr/getBankCardList".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("verifyUrl", "api/%s/unionPayQrScan/verifyUrl".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryIdentity", "api/%s/identity/query".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryConfig", "api/%s/clientConfig/queryConfig".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryAllProtocol", "api/%s/serviceProtocol/queryAll".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("startTransferIn", "api/%s/transferCard/startTransferIn".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryAllTrafficCardbyUserAndCplc", "api/%s/afterSale/query/byUserAndCplc".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryInvoiceStatus", "api/%s/invoice/queryStatus".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryAvailableCoupons", "api/%s/coupon/queryAvailableCoupons".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryDeductContract", "api/%s/merchantDeduct/queryContract".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("saveTransitCardHciRecord", "api/%s/op/transitCard/saveHciRecord".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryDoorCardList", "api/%s/doorCard/card/list".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryDoorCardCommunities", "api/%s/v3/communities/query".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryEidCardInfo", "api/%s/eid/queryEidInfo".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("checkServiceAccess", "api/%s/acl/checkServiceAccess".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryBulletins", "api/%s/message/query/bulletins".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryHandleBizEvent", "api/%s/activity/common/handleBizEvent".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryNfcConfigs", "api/%s/nfcConfigs".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("queryPaymentTools", "api/%s/paymentTool/query/paymentTools".replace(URL_PREFIX, "")));
        apiEntries.add(new ApiEntry("updateCardInfo", "api/%s/cardInfo/update".replace(URL_PREFIX, "")));
        // This path has no "api/%s/" prefix, so `replace` leaves it whole and it is matched as
        // "api/geography/getAllCity".
        apiEntries.add(new ApiEntry("getAllCity", "api/geography/getAllCity".replace(URL_PREFIX, "")));
    }

    @Override
    public void onRequestStart(String url) {
        // URLs outside the table are ignored. The timer is started under the event name alone, not
        // per URL.
        String interfaceName = getInterfaceName(url);
        if (!TextUtils.isEmpty(interfaceName)) {
            OneTrackHelper.trackTimerStart(INTERFACE_TRACKER_EVENT);
            Logger.debug("trackTimerStart method is called." + "interfaceName = "
                    + interfaceName + "  url = " + url);
        }
    }

    @Override
    public void onRequestEnd(String url, int statusCode) {
        String interfaceName = getInterfaceName(url);
        // Sends the timing event with the interface name and the full URL. If no timer was
        // started, `trackTimerEnd` sends it without a duration.
        if (!TextUtils.isEmpty(interfaceName)) {
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_interfaceName", interfaceName);
            eventParams.putParam("tsm_interfaceUrl", url);
            OneTrackHelper.trackTimerEnd(INTERFACE_TRACKER_EVENT, eventParams);
            Logger.debug("trackTimerEnd method is called." + "interfaceName = "
                    + interfaceName + "  url = " + url);
            // Only -1 is treated as unreachable; any other code, HTTP errors included, yields just
            // the timing event.
            if (statusCode == -1) {
                trackPing(url, interfaceName);
            }
        }
    }

    /**
     * Sends an untimed event carrying the same two parameters as the timing event.
     */
    private void trackPing(String url, String interfaceName) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_interfaceName", interfaceName);
        eventParams.putParam("tsm_interfaceUrl", url);
        OneTrackHelper.track(INTERFACE_UNREACHABLE_EVENT, eventParams);
    }

    /**
     * Returns null for a null or empty URL, or when no table path occurs in it. Matching is a
     * case-sensitive substring test, so "se/topUp" also matches a URL containing "se/topUpMore".
     */
    private String getInterfaceName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (ApiEntry apiEntry : apiEntries) {
            if (url.contains(apiEntry.getUrl())) {
                return apiEntry.getName();
            }
        }
        return null;
    }

    /**
     * Pairs a reported interface name with the path tail used for matching.
     */
    private static class ApiEntry {
        private String name;
        private String url;

        public ApiEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
