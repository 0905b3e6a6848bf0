package endpoint;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.dalmedor.util.AppEnvironment;

import java.net.InetAddress;

/**
 * A server the app talks to: its production and staging base URLs, the service name its
 * account token is issued for, and the action that fills the "%s" of a request path.
 *
 * Which base URL is used: the staging one in preview mode, else the production one. The
 * environment (the TSM_AUTH_SERVICE level the app sets at start) lets the endpoints pick other
 * hosts. The system property tsm.backend.port, when set, points every endpoint at a server on
 * this machine (loopback, that port) instead.
 */
public abstract class ResponseParser {
    /** System property: the port of the server on this machine that answers for every host. */
    public static final String BACKEND_PORT_PROPERTY = "tsm.backend.port";

    private static volatile int sFeatureLevel;

    public static int getEnvironment() {
        return sFeatureLevel;
    }

    public static void setFeatureLevel(int level) {
        sFeatureLevel = level;
    }

    /**
     * Whether a level other than the default has been set.
     */
    public static boolean isFeatureEnabled() {
        return sFeatureLevel != 0;
    }

    /**
     * The base URL of the server on this machine that the system property names, or null.
     */
    public static String getLocalBackendUrl() {
        String port = System.getProperty(BACKEND_PORT_PROPERTY);
        if (TextUtils.isEmpty(port)) {
            return null;
        }
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + Integer.parseInt(port.trim()) + "/";
    }

    /**
     * A full URL the app was given (a picture, a config file): unchanged, or, when the system
     * property names a server on this machine, the same path on that server.
     */
    public static String toLocalBackend(String url) {
        String local = getLocalBackendUrl();
        if (local == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            rest += "?" + uri.getEncodedQuery();
        }
        return local + (rest.startsWith("/") ? rest.substring(1) : rest);
    }

    public abstract String getServiceName();

    public abstract String getProductionUrl();

    public abstract String getStagingUrl();

    public abstract String getAction();

    /**
     * The service the account's token is issued for.
     */
    public String getServiceId() {
        return getServiceName();
    }

    /**
     * The base URL requests are sent under, ending with "/".
     */
    public String getBaseUrl() {
        String local = getLocalBackendUrl();
        if (local != null) {
            return local;
        }
        return AppEnvironment.isPreviewMode() ? getStagingUrl() : getProductionUrl();
    }
}
