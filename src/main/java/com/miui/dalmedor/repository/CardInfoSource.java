/*
 * Declares a single lookup that returns card details for a given aid.
 */
package com.miui.dalmedor.repository;

import com.miui.dalmedor.entity.CarKeyCardInfo;

public interface CardInfoSource {
    CarKeyCardInfo findCardInfo(String aid);
}
