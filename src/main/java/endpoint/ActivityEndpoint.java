package endpoint;

/**
 * The host of the server's activity (campaign) service.
 */
public class ActivityEndpoint extends TsmEndpoint {
    @Override
    public String getServiceName() {
        return "tsm-auth";
    }

    @Override
    public String getProductionUrl() {
        return "https://activity.tsm.example/";
    }

    @Override
    public String getStagingUrl() {
        return "https://staging-activity.tsm.example/";
    }
}
