package device;

import android.app.ActivityManager;
import android.content.Context;

import com.miui.dalmedor.util.AppEnvironment;

/**
 * The performance level of the device by its memory: 4 is a normal device, 5 a high one, 3 a low
 * one (also when it can't be read).
 */
public class DeviceLevel {
    public static final int LEVEL_LOW = 3;
    public static final int LEVEL_NORMAL = 4;
    public static final int LEVEL_HIGH = 5;
    private static final long GB = 1024L * 1024L * 1024L;

    private DeviceLevel() {
    }

    public static int getDeviceLevel() {
        Context context = AppEnvironment.getContext();
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return LEVEL_LOW;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.totalMem >= 8 * GB) {
            return LEVEL_HIGH;
        }
        return info.totalMem >= 4 * GB ? LEVEL_NORMAL : LEVEL_LOW;
    }
}
