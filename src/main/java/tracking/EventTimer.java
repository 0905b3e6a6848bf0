/*
 * Measures one interval in `SystemClock.elapsedRealtime` milliseconds and formats it in a chosen
 * unit as a three-decimal string. A stop time of -1 means the interval is still open.
 * `formatDuration` closes it with the current time on first use. Intervals that are negative or
 * longer than a day format as "0".
 */
package tracking;

import android.os.SystemClock;

import com.miui.dalmedor.util.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EventTimer {
    private long startTime;
    private long stopTime;
    private final TimeUnit unit;

    EventTimer(TimeUnit timeUnit, long startTime) {
        this.startTime = startTime;
        this.unit = timeUnit;
        // -1 marks "not stopped"; `formatDuration` then records the current time, so later calls
        // report the same value.
        this.stopTime = -1L;
    }

    /**
     * Example: 1500 ms with SECONDS gives "1.500", and with MINUTES gives "0.025". Anything below
     * 0 or above 86,400,000 ms returns "0".
     */
    String formatDuration() {
        if (this.stopTime < 0) {
            this.stopTime = SystemClock.elapsedRealtime();
        }
        long end = this.stopTime;
        long elapsed = end - this.startTime;
        float duration = 0.0f;
        try {
            if (elapsed >= 0 && elapsed <= TimeUnit.DAYS.toMillis(1L)) {
                TimeUnit timeUnit = this.unit;
                if (timeUnit == TimeUnit.MILLISECONDS) {
                    duration = (float) elapsed;
                } else if (timeUnit == TimeUnit.SECONDS) {
                    duration = elapsed / 1000.0f;
                } else if (this.unit == TimeUnit.MINUTES) {
                    duration = ((float) elapsed) / 1000.0f;
                    duration /= 60.0f;
                } else {
                    TimeUnit currentUnit = this.unit;
                    if (currentUnit == TimeUnit.HOURS) {
                        duration = (elapsed / 1000.0f) / 60.0f;
                        duration /= 60.0f;
                    } else {
                        // Units other than these four fall back to the raw millisecond count.
                        duration = (float) elapsed;
                    }
                }
                if (duration < 0.0f) {
                    return String.valueOf(0);
                }
                // `Locale.CHINA` formats with a dot as the decimal separator.
                return String.format(Locale.CHINA, "%.3f", duration);
            }
            return String.valueOf(0);
        } catch (Exception e) {
            Logger.error("duration: ", e);
            return String.valueOf(0);
        }
    }

    void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }
}
