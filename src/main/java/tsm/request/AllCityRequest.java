/*
 * Builds a GET request for the whole city list with no callback, parsed into GroupCityInfo and
 * marked with the NORMAL security level.
 */
package tsm.request;

import com.miui.dalmedor.entity.GroupCityInfo;

import request.BaseRequest;
import request.GsonRequest;

public class AllCityRequest extends GsonRequest<GroupCityInfo> {
    public AllCityRequest() {
        super("GET", "api/geography/getAllCity", GroupCityInfo.class, null);
        securityLevel = BaseRequest.SecurityLevel.NORMAL;
    }
}
