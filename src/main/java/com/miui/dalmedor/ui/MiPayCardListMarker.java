/*
 * Final class with no members, holding no state or behaviour.
 */
package com.miui.dalmedor.ui;

public final class MiPayCardListMarker {
}
