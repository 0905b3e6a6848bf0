/*
 * Contract for sending an ApiRequest on behalf of an account and returning the parsed reply, with
 * two variants that differ in the sender path used.
 */
package card.api;

import java.io.IOException;

import auth.Account2;
import network.AccessDeniedException;
import network.AuthenticationFailureException;
import network.CryptoException;
import network.InvalidResponseException;

public interface ApiService {
    /**
     * In CookieFreeApiService this goes through RequestSender.sendAltRequest instead of
     * sendRequest.
     */
    Object executeAltRequest(Account2 account, ApiRequest apiRequest)
            throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CryptoException, IOException, ApiException;

    Object executeRequest(Account2 account, ApiRequest apiRequest)
            throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CryptoException, IOException, ApiException;
}
