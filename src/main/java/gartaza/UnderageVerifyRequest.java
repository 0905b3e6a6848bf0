/*
 * POST request for an underage verify link whose reply type is UnderageVerifyResponse.
 */
package gartaza;

import request.GsonRequest;

public class UnderageVerifyRequest extends GsonRequest<UnderageVerifyResponse> {

    public UnderageVerifyRequest() {
        super("POST", "api/%s/identity/verify/genUnderageVerifyLink", UnderageVerifyResponse.class);
    }
}
