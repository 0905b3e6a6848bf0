package nxp.uwb;

/**
 * The GPIO usage a UWB chip reports: its configuration, state bits and phase.
 */
public class GpioUsageConfig {
    private final byte config;
    private final long state;
    private final byte phase;

    public GpioUsageConfig(byte config, long state, byte phase) {
        this.config = config;
        this.state = state;
        this.phase = phase;
    }

    public byte getConfig() {
        return config;
    }

    public long getState() {
        return state;
    }

    public byte getPhase() {
        return phase;
    }

    @Override
    public String toString() {
        return "GpioUsageConfig{" + "config=" + config + ", " + "state=" + state + ", " + "phase=" + phase + "}";
    }
}
