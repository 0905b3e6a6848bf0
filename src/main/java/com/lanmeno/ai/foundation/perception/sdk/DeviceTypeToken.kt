/*
 * Gson type token that carries Device's type for JSON parsing.
 */
package com.lanmeno.ai.foundation.perception.sdk

import com.google.gson.reflect.TypeToken
import com.lanmeno.ai.foundation.perception.sdk.specdata.Device

class DeviceTypeToken: TypeToken<Device>() {
}
