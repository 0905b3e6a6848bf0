/*
 * Maps a RefundAuthType to a delegate: ALIPAY gives AlipayAuthTool, NONE gives null, and a null
 * type throws.
 */
package app.auth;

public class AuthDelegateFactory {

    public static AuthDelegate create(RefundAuthType type){
        AuthDelegate authDelegate = null;
        switch (type) {
            case ALIPAY:
                authDelegate = new AlipayAuthTool();
            default:
                break;
        }
        return authDelegate;
    }
}
