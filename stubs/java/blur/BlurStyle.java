// Stand-in for the maker's UI kit blur (blur.*): one blur for day mode and one for night mode.
package blur;

import miuix.theme.token.MaterialDayNightToken;
import miuix.theme.token.MaterialToken;

public class BlurStyle {
    private final BlurEffect day;
    private final BlurEffect night;

    private BlurStyle(BlurEffect day, BlurEffect night) {
        this.day = day;
        this.night = night;
    }

    /** Null when the token names no blur for either mode. */
    public static BlurStyle fromToken(MaterialDayNightToken token) {
        if (token == null) {
            return null;
        }
        BlurEffect day = token.day instanceof MaterialToken ? BlurEffect.fromToken((MaterialToken) token.day) : null;
        BlurEffect night = token.night instanceof MaterialToken ? BlurEffect.fromToken((MaterialToken) token.night) : null;
        return day == null && night == null ? null : new BlurStyle(day, night);
    }

    public BlurEffect.BlurResult getBlurResult(boolean dayMode) {
        BlurEffect effect = dayMode ? day : night;
        return effect == null ? null : effect.getBlurResult();
    }
}
