/*
 * Empty final class with no members.
 */
package com.miui.tsmclient.ui;

public final class UiConstants {}
