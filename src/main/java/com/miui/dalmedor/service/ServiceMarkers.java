/*
 * An empty final class, with no fields or methods declared.
 */
package com.miui.dalmedor.service;

public final class ServiceMarkers {
}
