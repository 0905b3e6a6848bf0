package start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs start tests under Robolectric; while the manifest's Application or launcher is not in the
 * build, they are reported as skipped (Robolectric cannot create the Application then). As on a
 * phone, the manifest's content providers are installed before the Application is created.
 */
public class StartRunner extends RobolectricTestRunner {
    private Object environment;

    public StartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected boolean isIgnored(FrameworkMethod method) {
        return !StartHost.appBuilt() || super.isIgnored(method);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        installContentProviders(true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The tests of other runners that share the sandbox keep Robolectric's default. */
    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        installContentProviders(false);
        super.finallyAfterTest(method);
    }

    private void installContentProviders(boolean install) {
        try {
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, install);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("this Robolectric installs no content providers", e);
        }
    }
}
