/*
 * An empty final class with no members or constants.
 */
package com.miui.dalmedor.util;

public final class ConstantsHolder {

}
