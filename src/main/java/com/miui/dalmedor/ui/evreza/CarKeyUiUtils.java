/*
 * Declares a final class with no members.
 */
package com.miui.dalmedor.ui.evreza;

public final class CarKeyUiUtils {

}
