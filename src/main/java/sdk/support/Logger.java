package sdk.support;

import android.util.Log;

/**
 * Static facade: every call goes through getInstance() to the android.util.Log-backed default.
 */
public abstract class Logger {

    private static final Logger DEFAULT = new Logger() {

        @Override
        public int writeError(String tag, String message) {
            // Each level returns whatever the matching android.util.Log method returns, unchanged.
            return Log.e(tag, message);
        }

        @Override
        public int writeInfo(String tag, String message) {
            return Log.i(tag, message);
        }

        @Override
        public int writeWarn(String tag, String message) {
            return Log.w(tag, message);
        }
    };

    /**
     * Never reassigned in this class, so getInstance() always returns DEFAULT.
     */
    private static Logger instance = DEFAULT;

    /**
     * Write an error message to the log.
     *
     * @param tag
     *            The identifier tag identifies the source.
     * @param message
     *            Error message to write to the log.
     * @return Written bytes count.
     */
    public static int error(final String tag, final String message) {
        return getInstance().writeError(tag, message);
    }

    public static Logger getInstance() {
        return instance;
    }

    /**
     * Write an info message to the log.
     *
     * @param tag
     *            The identifier tag identifies the source.
     * @param message
     *            Info message to write to the log.
     * @return Written bytes count.
     */
    public static int info(final String tag, final String message) {
        return getInstance().writeInfo(tag, message);
    }

    /**
     * Write a warning message to the log.
     *
     * @param tag
     *            The identifier tag identifies the source.
     * @param message
     *            Warning message to write to the log.
     * @return Written bytes count.
     */
    public static int warn(final String tag, final String message) {
        return getInstance().writeWarn(tag, message);
    }

    /**
     * Subclasses implement exactly these three levels; there is no debug or verbose level.
     */
    protected abstract int writeError(final String tag, final String message);

    protected abstract int writeInfo(final String tag, final String message);

    protected abstract int writeWarn(final String tag, final String message);

}
