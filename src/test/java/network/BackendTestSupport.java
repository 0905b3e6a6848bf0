package network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import stubs.backend.BackendServer;

/** Starts the backend stand-in on a free loopback port and points the app's endpoints at it. */
final class BackendTestSupport {
    private BackendTestSupport() {
    }

    static BackendServer start() throws Exception {
        return new BackendServer().startAndPointApp();
    }

    /** Runs the callbacks RequestManager posted to the main thread once the result is in. */
    static void deliver(RpcResult<?> pending) {
        pending.isSuccess();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
