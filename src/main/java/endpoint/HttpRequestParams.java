package endpoint;

/**
 * The host of the server's web pages (card service pages, invoices), opened in the app's web
 * view rather than read as JSON.
 */
public class HttpRequestParams extends TsmEndpoint {
    @Override
    public String getServiceName() {
        return "tsm-auth";
    }

    @Override
    public String getProductionUrl() {
        return "https://web.tsm.example/";
    }

    @Override
    public String getStagingUrl() {
        return "https://staging-web.tsm.example/";
    }
}
