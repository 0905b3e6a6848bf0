package apdu;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.List;

/**
 * Steps through the APDUs of a TSM session: told before and after each command list, command and
 * response, and may block the session until the step is let through.
 */
public interface ExtAppConfigResponse {
    void assertApduListStart(List<TsmRpcModels.TsmCAPDU> apduList, boolean skipResponseAssert) throws InterruptedException;

    void assertApduListEnd() throws InterruptedException;

    void assertApduStart(TsmRpcModels.TsmCAPDU apdu) throws InterruptedException;

    void assertApduEnd(TsmRpcModels.TsmCAPDU apdu) throws InterruptedException;

    void assertApduResponseStart() throws InterruptedException;

    void assertApduResponseEnd() throws InterruptedException;
}
