/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.miui.dalmedor.entity;

public class UpdateMifareCardEvent {
}
