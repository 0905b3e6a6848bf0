// Stand-in for the UWB support library (com.google.uwb.support): the controlee configuration of a hybrid session, as a PersistableBundle.
package uwbsupport;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

public class HybridConfig {
    private final int entryCount;
    private final List<ControleeEntry> entries;

    private HybridConfig(int entryCount, List<ControleeEntry> entries) {
        this.entryCount = entryCount;
        this.entries = entries;
    }

    /** The count and the session handles of the controlees, in the order added. */
    public PersistableBundle toBundle() {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("number_of_phases", entryCount);
        int[] handles = new int[entries.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = entries.get(i).sessionHandle;
        }
        bundle.putIntArray("phase_list", handles);
        return bundle;
    }

    public static class ControleeEntry {
        final int sessionHandle;

        public ControleeEntry(int sessionHandle) {
            this.sessionHandle = sessionHandle;
        }
    }

    public static class HybridConfigBuilder {
        private int entryCount;
        private final List<ControleeEntry> entries = new ArrayList<>();

        public HybridConfigBuilder setEntryCount(int entryCount) {
            this.entryCount = entryCount;
            return this;
        }

        public HybridConfigBuilder addEntry(ControleeEntry entry) {
            entries.add(entry);
            return this;
        }

        public HybridConfig build() {
            return new HybridConfig(entryCount, new ArrayList<>(entries));
        }
    }
}
