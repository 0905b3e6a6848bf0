/*
 * Sends ApiRequests through RequestSender with the account's user id and security token, then
 * parses the body with the inherited parseResponse. Both methods save the JVM-wide default
 * CookieHandler before sending and restore it in a finally block, so the global handler is the
 * same after success or failure. A null account yields null without sending anything.
 */
package card.api;

import java.io.IOException;
import java.net.CookieHandler;

import auth.Account2;
import network.AccessDeniedException;
import network.AuthenticationFailureException;
import network.CryptoException;
import network.InvalidResponseException;
import network.RequestSender;

class CookieFreeApiService extends BaseApiService {
    @Override // card.api.ApiService
    public Object executeRequest(Account2 account, ApiRequest request) throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CryptoException, IOException, ApiException {
        if (account == null) {
            return null;
        }
        // the request may replace the default cookie handler; restore it afterwards
        CookieHandler handler = CookieHandler.getDefault();
        try {
            // Sets userId from the account just before sending, so it matches the security token
            // passed below.
            request.putParam("userId", account.getUserId());
            // Exceptions from sending or parsing, including ApiException for server error codes,
            // reach the caller after the cookie handler is restored.
            return parseResponse(RequestSender.sendRequest(request.getUrl(), request.getParams(), request.getCookies(), true, 
                account.getSecurityToken(), null, null, request.getHeaders()).getBody(), request.getResponseFormat());
        } finally {
            CookieHandler.setDefault(handler);
        }
    }

    @Override // card.api.ApiService
    public Object executeAltRequest(Account2 account, ApiRequest request) throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CryptoException, IOException, ApiException {
        if (account == null) {
            return null;
        }
        // the request may replace the default cookie handler; restore it afterwards
        CookieHandler handler = CookieHandler.getDefault();
        try {
            request.putParam("userId", account.getUserId());
            // Same flow as executeRequest; only the sender call differs.
            return parseResponse(RequestSender.sendAltRequest(request.getUrl(), 
                request.getParams(), request.getCookies(), true, 
                account.getSecurityToken(), null, null, request.getHeaders()).getBody(), request.getResponseFormat());
        } finally {
            CookieHandler.setDefault(handler);
        }
    }
}
