/*
 * Supplies staging and production base URLs under the same "tsm-auth" service name as
 * AuthEndpoint, fixed once in the constructor.
 */
package endpoint;

import com.miui.dalmedor.util.AppEnvironment;

public class RemoteEndpoint extends TsmEndpoint {
    private String productionUrl;
    private String stagingUrl;

    public RemoteEndpoint() {
        String str = "https://staging-r.tsm.example/";
        this.stagingUrl = str;
        this.productionUrl = "https://r.tsm.example/";
        // Outside preview mode only production varies, with code 4 picking the preview host; in
        // preview mode only code 6 changes staging, to the external host.
        if (!AppEnvironment.isPreviewMode()) {
            if (ResponseParser.getEnvironment() == 4) {
                this.productionUrl = "https://preview-r.tsm.example/";
            } else {
                this.productionUrl = "https://r.tsm.example/";
            }
        } else if (ResponseParser.getEnvironment() == 6) {
            this.stagingUrl = "https://staging-r-external.tsm.example/";
        }
    }

    @Override
    public String getProductionUrl() {
        return this.productionUrl;
    }

    @Override
    public String getStagingUrl() {
        return this.stagingUrl;
    }

    @Override
    public String getServiceName() {
        return "tsm-auth";
    }
}
