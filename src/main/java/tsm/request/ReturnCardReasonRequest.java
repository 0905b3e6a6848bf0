package tsm.request;

import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo;
import network.ResultCallback;
import request.GsonRequest;

/**
 * GET with no parameters. The body parses directly into ReturnCardReasonResponseInfo.
 */
public class ReturnCardReasonRequest extends GsonRequest<ReturnCardReasonResponseInfo> {

    public ReturnCardReasonRequest(ResultCallback<ReturnCardReasonResponseInfo> cb) {
        super("GET", "api/%s/returnCard/reason",
                ReturnCardReasonResponseInfo.class, cb);
    }

}
