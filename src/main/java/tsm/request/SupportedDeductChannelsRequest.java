/*
 * Fetches the channels supported for merchant deduction with a plain GET and no callback or
 * params.
 */
package tsm.request;

import com.miui.dalmedor.entity.DeductChannelResponseInfo;

import request.GsonRequest;

public class SupportedDeductChannelsRequest extends GsonRequest<DeductChannelResponseInfo> {
    public SupportedDeductChannelsRequest() {
        super("GET", "api/%s/merchantDeduct/getSupportedChannels", DeductChannelResponseInfo.class);
    }
}
