/*
 * Supplies staging and production base URLs and the "tsm-auth" service name. The URLs are picked
 * once in the constructor from preview mode and ResponseParser's environment code.
 */
package endpoint;

import com.miui.dalmedor.util.AppEnvironment;

public class AuthEndpoint extends TsmEndpoint {
    private String stagingUrl = "https://staging.tsm.example/";
    private String productionUrl = "https://tsm.example/";

    public AuthEndpoint() {
        // In preview mode only the staging URL varies, with codes 1, 2, 3 and 6 each picking a
        // host and any other code the default; production keeps its default.
        if (AppEnvironment.isPreviewMode()) {
            switch (ResponseParser.getEnvironment()) {
                case 1:
                    this.stagingUrl = "https://staging1.tsm.example/";
                    break;
                case 2:
                    this.stagingUrl = "https://staging2.tsm.example/";
                    break;
                case 3:
                    this.stagingUrl = "https://staging3.tsm.example/";
                    break;
                case 6:
                    this.stagingUrl = "https://staging-external.tsm.example/";
                    break;
                default:
                    this.stagingUrl = "https://staging.tsm.example/";
                    break;
            }
        } else if (ResponseParser.getEnvironment() == 4) {
            this.productionUrl = "https://preview.tsm.example/";
        } else {
            this.productionUrl = "https://tsm.example/";
        }
    }

    @Override
    public String getServiceName() {
        return "tsm-auth";
    }

    @Override
    public String getProductionUrl() {
        return this.productionUrl;
    }

    @Override
    public String getStagingUrl() {
        return this.stagingUrl;
    }
}
