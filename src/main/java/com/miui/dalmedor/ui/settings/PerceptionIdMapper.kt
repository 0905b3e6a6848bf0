/*
 * Keeps a persistent two-way mapping between aid strings and small positive numeric ids, returned
 * as Float and stored as JSON in preferences. Every public lookup first runs load, which fills the
 * in-memory map once, either from the saved JSON or on first use from the local card list.
 * assignId and releaseId then change the map and write it back through save. Id 0 is never stored
 * and means no slot.
 */
package com.miui.dalmedor.ui.settings

import android.text.TextUtils
import com.google.gson.Gson
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.util.AppEnvironment
import com.miui.dalmedor.util.PreferenceUtils

object PerceptionIdMapper {
    private val map by lazy {
        HashMap<Int, String>()
    }
    private var initialized = false

    /**
     * Linear search by value; 0f means the aid currently has no slot.
     */
    private fun findId(aid: String): Float {
        load()

        map.entries.find { TextUtils.equals(it.value, aid) }?.let {
            return it.key.toFloat()
        }

        return 0f
    }

    fun assignId(aid: String): Float {
        load()
        map.entries.find { TextUtils.equals(it.value, aid) }?.let {
            return it.key.toFloat()
        }

        // Reuse a released slot before appending a new id
        var assignedId = 0
        // Released slots hold an empty string, so with ids 1 to 3 and slot 2 released, a new aid
        // takes id 2.
        map.entries.find { it.value.isEmpty() }?.let {
            assignedId = it.key
            map[assignedId] = aid
        }
        if (assignedId == 0) {
            // No free slot: with ids 1 to 3 all in use, size + 1 gives id 4.
            assignedId = map.size + 1
            map[assignedId] = aid
        }
        save()
        return assignedId.toFloat()
    }

    fun releaseId(aid: String): Float {
        val id = findId(aid)
        if (id == 0f) {
            return 0f
        }

        // The slot is blanked rather than removed, so later ids stay stable and assignId can reuse
        // this one.
        map[id.toInt()] = ""
        save()
        return id
    }

    fun getAid4(floatId: Float): String {
        load()
        return map[floatId.toInt()] ?: ""
    }

    fun load() {
        if (initialized) {
            return
        }

        // Without a context, initialized stays false and the map stays empty, so the next call
        // tries again.
        AppEnvironment.getContext()?.run {
            if (PreferenceUtils.hasKey(this, "key_perception_mapping_data")) {
                val json = PreferenceUtils.getString(this, "key_perception_mapping_data", "{}")
                @Suppress("UNCHECKED_CAST")
                val jsonMap =
                    Gson().fromJson(json, HashMap::class.java) as HashMap<String, String>
                // JSON object keys come back as strings, so each one is turned back into the Int
                // key saved earlier.
                for (entry in jsonMap) {
                    map[entry.key.toInt()] = entry.value
                }
            } else {
                // Seeds ids 1, 2, 3 and so on in local card order, then saves so that later loads
                // read the stored JSON instead.
                CardInfoManager.getInstance(this).localCards.forEachIndexed { index, cardInfo ->
                    map[index + 1] = cardInfo.aid
                }
                save()
            }
            initialized = true
        }
    }

    fun hasSavedMapping(): Boolean {
        return AppEnvironment.getContext()?.run {
            PreferenceUtils.hasKey(this, "key_perception_mapping_data")
        } ?: false
    }

    private fun save() {
        AppEnvironment.getContext()?.run {
            PreferenceUtils.putString(this, "key_perception_mapping_data", Gson().toJson(map))
        }
    }
}
