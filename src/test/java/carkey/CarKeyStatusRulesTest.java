package carkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The key states the car-key list and detail pages show and gate their actions on: the framework
 * states first (personalizing, inactive, suspended, terminated, in termination), then, for a shared
 * key, its validity window as seen at the server's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarKeyStatusRulesTest {
    private static final int ACTIVE = 1;
    private static final int SUSPENDED = 2;
    private static final int INACTIVE = 3;
    private static final int TERMINATED = 4;
    private static final int PERSONALIZING = 5;
    private static final int IN_TERMINATION = 6;

    private static CarKeyInfo key(int status, String type, String from, String to, String now) {
        return new CarKeyInfo() {
            @Override public int getStatus() { return status; }
            @Override public int getSuspendedStatus() { return SUSPENDED; }
            @Override public int getInactiveStatus() { return INACTIVE; }
            @Override public int getTerminatedStatus() { return TERMINATED; }
            @Override public int getPersonalizingStatus() { return PERSONALIZING; }
            @Override public int getInTerminationStatus() { return IN_TERMINATION; }
            @Override public String getKeyType() { return type; }
            @Override public String getValidFrom() { return from; }
            @Override public String getValidTo() { return to; }
            @Override public String getCurrentTime() { return now; }
        };
    }

    private static int code(CarKeyInfo info) {
        return new CarKeyStatusHelper(info).getKeyStatus().getCode();
    }

    @Test
    public void frameworkStatesComeFirstAndOnlyChangingKeysAreBusy() {
        assertEquals(6, code(key(PERSONALIZING, "OWNER", "", "", "")));
        assertEquals(7, code(key(INACTIVE, "OWNER", "", "", "")));
        assertEquals(9, code(key(INACTIVE, "SHARED", "", "", "")));
        assertEquals(5, code(key(SUSPENDED, "SHARED", "", "", "")));
        assertEquals(8, code(key(TERMINATED, "OWNER", "", "", "")));
        assertEquals(10, code(key(IN_TERMINATION, "OWNER", "", "", "")));
        // an owner key has no validity window
        assertEquals(0, code(key(ACTIVE, "OWNER", "", "", "")));

        assertTrue(new CarKeyStatusHelper(key(PERSONALIZING, "OWNER", "", "", "")).isBusy());
        assertTrue(new CarKeyStatusHelper(key(IN_TERMINATION, "OWNER", "", "", "")).isBusy());
        assertFalse(new CarKeyStatusHelper(key(SUSPENDED, "OWNER", "", "", "")).isBusy());
        assertFalse(new CarKeyStatusHelper(key(ACTIVE, "OWNER", "", "", "")).isBusy());
    }

    @Test
    public void sharedKeyFollowsItsValidityWindowAtTheServersTime() {
        String from = "2024-05-01 08:00:00";
        String to = "2024-05-31 08:00:00";
        CarKeyStatusHelper.KeyStatus before =
                new CarKeyStatusHelper(key(ACTIVE, "SHARED", from, to, "2024-04-29 20:00:00")).getKeyStatus();
        assertEquals(1, before.getCode());
        assertEquals(1, before.getRemainingDays());
        assertEquals(12, before.getRemainingHours());
        assertEquals(2, code(key(ACTIVE, "SHARED", from, to, "2024-05-10 08:00:00")));
        // the last three days count as about to expire
        CarKeyStatusHelper.KeyStatus expiring =
                new CarKeyStatusHelper(key(ACTIVE, "SHARED", from, to, "2024-05-29 08:00:00")).getKeyStatus();
        assertEquals(3, expiring.getCode());
        assertEquals(2, expiring.getRemainingDays());
        assertEquals(4, code(key(ACTIVE, "SHARED", from, to, "2024-05-31 08:00:00")));
        assertTrue(new CarKeyStatusHelper(key(ACTIVE, "SHARED", from, to, "2024-06-01 00:00:00")).isExpired());
        // a window that cannot be read counts as suspended
        assertEquals(5, code(key(ACTIVE, "SHARED", "soon", to, "")));
    }
}
