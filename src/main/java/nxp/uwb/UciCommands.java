package nxp.uwb;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class defines proprietary commands of the Uwb Connectivity Interface.
 * Commands are built here and sent through {@link NxpUwbManager}; the responses are parsed into result objects.
 */

public class UciCommands {

    /**
     * Responses are sent and received through this object. Each command below passes a group, an
     * opcode and a payload.
     */
    private NxpUwbManager transceiver;
    /**
     * A single instance, filled in place by getCoreDeviceInfo and returned to every caller, so
     * callers share the same object.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Static, so the name parsed last by any instance is seen by all instances.
     */
    private static String deviceName;


    UciCommands(NxpUwbManager transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * <p>Erase URSK allows removing the URSK from secure key store for the list of Session ID(s) provided.
     *
     * @param _sessionList Session IDs whose URSK should be erased
     * @param _sessionCount Number of session IDs in the list
     * @return Status code returned by the device.
     */
    byte eraseUrsk(byte _sessionCount, int[] _sessionList) {
        Log.i("NxpUciTransceive", "eraseURSK api");
        int index = 1;
        // Returned unchanged when the response is null or empty.
        byte status = 0x01;
        // The payload is a count byte followed by 4 little-endian bytes per session. For example,
        // 2 sessions give 9 bytes, and session 0x11223344 is sent as 44 33 22 11. _sessionList
        // must hold at least _sessionCount entries, because this loop is outside the try.
        byte[] eraseUrskCmd = new byte[(_sessionCount * 4) + 1];
        eraseUrskCmd[0] = _sessionCount;
        for (int i = 0; i < _sessionCount; i++) {
            eraseUrskCmd[index++] = (byte) _sessionList[i];
            eraseUrskCmd[index++] = (byte) (_sessionList[i] >>> 8);
            eraseUrskCmd[index++] = (byte) (_sessionList[i] >>> 16);
            eraseUrskCmd[index++] = (byte) (_sessionList[i] >>> 24);
        }
        try {
            byte[] rawResponse = transceiver.sendVendorUciMessage((byte) 0xf, (byte) 0x1, eraseUrskCmd );
            if (rawResponse != null && rawResponse.length > 0){
                status = rawResponse[0];
            }
        }catch (ArrayIndexOutOfBoundsException exception){
            Log.e("NxpUciTransceive", "arrayindexoutofbox "+exception);
        }
        Log.d("NxpUciTransceive","eraseURSK API Status is "+ status);
        return status;
    }

    /**
     * Gets the device core information.
     *
     * @return DeviceInfo Device information (chiptype, device name, firmware version, uci and ccc versions).
     */
    DeviceInfo getCoreDeviceInfo() {
        Log.i("NxpUciTransceive", "getCoreDeviceInfo api");
        // This is a raw packet for transceive: group 0, opcode 2, empty payload.
        byte[] response = transceive(new byte[]{0x20, 0x02, 0x00, 0x00});
        byte paramId;
        byte paramLen;
        if (response != null) {
            String deviceNameStr = null;
            // Parameter entries start at offset 10. Each entry is id, length, value, and the step
            // below advances by 2 + length.
            int i = 10;
            while (i < response.length) {
                paramId = response[i];
                paramLen = response[i + 1];
                switch (paramId) {
                    case 0x00: //device_name
                        // The name is always read as 6 bytes, whatever the entry length says.
                        deviceNameStr = new String(response, i + 2, 6);
                        deviceInfo.setDeviceName(deviceNameStr);
                        deviceName = deviceNameStr;
                        Log.i("NxpUciTransceive", "UwbDeviceName = " + deviceNameStr);
                        break;

                    case 0x01://firmware version
                        // Three bytes: major, minor, patch. Each is logged as two hex digits, so
                        // {1, 2, 0x1A} logs "01 :02 :1A".
                        byte[] fwVersionStr = Arrays.copyOfRange(response, i + 2, i + 5);
                        Object[] objectArray = {fwVersionStr[0] & 0xff};
                        String major = String.format("%02X", objectArray);

                        objectArray[0] = fwVersionStr[1] & 0xff;
                        String minor = String.format("%02X", objectArray);

                        objectArray[0] = fwVersionStr[2] & 0xff;
                        String patch = String.format("%02X", objectArray);

                        Log.d("NxpUciTransceive", "Fw_version -> " + major + " :" + minor + " :" + patch);
                        deviceInfo.setFwVersion(fwVersionStr);
                        break;

                    case 0x03:// chip type
                        // The chip type offset depends on the name parsed earlier in this same
                        // response. If this entry comes before id 0x00, the name is still null and
                        // only a log line results.
                        if (deviceNameStr != null && deviceNameStr.startsWith("SR1")) {
                            deviceInfo.setChipType(response[i + 10]);
                        } else if (deviceNameStr != null && deviceNameStr.startsWith("SR2")) {
                            deviceInfo.setChipType(response[i + 12]);
                        } else if (deviceNameStr != null && deviceNameStr.startsWith("SR3")) {
                            deviceInfo.setChipType(response[i + 12]);
                        } else
                            Log.i("NxpUciTransceive", "unkonwn device name for chipd: " + deviceNameStr);
                        break;
                    case (byte) 0xa0: //  uwb versions
                        byte[] uciversion = Arrays.copyOfRange(response, i + 2, i + 4);
                        deviceInfo.setUciCccVersion(uciversion);
                        break;
                    case (byte) 0xa1: //  ccc versions
                        byte[] cccVersions = Arrays.copyOfRange(response, i + 2, i + 10);
                        deviceInfo.setCccVersion(cccVersions);
                        break;
                    default:
                        Log.i("NxpUciTransceive", "Skipping param id: " + paramId);
                        break;
                }
                i += 2 + paramLen;
            }

        }

        // Returned even when the response was null, so it keeps the values from earlier calls.
        return deviceInfo;

    }


    /**
     * Expects a raw packet. The low 5 bits of byte 0 are the group, byte 1 is the opcode, and byte
     * 3 is the unsigned payload length (0..255). The payload starts at byte 4. Byte 2 is ignored.
     * command must hold 4 + length bytes.
     */
    byte[] transceive(byte[] command) {
        // Split the raw UCI packet into group id, opcode id and payload
        final int gid = command[0] & 0x1F;
        final byte oid = command[1];
        final int paramLen = ((int) command[3]) & 0xFF;
        final byte[] param = new byte[paramLen];

        for (int i = 0; i < paramLen; i++) {
            param[i] = command[i + 4];
        }
        return transceiver.sendVendorUciMessage(gid, oid, param);
    }


    /**
     * Sets the EPOCH time to device
     *
     * @param epochStartTime Epoch start time
     * @param epochStopTime  Epoch stop time
     * @return status returned by the device, or 1 if no response was received
     */
    byte setEpochTime(int epochStartTime, int epochStopTime) {
        // Layout: start time in bytes 0..3, three fixed bytes, then stop time in bytes 7..10, 11
        // bytes in all.
        byte[] epochStartTimeByte = new byte[4];
        byte[] epochStoptimeByte = new byte[4];
        byte[] startStopTimeCmd = new byte[11];
        ByteUtils.writeLongLE(epochStartTimeByte, ByteUtils.unsignedInt(epochStartTime));
        ByteUtils.writeLongLE(epochStoptimeByte, ByteUtils.unsignedInt(epochStopTime));

        System.arraycopy(epochStartTimeByte, 0, startStopTimeCmd, 0, 4);

        startStopTimeCmd[4] = 0x01;
        startStopTimeCmd[5] = (byte)0x9e;
        startStopTimeCmd[6] = 0x04;

        System.arraycopy(epochStoptimeByte, 0, startStopTimeCmd, 7, 4);

        byte[] rawResponse = transceiver.sendVendorUciMessage((byte) 0xf, (byte) 0x0, startStopTimeCmd);
        // 1 is reported when no response arrives.
        byte status = 1;
        if (rawResponse != null && rawResponse.length > 0) {
            status = rawResponse[0];
        } else {
            Log.e("NxpUciTransceive", "setEpochTime: resp is null or size of resp is zero");
        }
        return status;
    }


    /**
     * Sets the Extended Application Configurations to device
     *
     * @param _sessionHandle Session Id for which parameters needs to set
     * @param _uwbConfigs    List of configurations
     * @param _appId         AppId of the configration
     * @param _appConfigSize Size of the application configurations
     * @param _appStatus     Status stored for the session on success
     * @param _appIdStatus   Whether the status should be stored for the session
     * @return {@link ConfigParamReturnStatus} status returned by the device.
     */
    ConfigParamReturnStatus setExtAppConfigurations(long _sessionHandle, byte[] _uwbConfigs, int _appId, int _appConfigSize, byte _appStatus, boolean _appIdStatus) {

        ConfigParamReturnStatus paramReturnStatus = new ConfigParamReturnStatus();
        // Layout: session handle, appId at index 4, then _appConfigSize config bytes. _uwbConfigs
        // must hold at least that many, because the copy loop is outside the try.
        byte[] setAppCommand = new byte[_appConfigSize + 5];

        // The handle must be written first. The appId and config writes that follow overwrite
        // everything from index 4 on.
        setAppCommand = ByteUtils.writeLongLE(setAppCommand, _sessionHandle);
        setAppCommand[4] = (byte) _appId;

        for (int i = 0; i < _appConfigSize; i++) {
            setAppCommand[5 + i] = _uwbConfigs[i];
        }
        byte status;
        try {

            byte[] rawResponce = transceiver.sendVendorUciMessage((byte) 0xf, (byte) 0x0, setAppCommand);
            if (rawResponce != null && rawResponce.length > 0){
                status = rawResponce[0];

                // Normalized so 0 means success. 1 returns at once with the default status 1 and
                // no list. Any other code becomes 1, so the device's own code is lost.
                if (status == 0x0)
                    status = (byte) 0;
                else if (status == 0x1) {
                    Log.e("NxpUciTransceive", "setExtAppConfigurations: status rejected");
                    return paramReturnStatus;
                } else
                    status = (byte) 1;

                // The session status is stored only on success and only when _appIdStatus is set.
                if (status == (byte) 0x0) {
                    if(_appIdStatus){
                        // adding status to SessionStatusMap
                        transceiver.sessionStatusMap.put(_sessionHandle, _appStatus);
                    }
                }
                // Set before parsing, so a truncated response that throws below still reports 1.
                paramReturnStatus.setStatus(status);
                if (status == (byte) 0x0) { // success
                    paramReturnStatus.setParamList(null);
                    return paramReturnStatus;
                }

                // The failure response holds a param count at byte 1, then (id, status) pairs from
                // byte 2. For example, {02, 01, 1A, 04} gives one parameter with status 6.
                byte[] param = rawResponce;
                int paramCount = param[1];
                if (paramCount == 0) {
                    Log.e("NxpUciTransceive", "setExtAppConfigurations:Number of Params received is Zero");
                    return paramReturnStatus;
                }

                List<ParameterTlv> paramList = new ArrayList<ParameterTlv>();
                for (int j = 2, i = 0; i < paramCount; i++) {
                    ParameterTlv paramTlv = null;
                    byte paramId = param[j++];
                    String paramName = AppConfigParams.getInstance().getConfigName(paramId);
                    // A null name is only logged, and the parameter is still added.
                    if (paramName == null)
                        Log.e("NxpUciTransceive", "ConfigName for : " + paramId + " does not exist in NxpUwbConfigParameters");

                    // map the device's per-parameter status to the API status code
                    byte paramStatus = param[j++];
                    // Codes other than these three are kept unchanged.
                    if (paramStatus == (byte) 0x04)
                        paramStatus = (byte) 6;
                    else if (paramStatus == (byte) 0x05)
                        paramStatus = (byte) 7;
                    else if (paramStatus == (byte) 0x13)
                        paramStatus = (byte) 8;
                    else
                        Log.e("NxpUciTransceive", "setExtAppConfigurations:Invalid status");

                    paramTlv = new ParameterTlv(paramName, paramStatus);
                    paramList.add(paramTlv);
                } //end for
                paramReturnStatus.setStatus(status);
                paramReturnStatus.setParamList(paramList);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.e("NxpUciTransceive", "arrayindexoutofbox " + ex);
        }

        return paramReturnStatus;

    }

    /**
     * Sends the use case value and scheduler flags for a session from HOST to device.
     *
     * @param _sessionHandle Session handle the use case applies to
     * @param _useCaseValue use case value passed by application.
     * @param uwbControllerSessionScheduler enables the UWB controller session scheduler (bit 0)
     * @param stateApSchedulerAlgoFix scheduler algorithm flag (bit 1)
     * @return Returns Operation Status
     */
    byte setUseCaseId(int _sessionHandle, byte _useCaseValue, boolean uwbControllerSessionScheduler ,boolean stateApSchedulerAlgoFix) {


        // Layout: handle in bytes 0..3, three fixed bytes, use case value, flag byte, trailing
        // zero, 10 bytes in all.
        byte[] sessiongHandler = new byte[4];
        byte[] useCaseIdCmd = new byte[10];

        ByteUtils.writeLongLE(sessiongHandler, ByteUtils.unsignedInt(_sessionHandle));

        System.arraycopy(sessiongHandler, 0, useCaseIdCmd, 0, 4);
        useCaseIdCmd[4] = 0x01;
        useCaseIdCmd[5] = (byte) 0x9f;
        useCaseIdCmd[6] = 0x03;
        useCaseIdCmd[7] = _useCaseValue;
        // Bit 0 is the controller scheduler and bit 1 is the algo fix. Both set gives 0x03, and
        // the fix alone gives 0x02.
        useCaseIdCmd[8] = (byte)( ((stateApSchedulerAlgoFix)?1:0) << 1 | ((uwbControllerSessionScheduler)?1:0) );
        useCaseIdCmd[9] = 0x00;


        byte[] rawResponce = transceiver.sendVendorUciMessage((byte) 0xf, (byte) 0x0, useCaseIdCmd);
        // 1 is reported when no response arrives.
        byte status = 1;
        if (rawResponce != null && rawResponce.length > 0) {
            status = rawResponce[0];
        } else {
            Log.e("NxpUciTransceive", "setUseCaseId: resp is null or size of resp is zero");
        }
        return status;

    }

}
