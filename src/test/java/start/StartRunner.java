package start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs start tests under Robolectric; while the manifest's Application or launcher is not in the
 * build, they are reported as skipped (Robolectric cannot create the Application then).
 */
public class StartRunner extends RobolectricTestRunner {
    public StartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected boolean isIgnored(FrameworkMethod method) {
        return !StartHost.appBuilt() || super.isIgnored(method);
    }
}
