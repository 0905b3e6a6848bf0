// Stand-in for the maker's UI kit (miuix.theme).
package miuix.theme.token;

public class MaterialDayNightToken {
}
