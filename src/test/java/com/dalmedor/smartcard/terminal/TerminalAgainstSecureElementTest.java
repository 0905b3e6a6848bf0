package com.dalmedor.smartcard.terminal;

import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.se.SecureElement;

/** The SPI terminal through OMAPI against the secure-element stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalAgainstSecureElementTest {
    private static final String DCEP = "A000000044434550";

    @After
    public void tearDown() {
        SecureElement.resetAll();
    }

    @Test
    public void selectTransmitAndActivate() throws Exception {
        final SPISmartMxTerminal terminal = new SPISmartMxTerminal(RuntimeEnvironment.getApplication());
        SecureElement.get(SecureElement.READER_ESE1).putResponse(DCEP, "80CA0101", "C0019000");

        onWorker(() -> {
            terminal.open();
            try {
                ScResponse select = terminal.transmit(APDUConstants.SELECT_DCEP);
                assertTrue(ByteArray.equals(select.getStatus(), ScResponse.STATUS_OK));
                assertEquals("C001", terminal.transmit(Coder.hexStringToBytes("80CA010100")).getData().toString());

                ScResponse unknown = terminal.transmit(APDUConstants.selectCommand(Coder.hexStringToBytes("A0000000FFFF")));
                assertTrue(ByteArray.equals(unknown.getStatus(), ScResponse.STATUS_APP_NOTE_EXISTS));
            } finally {
                terminal.close();
            }
            return null;
        });

        String cplc = onWorker(terminal::getCPLC);
        assertEquals(84, cplc.length());

        assertTrue(onWorker(() -> terminal.activateCard(DCEP)));
        assertTrue(SecureElement.get(SecureElement.READER_ESE1).isActivated(DCEP));
        Map<String, ByteArray> states = onWorker(() -> terminal.getCardActivationState("A0000000444345"));
        assertEquals("0780", states.get(DCEP).toString());
        assertEquals("0700", states.get(APDUConstants.AID_DCEP_ACCOUNT_MODE_STR).toString());
    }
}
