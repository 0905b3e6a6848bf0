// Stand-in for the maker's UI kit (miuix.theme): a pair of material looks, one for day and one for night mode.
package miuix.theme.token;

public class MaterialDayNightToken {
    public final Object day;
    public final Object night;

    public MaterialDayNightToken(Object day, Object night) {
        this.day = day;
        this.night = night;
    }
}
