// Stand-in for the vendor NFC controller's raw-mode service; it reports that raw mode is absent.
package nfc2;

import android.app.Activity;

import com.miui.tsmclient.model.ServiceResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens and releases raw-mode probes of the NFC controller. A probe first authenticates with the
 * controller (onAuthResult); on this device the controller offers no raw mode, so the
 * authentication fails and the caller releases the probe.
 */
public class RawProbeManager {
    private static final RawProbeManager INSTANCE = new RawProbeManager();

    private final Map<TagRawModeProbe, ProbeListener> openProbes = new ConcurrentHashMap<>();

    public interface ProbeListener {
        void onProbeClosed(TagRawModeProbe probe);

        void onProbeFinished(TagRawModeProbe probe, ServiceResult result);

        void onAuthResult(TagRawModeProbe probe, boolean authSuccess);
    }

    private RawProbeManager() {
    }

    public static RawProbeManager getInstance() {
        return INSTANCE;
    }

    public void startProbe(Activity activity, String seVendor, ProbeListener listener) {
        TagRawModeProbe probe = new TagRawModeProbe(seVendor);
        openProbes.put(probe, listener);
        listener.onAuthResult(probe, false);
    }

    public void release(TagRawModeProbe probe) {
        if (probe == null) {
            return;
        }
        ProbeListener listener = openProbes.remove(probe);
        probe.close();
        if (listener != null) {
            listener.onProbeClosed(probe);
        }
    }
}
