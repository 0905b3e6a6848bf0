// Stand-in for the vendor NFC controller's raw-mode tag probe (RawProbeManager hands it out); no controller here offers raw mode.
package nfc2;

import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;

import java.io.IOException;

/**
 * One raw-mode session of the NFC controller, opened for the secure element of one vendor. It
 * collects the raw data a calculation task needs from the card in the field.
 */
public class TagRawModeProbe {
    private final String seVendor;
    private volatile boolean closed;

    TagRawModeProbe(String seVendor) {
        this.seVendor = seVendor;
    }

    public String getSeVendor() {
        return seVendor;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The controller has no raw mode, so no data can be collected. */
    public void collectRawData(CollectionDataConfig config, MifareTag tag) throws IOException {
        if (closed) {
            throw new IOException("probe is closed");
        }
        throw new IOException("raw mode is not supported by this NFC controller");
    }

    void close() {
        closed = true;
    }
}
