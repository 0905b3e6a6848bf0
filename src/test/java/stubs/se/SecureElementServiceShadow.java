package stubs.se;

import android.os.IBinder;
import android.se.omapi.ISecureElementService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hands SEService the secure-element stand-in ({@link SecureElementService}) when it binds to the
 * platform's service; registered for every test in robolectric.properties.
 */
@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false, minSdk = 28)
public class SecureElementServiceShadow {
    @Implementation
    protected static ISecureElementService asInterface(IBinder binder) {
        return SecureElementService.get();
    }
}
