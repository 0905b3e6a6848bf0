/*
 * Tells a DCEP applet on the secure element when the DCEP account-mode AID is powered on or off,
 * through the SPI terminal it extends. Activation sends a boot notice before the superclass
 * activates the AID. Deactivation sends a shutdown notice only after the superclass succeeds. Each
 * notice opens the channel, selects the DCEP applet, sends a command whose data is the state word,
 * and closes the channel. shutdown() first makes the DCEP AID the active one, keeping
 * ActivateRecord in step, then sends the shutdown notice.
 */
package com.miui.dalmedor.terminal;

import android.content.Context;
import android.text.TextUtils;

import com.miui.tsmclient.service.ActivateRecord;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.terminal.SPISmartMxTerminal;
import com.dalmedor.smartcard.terminal.TerminalType;
import com.dalmedor.smartcard.terminal.response.ScResponse;
import com.miui.dalmedor.util.LogUtils;

import java.io.IOException;

public class DCEPTerminal extends SPISmartMxTerminal {
    /**
     * The bytes of these state words become the data field of the notification command.
     */
    private static final String POWER_STATE_BOOT = "boot";
    private static final String POWER_STATE_SHUTDOWN = "shutdown";
    /**
     * NotificationAPDU = CLA=0x80
     * INS=0xA7      Notification（Command）
     * P1=0x00       一般不用这两个字节
     * P2=0x00
     * Lc            data field长度
     * data field
     */
    private static final int POWER_STATE_NOTIFICATION_APDU_NOT_DATA_LENGTH = 5;

    public DCEPTerminal(Context context) {
        super(context);
        // Sets the inherited terminal type to DECP after the superclass constructor has run.
        mTerminalType = TerminalType.DECP;
    }

    private byte[] buildPowerStateNtfCmd(String powerStateStr) {
        int powerStateCmd;
        // Total length is the 5 header bytes plus the word: "boot" gives 9 bytes with Lc 4, and
        // "shutdown" gives 13 bytes with Lc 8.
        if (powerStateStr.equals(POWER_STATE_BOOT)) {
            powerStateCmd = POWER_STATE_NOTIFICATION_APDU_NOT_DATA_LENGTH + POWER_STATE_BOOT.length();
        } else if (powerStateStr.equals(POWER_STATE_SHUTDOWN)) {
            powerStateCmd = POWER_STATE_NOTIFICATION_APDU_NOT_DATA_LENGTH + POWER_STATE_SHUTDOWN.length();
        } else {
            powerStateCmd = 0;
        }
        byte[] cmd = new byte[powerStateCmd];
        cmd[0] = (byte)0x80;
        cmd[1] = (byte) 0xA7;
        cmd[2] = 0;
        cmd[3] = 0;
        // Lc is found as the total minus the header, so for both known words it equals the word's
        // length.
        cmd[4] = (byte) (powerStateCmd - POWER_STATE_NOTIFICATION_APDU_NOT_DATA_LENGTH);
        // The word's bytes fill the array from index 5, right after Lc.
        System.arraycopy(powerStateStr.getBytes(), 0, cmd, 5, powerStateStr.getBytes().length);
        LogUtils.d("buildPowerStateNtfCmd(): CMD = ", Coder.bytesToHexString(cmd));
        return cmd;
    }

    private void sendPowerStateCommend(String powerState) {
        try {
            // The channel is opened for this one exchange and closed in finally, whether the
            // select, the send or an exception ends it.
            open();
            ScResponse scResponse = transmit(APDUConstants.SELECT_DCEP);
            // The notice is sent only when SELECT_DCEP answers with the OK status; otherwise only
            // the failing status is logged.
            if (ByteArray.equals(scResponse.getStatus(), ScResponse.STATUS_OK)) {
                ScResponse transmit = transmit(buildPowerStateNtfCmd(powerState));
                LogUtils.d("NfcEETerminal", "sendPowerStateCommend send power state dcepAid:" + APDUConstants.AID_DCEP_ACCOUNT_MODE_STR + " status:" + transmit.getStatus());
            } else {
                LogUtils.d("NfcEETerminal", "sendPowerStateCommend failed to select dcep dcepAid:" + APDUConstants.AID_DCEP_ACCOUNT_MODE_STR + " status:" + scResponse.getStatus());
            }
        } catch (IOException e) {
            // I/O failures are logged and swallowed, so callers such as activateCard go on without
            // knowing the notice failed.
            LogUtils.e("NfcEETerminal", "sendPowerStateCommend failed ", e);
        } catch (InterruptedException e) {
            LogUtils.e("NfcEETerminal", "sendPowerStateCommend is interrupted.", e);
            // Don't forget to reset the interrupted flag for any components holding the current Thread
            Thread.currentThread().interrupt();
        } finally {
            close();
        }
    }

    @Override
    public boolean activateCard(String aid) {
        // The boot notice goes out before activation and only for the DCEP account-mode AID; its
        // outcome does not change the returned result.
        if (TextUtils.equals(aid, APDUConstants.AID_DCEP_ACCOUNT_MODE_STR)) {
            sendPowerStateCommend(POWER_STATE_BOOT);
        }
        return super.activateCard(aid);
    }

    @Override
    public boolean deactivateCard(String aid) {
        boolean result = super.deactivateCard(aid);
        // Shutdown is sent only after the DCEP AID has been deactivated successfully.
        if (result && TextUtils.equals(aid, APDUConstants.AID_DCEP_ACCOUNT_MODE_STR)) {
            sendPowerStateCommend(POWER_STATE_SHUTDOWN);
        }
        return result;
    }

    public boolean shutdown() {
        LogUtils.d("NfcEETerminal", "shutdown start");
        String aid = APDUConstants.AID_DCEP_ACCOUNT_MODE_STR;
        // When the DCEP AID is already the recorded one, it only sends the shutdown notice and
        // reports success.
        if (ActivateRecord.getInstance(mContext).matchesAid(aid)) {
            sendPowerStateCommend(POWER_STATE_SHUTDOWN);
            return true;
        }
        // 当需要切换到DCEP模式时，需要deactive deactivate
        if (!TextUtils.isEmpty(ActivateRecord.getInstance(mContext).getAid2())) {
            // This calls the superclass directly, so no power notice goes out for the other AID.
            // The record is cleared only on success, and activation below is tried either way.
            boolean result = super.deactivateCard(ActivateRecord.getInstance(mContext).getAid2());
            if (result) {
                ActivateRecord.getInstance(mContext).clear();
            }
            LogUtils.d("NfcEETerminal", "shutdown deactivateCard deactivateResult: " + result);
        }
        // This also bypasses this class's activateCard, so no boot notice comes before the
        // shutdown notice. On success the record is saved with the DCEPCARD label and the current
        // time.
        boolean result = super.activateCard(aid);
        if (result) {
            ActivateRecord.getInstance(mContext).save(aid, "DCEPCARD", System.currentTimeMillis());
            sendPowerStateCommend(POWER_STATE_SHUTDOWN);
        }
        return result;
    }
}
