/*
 * Supplies the ApiService implementation; each call returns a new CookieFreeApiService.
 */
package card.api;

public class ApiServiceFactory {
    public static ApiService create() {
        return new CookieFreeApiService();
    }
}
