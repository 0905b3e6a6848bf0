package com.miui.tsmclient.util;

import android.app.Application;

import com.dalmedor.smartcard.Coder;
import com.miui.tsmclient.account.internal.ExtendedAuthToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.InvalidKeyException;

import app.crypto.IntBytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The crypto and byte rules the stored trips and the account token rest on: a trip is DES-encrypted
 * under a key made of the first eight hex digits of its card's name and only that key reads it back;
 * integers go out big-endian; the stored token is "authToken,security".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoRulesTest {
    private static String tripKey(String cardName) {
        return Coder.stringToHexString(cardName).substring(0, 8);
    }

    @Test
    public void aTripReadsBackOnlyUnderItsCardsKey() throws Exception {
        String trip = "01|02|西直门|国贸";
        String stored = DesUtils.encryptDes(trip, tripKey("北京一卡通"));
        assertNotEquals(trip, stored);
        assertEquals(trip, DesUtils.decryptDes(stored, tripKey("北京一卡通")));
        String other;
        try {
            other = DesUtils.decryptDes(stored, tripKey("SPTC"));
        } catch (Exception expected) {
            other = null;
        }
        assertNotEquals(trip, other);
    }

    @Test
    public void aKeyShorterThanEightCharactersIsRefused() throws Exception {
        String stored = DesUtils.encryptDes("01|02|a|b", tripKey("岭南通"));
        try {
            DesUtils.decryptDes(stored, tripKey("岭南通").substring(0, 4));
            fail("DES needs an 8-byte key");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void integersAreBigEndian() {
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, IntBytes.intToBytes(0x01020304));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, IntBytes.intToBytes(-2));
    }

    @Test
    public void theStoredTokenIsTokenCommaSecurity() {
        ExtendedAuthToken token = ExtendedAuthToken.parse("tok123,sec456");
        assertEquals("tok123", token.authToken);
        assertEquals("sec456", token.security);
        assertEquals("tok123,sec456", token.toPlain());
        assertEquals(token, ExtendedAuthToken.parse(ExtendedAuthToken.build("tok123", "sec456").toPlain()));
        assertNull(ExtendedAuthToken.parse("tok123"));
        assertNull(ExtendedAuthToken.parse("a,b,c"));
        assertNull(ExtendedAuthToken.parse(",sec"));
        assertNull(ExtendedAuthToken.parse(null));
    }
}
