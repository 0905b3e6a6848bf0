package com.miui.dalmedor.uwb;

/**
 * The radio settings of the keyless-entry UWB sessions, decoded from the vehicle's radio config
 * byte (TsmUwbManager.applyRadioConfig) and handed to every session that is opened; -1 marks a
 * value the byte did not give. The names are those its callers use:
 * bufferSize is the channel number (5 or 9);
 * pollIntervalMs is the PRF mode (0 BPRF, 1 or 2 HPRF);
 * retryCount is the PSDU data rate;
 * maxSessions is the SFD id;
 * timeoutMs is the preamble code index;
 * flags is the preamble duration (0: 32 symbols, 1: 64).
 */
public final class UwbConfig {
    private static final UwbConfig INSTANCE = new UwbConfig();

    private volatile int bufferSize;
    private volatile int pollIntervalMs;
    private volatile int retryCount;
    private volatile int maxSessions;
    private volatile int timeoutMs;
    private volatile int flags;

    private UwbConfig() {
    }

    public static UwbConfig getInstance() {
        return INSTANCE;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getPollIntervalMs() {
        return pollIntervalMs;
    }

    public void setPollIntervalMs(int pollIntervalMs) {
        this.pollIntervalMs = pollIntervalMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    public void setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
