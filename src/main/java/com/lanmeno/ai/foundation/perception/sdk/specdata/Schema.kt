package com.lanmeno.ai.foundation.perception.sdk.specdata

import androidx.annotation.Keep

@Keep
data class Schema(
    val name: String,
    val id: Int,
    val description: String,

    var atomics: List<Atomic> = emptyList()
) {
    /**
     * 根据 Atomic 名称获取对应的 Atomic 对象
     * @param atomicName Atomic 的名称
     * @return 返回匹配的 Atomic 对象，如果未找到则返回 null
     */
    fun getAtomicByName(atomicName: String): Atomic? {
        // Returns the first match if names repeat, or null when none match.
        return atomics.find { it.name == atomicName }
    }
}
