package signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;

/**
 * The signatures that keep cached pictures apart: one per app version, and one per app version and
 * night mode, so a day picture is not shown at night.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NightModeKeyTest {

    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    private static Context withUiMode(int nightMode) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.uiMode = nightMode | Configuration.UI_MODE_TYPE_NORMAL;
        return app.createConfigurationContext(configuration);
    }

    @Test
    public void theAppVersionKeyIsTheVersionCodeAndOneInstancePerPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Key key = AppVersionKeyProvider.getKey(context);
        assertSame(key, AppVersionKeyProvider.getKey(context));
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(new ObjectKey(String.valueOf(versionCode)), key);
        assertArrayEquals(digest(new ObjectKey(String.valueOf(versionCode))), digest(key));
    }

    @Test
    public void dayAndNightGiveDifferentKeysAndSameModeTheSameKey() throws Exception {
        Key day = NightModeKey.obtain(withUiMode(Configuration.UI_MODE_NIGHT_NO));
        Key night = NightModeKey.obtain(withUiMode(Configuration.UI_MODE_NIGHT_YES));
        Key dayAgain = NightModeKey.obtain(withUiMode(Configuration.UI_MODE_NIGHT_NO));

        assertNotEquals(day, night);
        assertFalse(java.util.Arrays.equals(digest(day), digest(night)));
        assertEquals(day, dayAgain);
        assertEquals(day.hashCode(), dayAgain.hashCode());
        assertArrayEquals(digest(day), digest(dayAgain));
    }

    @Test
    public void theNightKeyDigestIsTheVersionThenTheNightBits() throws Exception {
        Context night = withUiMode(Configuration.UI_MODE_NIGHT_YES);
        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        AppVersionKeyProvider.getKey(night).updateDiskCacheKey(expected);
        expected.update(new byte[]{0, 0, 0, (byte) Configuration.UI_MODE_NIGHT_YES});
        assertArrayEquals(expected.digest(), digest(NightModeKey.obtain(night)));
    }
}
