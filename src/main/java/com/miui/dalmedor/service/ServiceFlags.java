/*
 * Declares a final class that has no members of its own.
 */
package com.miui.dalmedor.service;

public final class ServiceFlags {
}
