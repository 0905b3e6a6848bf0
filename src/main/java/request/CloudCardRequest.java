package request;

import com.miui.dalmedor.entity.CardHolderCloudCardResponseInfo;

/**
 * Lists the account's cards kept in the cloud (on none of its phones' secure elements now);
 * queryAll asks for all of them rather than the first page.
 */
public class CloudCardRequest extends GsonRequest<CardHolderCloudCardResponseInfo> {
    public CloudCardRequest(boolean queryAll) {
        super("GET", "api/%s/cardHolder/queryCloudCards", CardHolderCloudCardResponseInfo.class);
        addParam("queryAll", String.valueOf(queryAll));
    }
}
