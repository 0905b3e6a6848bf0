package tsm.request;

import com.dalmedor.smartcard.model.ConfigRules;
import request.GsonRequest;

public class GetConfigRulesRequest extends GsonRequest<ConfigRules> {

    /**
     * The url is used as given, not as a "%s" template. Responses are cached.
     */
    public GetConfigRulesRequest(String url) {
        super("GET", url, ConfigRules.class);
        enableCache();
    }

}
