package nxp.uwb;

/**
 * This class will define the various parameters which are required to check for binding state event .
 */
public class BindingStateEvent
{

    /**
     * Set only in the constructor and never changed afterwards. There are no setters, so each
     * event is a fixed snapshot of the values it was built with.
     */
    private int status;
    private int seBindingCount;
    private int uwbsBindingCount;
    private int seInstructionCode;
    private int seErrorStatus;

    /**
     * BindingState .
     * @param Status
     * @param SeBindingCount
     * @param UwbsBindingCount
     * @param SeInstructionCode
     * @param SeErrorStatus
     */
    public BindingStateEvent(int Status, int SeBindingCount, int UwbsBindingCount,
            int SeInstructionCode, int SeErrorStatus) {
        // Raw values are stored with no conversion or validation. Callers interpret the status and
        // error codes.
        this.status = Status;
        this.seBindingCount = SeBindingCount;
        this.uwbsBindingCount = UwbsBindingCount;
        this.seInstructionCode = SeInstructionCode;
        this.seErrorStatus = SeErrorStatus;

    }

    /**
     * To get the seBindingCount of ESE.
     * @return
     */
    public int getSeBindingCount()
    {
        return seBindingCount;
    }


    /**
     * To get the SE Error Status.
     * @return
     */
    public int getSeErrorStatus()
    {
        return seErrorStatus;
    }

    /**
     * To get the SE instruction Code.
     * @return
     */
    public int getSeInstructionCode()
    {
        return seInstructionCode;
    }


    /**
     * To get the status of ESE CMD response.
     * @return
     */
    public int getStatus()
    {
        return status;
    }


    /**
     * To get the Uwbs Binding Count in ESE.
     * @return
     */
    public int getUwbsBindingCount()
    {
        return uwbsBindingCount;
    }

    /**
     * To get the string format UWB ESE binding State.
     */
    @Override
    public String toString()
    {
        return " NxpUwbBindingStateEvent {" +
                "  Status = "+ status +
                ", SeBindingCount = "+seBindingCount +
                ", UwbsBindingCount = "+uwbsBindingCount +
                ", seInstrctionCode=" + seInstructionCode +
                ", seErrorStatus=" + seErrorStatus + "}";
    }
}
