package gartaza;

import request.BaseRequest2;

/**
 * POSTs to a path that still carries a %s placeholder.
 */
public class UnderageVerifyRequest extends BaseRequest2<UnderageVerifyResponse> {

    public UnderageVerifyRequest() {
        super("POST", "api/%s/identity/verify/genUnderageVerifyLink", UnderageVerifyResponse.class);
    }
}
