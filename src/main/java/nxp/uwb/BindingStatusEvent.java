package nxp.uwb;

/**
 * This class will define the various parameters which are required to check for binding status event .
 */
public class BindingStatusEvent
{

    /**
     * Set only in the constructor and read through getters. No setters exist, so an event never
     * changes after creation.
     */
    private int seStatus;
    private int bindingCountRemaining;
    private int bindingState;
    private int seInstructionCode;
    private int seErrorStatus;

    /**
     * BindingStatusEvent .
     * @param SeStatus
     * @param BindingCountRemaining
     * @param BindingState
     * @param SeInstructionCode
     * @param SeErrorStatus

     */
    public BindingStatusEvent(int SeStatus, int BindingCountRemaining, int bindingState,
            int SeInstructionCode, int SeErrorStatus) {
        this.seStatus = SeStatus;
        this.bindingCountRemaining = BindingCountRemaining;
        // This parameter alone shares the field's name, so "this." is what makes the assignment
        // reach the field.
        this.bindingState = bindingState;
        this.seInstructionCode = SeInstructionCode;
        this.seErrorStatus = SeErrorStatus;

    }

    /**
     * To get the binding counts remaining in ESE.
     * @return
     */
    public int getBindingCountRemaining(){
        return bindingCountRemaining;
    }

    /**
     * BindingState.
     * @return
     */
    public int getBindingState(){
        return bindingState;
    }

    /**
     * SeErrorStatus.
     * @return
     */
    public int getSeErrorStatus(){
        return seErrorStatus;
    }

    /**
     * SeInstructionCode.
     * @return
     */
    public int getSeInstructionCode(){
        return seInstructionCode;
    }


    /**
     * To get the Status Of Binding Status Event.
     * @return
     */
    public int getSeStatus(){
        return seStatus;
    }

    /**
     * To get the string format UWB ESE binding Status Event.
     */
    @Override
    public String toString()
    {
        return " NxpUwbBindingStatusEvent {" +
                "  SeStatus = "+ seStatus +
                ", BindingCountRemaining = "+bindingCountRemaining +
                ", BindingState = "+bindingState +
                ", seInstrctionCode=" + seInstructionCode +
                ", seErrorStatus=" + seErrorStatus + "}";
    }
}
