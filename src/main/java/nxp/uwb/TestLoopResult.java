package nxp.uwb;

/**
 * The result of the UWB chip's secure-element loop test: status, PHY overruns and packets looped.
 */
public class TestLoopResult {
    private final int status;
    private final int phyOverRunCount;
    private final int numOfPackets;

    public TestLoopResult(int status, int phyOverRunCount, int numOfPackets) {
        this.status = status;
        this.phyOverRunCount = phyOverRunCount;
        this.numOfPackets = numOfPackets;
    }

    public int getStatus() {
        return status;
    }

    public int getPhyOverRunCount() {
        return phyOverRunCount;
    }

    public int getNumOfPackets() {
        return numOfPackets;
    }

    @Override
    public String toString() {
        return "TestLoopResult{" + "status=" + status + ", " + "phyOverRunCount=" + phyOverRunCount + ", " + "numOfPackets=" + numOfPackets + "}";
    }
}
