/*
 * Lists the secure element types as lowercase enum constants.
 */
package card.api;

public enum SecureElementType {
    sptc,
    sbt,
    st_daily
}
