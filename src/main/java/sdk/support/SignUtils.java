/*
 * Static entry point that passes signing by method, URL, parameters and secret straight to
 * SignHelper.sign.
 */
package sdk.support;

import java.util.Map;

public class SignUtils {

    public static String sign(String method, String url, Map<String, String> params, String secret) {
        return SignHelper.sign(method, url, params, secret);
    }
}
