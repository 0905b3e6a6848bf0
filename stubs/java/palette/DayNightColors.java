// Stand-in for the maker's UI kit palette (palette.*): named materials for day and night mode.
package palette;

import gradient.BlendMode;
import gradient.ColorGradient;
import miuix.theme.token.MaterialToken;

public final class DayNightColors {
    /** The card balance strip: a light veil by day, a dark one by night. */
    public static final MaterialToken cardBalanceDay = new MaterialToken.Builder(20, "card-balance-day", "card_balance")
            .setColorGradient(new ColorGradient(new int[]{0x99FFFFFF}, new int[]{BlendMode.NORMAL.value}))
            .setBlurRadius(60)
            .build();
    public static final MaterialToken cardBalanceNight = new MaterialToken.Builder(21, "card-balance-night", "card_balance")
            .setColorGradient(new ColorGradient(new int[]{0x99000000}, new int[]{BlendMode.NORMAL.value}))
            .setBlurRadius(60)
            .build();

    private DayNightColors() {
    }
}
