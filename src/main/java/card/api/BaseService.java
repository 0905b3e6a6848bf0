package card.api;

import android.content.Context;

import java.io.IOException;

import auth.Account2;
import auth.AccountManager;
import endpoint.ResponseParser;
import network.AccessDeniedException;
import network.AuthenticationFailureException;
import network.CryptoException;
import network.InvalidResponseException;

/**
 * Base of the TSM API clients: the endpoint a subclass talks to (set in initClient), the signed-in
 * account, and sending an ApiRequest with the reply's data or an ApiException back.
 */
public abstract class BaseService {
    /** The server did not accept the account (HTTP 401 or 403). */
    public static final int ERROR_AUTH = 401;
    /** The reply could not be read. */
    public static final int ERROR_INVALID_RESPONSE = 16;

    protected ResponseParser endpoint;
    protected final AccountHelper accountHelper = new AccountHelper();
    private final ApiService apiService = ApiServiceFactory.create();

    protected BaseService() {
        initClient();
    }

    protected abstract void initClient();

    /**
     * The data of a JSON reply (a JSONObject or JSONArray), or the text of a protobuf reply.
     * A server error, a refused account or an unreadable reply is an ApiException; a network
     * failure is an IOException.
     */
    protected Object executeRequest(Context context, Account2 account, ApiRequest request)
            throws IOException, ApiException {
        try {
            return apiService.executeRequest(account, request);
        } catch (AuthenticationFailureException | AccessDeniedException e) {
            throw new ApiException(ERROR_AUTH, e.getMessage());
        } catch (InvalidResponseException | CryptoException e) {
            throw new ApiException(ERROR_INVALID_RESPONSE, e.getMessage());
        }
    }

    /**
     * The signed-in account the service's requests are made for.
     */
    public static class AccountHelper {
        public Account2 getAccount(Context context, String serviceId) {
            return AccountManager.getInstance().getAccount(context);
        }
    }
}
