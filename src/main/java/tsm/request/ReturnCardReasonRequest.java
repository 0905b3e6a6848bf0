package tsm.request;

import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo;
import network.ResultCallback;
import request.BaseRequest2;

/**
 * GET with no parameters. The body parses directly into ReturnCardReasonResponseInfo.
 */
public class ReturnCardReasonRequest extends BaseRequest2<ReturnCardReasonResponseInfo> {

    public ReturnCardReasonRequest(ResultCallback<ReturnCardReasonResponseInfo> cb) {
        super("GET", "api/%s/returnCard/reason",
                ReturnCardReasonResponseInfo.class, cb);
    }

}
