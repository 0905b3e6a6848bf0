/*
 * Holds a named atomic entry whose arguments are looked up by exact name.
 */
package com.lanmeno.ai.foundation.perception.sdk.specdata

import androidx.annotation.Keep

@Keep
data class Atomic(
    val name: String,
    val schemaname: String,
    val id: Int,
    val description: String,
    @Volatile var isTriggered: Boolean = false,
    var arguments: List<Argument> = emptyList(),
    var timestamp: String = ""
){
    /**
     * The first match wins on duplicate names; returns null if none match.
     */
    fun getArgumentByName(argName: String): Argument? {
        return this.arguments.firstOrNull { it.name == argName }
    }

    /**
     * Throws if the value isn't a T, or if the argument is missing and T is non-nullable.
     */
    inline fun <reified T> getArgumentValue(argName: String): T {
        val arg = getArgumentByName(argName)
        return arg?.value as T
    }

    fun hasArgument(argName: String): Boolean {
        return this.arguments.any { it.name == argName }
    }
}
