package app.mimevo;

/**
 * Told when the fingerprint view has been moved onto the sensor's place on the screen, so the
 * fingerprint can be asked for.
 */
public interface FingerViewCallback {
    void onComplete();
}
