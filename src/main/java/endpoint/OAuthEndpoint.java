/*
 * Keeps AuthEndpoint's URLs and changes only the action, chosen by AppEnvironment.isEnabled().
 */
package endpoint;

import com.miui.dalmedor.util.AppEnvironment;

public class OAuthEndpoint extends AuthEndpoint {
    @Override
    public String getAction() {
        return AppEnvironment.isEnabled() ? "authed" : "oauthv2";
    }
}
