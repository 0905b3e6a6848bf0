package common;

/** Reports how far a long card operation (adding a bank card) has gone, in percent. */
public interface ProgressCallback {
    void onProgress(int progress);
}
